package com.torrazo.systemconsole.internal.core.phyhelper;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Packet framing on the byte stream of a JTAG PHY (version 1).
 * <p>
 * A packet on channel <i>ch</i> with the payload p[0..n-1] (n &gt;= 1) is sent as
 * <pre>
 *   7A 7C ch p[0] .. p[n-2] 7B p[n-1]
 * </pre>
 * 0x7A = start of packet, 0x7B = end of packet (it precedes the last payload byte),
 * 0x7C = channel (the next byte is the channel number, 0..255),
 * 0x7D = escape (the next byte is XOR 0x20).
 * The channel byte and every payload byte that is one of 0x7A..0x7D is escaped.
 * When idles are used, 0x4A is the idle character: a payload or channel 0x4A is escaped too
 * (7D 6A), so the sender may pad the stream with 0x4A anywhere and the receiver drops every 0x4A.
 * <p>
 * The decoder is incremental: a packet may be split over any number of calls. Bytes outside a
 * packet are ignored, the channel persists until the next 0x7C and may come before or after
 * the start of packet, and a start of packet abandons an unfinished packet.
 */
public class PacketStreamEncoder {

    public static final int SOP = 0x7A;
    public static final int EOP = 0x7B;
    public static final int CHANNEL = 0x7C;
    public static final int ESCAPE = 0x7D;
    public static final int IDLE = 0x4A;

    private final boolean idles;

    // decoder state
    private int channel = 0;
    private boolean inPacket = false;
    private boolean escape = false;
    private boolean channelNext = false;
    private boolean lastNext = false;
    private byte[] packet = new byte[64];
    private int packetLength = 0;

    /**
     * @param idles true when the stream carries 0x4A idle characters (JTAG PHY)
     */
    public PacketStreamEncoder(boolean idles) {
        this.idles = idles;
    }

    /**
     * Encodes one packet. The bytes between the position and the limit of data are the
     * payload; data itself is not changed.
     *
     * @return the encoded bytes, from position 0 to the limit
     */
    public ByteBuffer encode(int channel, ByteBuffer data) {
        if (channel < 0 || channel > 0xFF)
            throw new IllegalArgumentException("Packet channel out of range: " + channel);
        // Reading goes through a duplicate, so the position of the caller's buffer never moves.
        ByteBuffer src = data.duplicate();
        int n = src.remaining();
        if (n == 0)
            throw new IllegalArgumentException("A packet needs at least one byte");

        // Worst case: SOP, CHANNEL and EOP, plus 2 bytes for the channel and for each payload byte
        // if all are escaped. For n = 4 that is 13 bytes; 14 are allocated.
        ByteBuffer out = ByteBuffer.allocate(3 + 1 + 2 * (n + 1));
        out.put((byte) SOP);
        out.put((byte) CHANNEL);
        putEscaped(out, channel);
        // All but the last payload byte go before EOP. For n = 1 the loop is skipped and the
        // output is 7A 7C ch 7B p[0].
        for (int i = 0; i < n - 1; i++)
            putEscaped(out, src.get() & 0xFF);
        out.put((byte) EOP);
        putEscaped(out, src.get() & 0xFF);
        out.flip();
        return out;
    }

    private void putEscaped(ByteBuffer out, int b) {
        // For example, 0x7B goes out as 7D 5B. 0x4A is escaped (7D 6A) only when idles are used.
        if ((b >= SOP && b <= ESCAPE) || (idles && b == IDLE)) {
            out.put((byte) ESCAPE);
            out.put((byte) (b ^ 0x20));
        } else {
            out.put((byte) b);
        }
    }

    /**
     * Decodes length bytes of the stream and hands every completed packet to the callbacks.
     */
    public void decode(byte[] data, int offset, int length, IDecodeCallbacks callbacks) {
        for (int i = offset; i < offset + length; i++) {
            int b = data[i] & 0xFF;
            // Idles are dropped before the escape check, so an idle between 7D and the escaped
            // byte leaves the escape pending.
            if (idles && b == IDLE)
                continue;
            // An escaped byte is always data, even when it equals a control code after the XOR.
            if (escape) {
                escape = false;
                b ^= 0x20;
            } else {
                switch (b) {
                case ESCAPE:
                    escape = true;
                    continue;
                case SOP:
                    // A start of packet drops any bytes of an unfinished packet but keeps the
                    // current channel.
                    inPacket = true;
                    lastNext = false;
                    packetLength = 0;
                    continue;
                case EOP:
                    // EOP outside a packet is ignored, because lastNext stays false.
                    lastNext = inPacket;
                    continue;
                case CHANNEL:
                    channelNext = true;
                    continue;
                default:
                    break;
                }
            }
            // A channel byte is checked before payload, so 7C inside a packet changes the channel
            // that the completed packet is reported on.
            if (channelNext) {
                channelNext = false;
                channel = b;
            } else if (inPacket) {
                append(b, callbacks);
                if (lastNext) {
                    inPacket = false;
                    lastNext = false;
                    // The callback gets its own copy because the packet buffer is reused for the
                    // next packet.
                    ByteBuffer p = ByteBuffer.wrap(Arrays.copyOf(packet, packetLength));
                    packetLength = 0;
                    callbacks.processResponsePacket(channel, p);
                }
            }
        }
    }

    private void append(int b, IDecodeCallbacks callbacks) {
        // The buffer is sized once, at the first byte of each packet. It only ever grows; an
        // expected size of 0 or a smaller one keeps the current buffer.
        if (packetLength == 0) {
            // size the buffer for the response the receiver waits for on this channel
            int expected = callbacks.getExpectedReceiveSize(channel);
            if (expected > packet.length)
                packet = new byte[expected];
        }
        // A packet longer than expected doubles the buffer each time it fills.
        if (packetLength == packet.length)
            packet = Arrays.copyOf(packet, packet.length * 2);
        packet[packetLength++] = (byte) b;
    }

    public interface IDecodeCallbacks {
        /** @return the size of the packet expected next on the channel (0 if none) */
        int getExpectedReceiveSize(int channel);

        void processResponsePacket(int channel, ByteBuffer data);
    }
}
