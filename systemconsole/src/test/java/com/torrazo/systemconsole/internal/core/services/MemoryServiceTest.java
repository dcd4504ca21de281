/*
 * Tests MemoryService and the legacy master channels built on it, using the in-memory RamService
 * below. The first test checks four things: reads and writes leave the caller's buffer position
 * alone, accesses past the region's end fail, repeated open and close calls reach the service only
 * once each, and a closed service refuses reads. The second test checks that a
 * LegacyMasterChannelFactory channel opens the service, keeps accesses inside its claim and
 * alignment, and closes the service after the channel is closed.
 */
package com.torrazo.systemconsole.internal.core.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IMasterChannel;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory.MasterClaim;
import com.torrazo.systemconsole.core.services.IMemoryService.TransferSize;
import com.torrazo.systemconsole.internal.core.Address32;
import com.torrazo.systemconsole.internal.core.AddressSpace32;
import com.torrazo.systemconsole.internal.core.legacymaster.LegacyMasterChannelFactory;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.EnumSet;
import org.junit.Test;

public class MemoryServiceTest {

    /** 64 KB of RAM at 0x10000, little-endian; counts openService/closeService. */
    static class RamService extends MemoryService {
        final byte[] ram = new byte[0x10000];
        int opens, closes;

        RamService() {
            super(null);
        }

        /**
         * The region runs from 0x10000 up to 0x20000. read and write turn an address into an array
         * index by subtracting the base, so 0x10100 becomes 0x100, and they move exactly the
         * buffer's remaining bytes.
         */
        protected IRegion createRegion() {
            return new AddressSpace32(null, 0x10000, ram.length) {
                public ByteOrder getByteOrder() {
                    return ByteOrder.LITTLE_ENDIAN;
                }

                public void read(IAddress a, ByteBuffer b) {
                    b.put(ram, (int) a.getLowerValue() - 0x10000, b.remaining());
                }

                public void write(IAddress a, ByteBuffer b) {
                    b.get(ram, (int) a.getLowerValue() - 0x10000, b.remaining());
                }
            };
        }

        /**
         * Copies exactly the transfer size in bytes from the buffer into the array, for example 2
         * bytes for TRANSFER_16.
         */
        protected void doPoke(IAddress a, ByteBuffer b, TransferSize size) {
            b.get(ram, (int) a.getLowerValue() - 0x10000, size.getSizeInBytes());
        }

        protected void openService() {
            opens++;
        }

        protected void closeService() {
            closes++;
        }

        public TransferSize maximumPeekSize() {
            return TransferSize.TRANSFER_16;
        }

        public TransferSize maximumPokeSize() {
            return TransferSize.TRANSFER_16;
        }

        /**
         * Peek is served by readMemory with the transfer size in bytes.
         */
        public void peek(IAddress a, ByteBuffer b, TransferSize size) throws Exception {
            readMemory(a, b, size.getSizeInBytes());
        }
    }

    @Test
    public void readWriteKeepTheBufferAndStayInsideTheRegion() throws Exception {
        RamService mem = new RamService();
        // Two opens here and three closes below give one openService and one closeService. The
        // calls are counted, and the extra close does nothing more.
        mem.open();
        mem.open();
        ByteBuffer w = ByteBuffer.allocate(8).order(mem.getByteOrder());
        // In little-endian order the buffer holds 78 56 34 12 F0 DE BC 9A. From position 2, the
        // four bytes 34 12 F0 DE go to 0x10100 through 0x10103, and the position stays at 2.
        w.putInt(0x12345678).putInt(0x9ABCDEF0).position(2);
        mem.writeMemory(mem.createAddress(0x10100), w, 4);
        assertEquals(2, w.position());
        assertEquals(0x34, mem.ram[0x100]);
        assertEquals((byte) 0xDE, mem.ram[0x103]);

        ByteBuffer r = ByteBuffer.allocate(4).order(mem.getByteOrder());
        // The read starts two bytes before the written ones, so it gets 00 00 34 12. Read
        // little-endian, that is 0x12340000. The call returns the count 4 and leaves the position
        // at 0.
        assertEquals(4, mem.readMemory(mem.createAddress(0x100FE), r, 4));
        assertEquals(0x12340000, r.getInt(0));
        assertEquals(0, r.position());
        try {
            // 0x1FFFE plus 4 bytes passes the region's end at 0x20000, so the read is rejected
            // with IllegalArgumentException.
            mem.readMemory(mem.createAddress(0x1FFFE), r, 4);
            fail("outside the region");
        } catch (IllegalArgumentException expected) {
        }
        mem.close();
        mem.close();
        mem.close();
        assertEquals(1, mem.opens);
        assertEquals(1, mem.closes);
        try {
            // Once the count has gone back down and the service is closed, a read fails.
            mem.readMemory(mem.createAddress(0x10000), r, 4);
            fail("closed");
        } catch (Exception expected) {
        }
    }

    @Test
    public void legacyMasterChannelsCheckClaimsAndOwnTheServiceWhileOpen() throws Exception {
        RamService mem = new RamService();
        LegacyMasterChannelFactory f = new LegacyMasterChannelFactory(mem, null);
        // RamService caps peek and poke at TRANSFER_16, and the factory reports the sizes 8 and
        // 16.
        assertEquals(EnumSet.of(TransferSize.TRANSFER_8, TransferSize.TRANSFER_16), f.getSupportedTransferSizes());
        // Creating a channel with a claim of 0x100 bytes from 0x10200 opens the service once.
        IMasterChannel ch = f.create(Arrays.asList(new MasterClaim(new Address32(0x10200), BigInteger.valueOf(0x100), MasterClaim.Mode.NORMAL)));
        assertEquals(1, mem.opens);

        ch.writeMemory(new Address32(0x10200), ByteBuffer.wrap(new byte[] { 1, 2, 3 })).get();
        ch.writeMemory(new Address32(0x10204), ByteBuffer.wrap(new byte[] { 7, 8 }), TransferSize.TRANSFER_16).get();
        // The 3-byte write, an untouched zero at 0x10203 and the 16-bit write at 0x10204 make up
        // the six bytes read back.
        assertEquals("[1, 2, 3, 0, 7, 8]", Arrays.toString(ch.readMemory(new Address32(0x10200), 6).get().array()));
        // getShort reads 7 then 8 as 0x0807, so the returned buffer is little-endian.
        assertEquals(0x0807, ch.readMemory(new Address32(0x10204), TransferSize.TRANSFER_16).get().getShort());
        try {
            // 0x102FE plus 4 runs past the claim's end at 0x10300.
            ch.readMemory(new Address32(0x102FE), 4);
            fail("outside the claim");
        } catch (ChannelException expected) {
        }
        try {
            // A 4-byte access at 0x10202 fails even inside a claim of the whole 32-bit space,
            // because 0x10202 is not a multiple of 4.
            MasterChannelHelper.checkValidAccess(new Address32(0x10202), 4, true,
                    new MasterClaim[] { new MasterClaim(new Address32(0), BigInteger.ONE.shiftLeft(32), MasterClaim.Mode.NORMAL) }, 4);
            fail("unaligned");
        } catch (ChannelException expected) {
        }
        ch.close();
        assertFalse(ch.isOpen());
        // The service is closed some time after the channel, so the test polls for up to about a
        // second.
        for (int i = 0; i < 100 && mem.closes == 0; i++)
            Thread.sleep(10);
        assertEquals(1, mem.closes);
    }
}
