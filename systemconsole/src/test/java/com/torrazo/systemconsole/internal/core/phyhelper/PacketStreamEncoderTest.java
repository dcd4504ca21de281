/*
 * Checks PacketStreamEncoder framing in both directions. Encode output is compared byte for byte.
 * Decode is fed a crafted stream one byte at a time through IDecodeCallbacks, which records each
 * finished packet as "channel:HEX". The constructor flag changes how 0x4A is handled, as both the
 * two encode cases and the idle bytes in the decode test show.
 */
package com.torrazo.systemconsole.internal.core.phyhelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class PacketStreamEncoderTest {

    /**
     * Filled by processResponsePacket. JUnit makes a fresh test instance per method, so the list
     * starts empty in each test.
     */
    private final List<String> got = new ArrayList<String>();
    private final PacketStreamEncoder.IDecodeCallbacks callbacks = new PacketStreamEncoder.IDecodeCallbacks() {
        public int getExpectedReceiveSize(int channel) {
            // Every channel reports 4, yet the round trip still delivers a 6-byte packet whole.
            return 4;
        }

        public void processResponsePacket(int channel, ByteBuffer data) {
            got.add(channel + ":" + hex(data));
        }
    };

    /**
     * Reads the buffer to its end, so nothing remains in it afterwards; bytes() does the same.
     */
    static String hex(ByteBuffer b) {
        StringBuilder s = new StringBuilder();
        while (b.hasRemaining())
            s.append(String.format("%02X", b.get()));
        return s.toString();
    }

    static byte[] bytes(ByteBuffer b) {
        byte[] a = new byte[b.remaining()];
        b.get(a);
        return a;
    }

    @Test
    public void framesWithChannelEscapesAndEopBeforeLastByte() {
        // With the flag on, each input byte that matches a framing byte is sent as a two-byte pair
        // starting with 0x7D; here those are the channel 0x7C and the data bytes 0x7A, 0x4A and
        // 0x7D. The 0x7B comes just before the final data pair.
        byte[] enc = bytes(new PacketStreamEncoder(true).encode(0x7C, ByteBuffer.wrap(new byte[] { 1, 0x7A, 0x4A, 0x7D })));
        assertArrayEquals(new byte[] { 0x7A, 0x7C, 0x7D, 0x5C, 1, 0x7D, 0x5A, 0x7D, 0x6A, 0x7B, 0x7D, 0x5D }, enc);
        // With the flag off, 0x4A goes out unescaped.
        byte[] plain = bytes(new PacketStreamEncoder(false).encode(0, ByteBuffer.wrap(new byte[] { 0x4A })));
        assertArrayEquals(new byte[] { 0x7A, 0x7C, 0, 0x7B, 0x4A }, plain);
    }

    @Test
    public void roundTripSplitAcrossCallsWithIdlesAndChannelSwitches() {
        PacketStreamEncoder tx = new PacketStreamEncoder(true);
        ByteBuffer stream = ByteBuffer.allocate(256);
        stream.put(new byte[] { 0x4A, 0x7B, 0x55 }); // idle and noise before any packet
        stream.put(tx.encode(0, ByteBuffer.wrap(new byte[] { 0x7A, 0x7B, 0x7C, 0x7D, 0x4A, 0x4D })));
        stream.put((byte) 0x4A);
        stream.put(tx.encode(3, ByteBuffer.wrap(new byte[] { 9 })));
        stream.put(new byte[] { 0x7C, 5, 0x7A, 1, 2, 0x4A, 3, 0x7B, 4 }); // channel before SOP, idle inside
        stream.flip();
        byte[] all = bytes(stream);

        PacketStreamEncoder rx = new PacketStreamEncoder(true);
        // Feeding one byte per call shows that the decoder keeps its state between calls.
        for (int i = 0; i < all.length; i++)
            rx.decode(all, i, 1, callbacks);
        // The leading idle and noise bytes and the 0x4A between packets yield nothing. In the last
        // frame, the bare 0x4A inside the packet is dropped and the channel set before SOP still
        // applies.
        assertEquals("[0:7A7B7C7D4A4D, 3:09, 5:01020304]", got.toString());
    }

    @Test
    public void startOfPacketAbandonsAnUnfinishedPacket() {
        // A second 0x7A drops the unfinished bytes 1 and 2 but keeps channel 2, so only 3 and 4
        // arrive.
        byte[] s = { 0x7A, 0x7C, 2, 1, 2, 0x7A, 3, 0x7B, 4 };
        new PacketStreamEncoder(false).decode(s, 0, s.length, callbacks);
        assertEquals("[2:0304]", got.toString());
    }
}
