package com.torrazo.board;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoardMemoryTest {

    private final BoardMemory mem = BoardMemory.get();

    private int word(long address) {
        byte[] b = mem.read(address, 4);
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
    }

    private void put(long address, int value) {
        mem.write(address, new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)});
    }

    private void flashCommand(long offset, int command) {
        mem.write(0x4000000 + offset, new byte[] {(byte) command, 0});
    }

    @Test
    public void mailboxCommandsLatchCountErrorsAndPrbs() throws Exception {
        put(0x40C, 0x46);
        put(0x40C, 0x54);
        int rx = word(0x504);
        assertEquals(rx, word(0x504));
        Thread.sleep(20);
        put(0x40C, 0x45);
        assertEquals(0, word(0x50C));
        put(0x40C, 0x54);
        int ticks = -1 - word(0x500);
        assertTrue(ticks >= 20000000 / 40);
        assertTrue(word(0x504) - rx > 0 && word(0x504) - rx <= 6 * ticks);
        assertEquals(1, word(0x50C));
        assertEquals(0, word(0x41C));
        put(0x40C, 0x46);
        put(0x40C, 0x54);
        assertEquals(0, word(0x50C));

        put(0x578, 0x57505254);
        put(0x574, 3);
        put(0x40C, 0x41);
        put(0x588, 0);
        put(0x578, 0x52505254);
        put(0x40C, 0x41);
        assertEquals(3, word(0x588));
    }

    @Test
    public void flashCfiEraseAndBufferedProgram() {
        mem.write(0x600030, new byte[] {(byte) 0xFF});
        mem.write(0x600030, new byte[] {0});
        flashCommand(0xAA, 0x98);
        assertArrayEquals(new byte[] {'Q', 0, 'R', 0, 'Y', 0}, mem.read(0x4000020, 6));
        long block = 0x3FE0000;
        byte[] data = {1, 2, 3, 4};
        flashCommand(block, 0xE8);
        flashCommand(block, 1);
        mem.write(0x4000000 + block, data);
        flashCommand(block, 0xD0);
        assertEquals(0x92, mem.read(0x4000000 + block, 1)[0] & 0xFF);
        flashCommand(block, 0x50);
        flashCommand(block, 0x60);
        flashCommand(block, 0xD0);
        flashCommand(block, 0x20);
        flashCommand(block, 0xD0);
        flashCommand(block, 0xE8);
        assertEquals(0x80, mem.read(0x4000000 + block, 1)[0] & 0xFF);
        flashCommand(block, 1);
        mem.write(0x4000000 + block, data);
        flashCommand(block + 4, 0xD0);
        flashCommand(block, 0xFF);
        assertArrayEquals(new byte[] {1, 2, 3, 4, -1}, mem.read(0x4000000 + block, 5));
        assertEquals("00:07:ED", String.format("%02X:%02X:%02X", mem.read(0x7F90000, 3)[0],
                mem.read(0x7F90001, 1)[0], mem.read(0x7F90002, 1)[0] & 0xFF));
    }

    @Test
    public void maxVPageProgrammingChangesDesign() {
        int control = word(0x600048) & 0xF0FF;
        put(0x600048, control * 0x10001);
        assertEquals(0x4750494F, word(0x008));
        put(0x600048, (control | 0x900) * 0x10001);
        assertEquals(0x4750494F, word(0x008));
        put(0x600048, (control | 0x100) * 0x10001);
        assertEquals(0x44445233, word(0x008));
        assertEquals(0x900, word(0x600048) & 0xF00);
        put(0x600048, control);
        assertEquals(0x4750494F, word(0x008));
    }
}
