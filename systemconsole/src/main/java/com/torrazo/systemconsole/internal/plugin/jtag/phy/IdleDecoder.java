package com.torrazo.systemconsole.internal.plugin.jtag.phy;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Decodes JTAG idle packets.
 * 
 * These special characters are translated:
 * (decoded) <--> (encoded)
 * 0x4d <--> 0x4d 0x6d
 * 0x4a <--> 0x4d 0x6a
 */
public final class IdleDecoder extends InputStream {
    /**
     * Contains a decoded buffer of everything in the input stream except idle character instances.
     * Idle character instances are escaped and the escape character is stripped away.
     */
    private final ByteBuffer buff;
    /**
     * Capacity of the decoded buffer, so one refill yields at most 2048 bytes.
     */
    final int DEFAULT_BUFFER_SIZE = 2048;

    private final InputStream in;
    
    public IdleDecoder(final InputStream in) {
        this.in = in;
        buff = ByteBuffer.allocate(DEFAULT_BUFFER_SIZE);
        // A zero limit means the first read or available triggers a load.
        buff.limit(0);
    }

    /**
     * Reads the next byte in the stream.
     * 
     * readbyte: If buffer.hasRemaining does not have bytes
     * 	refill from stream
     */
    @Override
    public int read() throws IOException {
        if(!buff.hasRemaining()) {
            loadBuffer();
        }
        // Masking gives 0..255, so a data byte 0xFF is not mistaken for the -1 end of stream.
        return buff.hasRemaining() ? buff.get() & 0xFF : -1;
    }

    /**
     * Reads the rest of the buffer first.
     */
    @Override
    public int available() throws IOException {
        int avail = buff.remaining();
        // Refills only when the source reports bytes, so an idle source yields 0 here.
        if(avail == 0 && in.available() > 0) {
            loadBuffer();
            avail = buff.remaining();
        }
        return avail;
    }
    
    void loadBuffer() throws IOException{
        buff.rewind();
        buff.limit(buff.capacity());
        int n = Math.min(in.available(), buff.capacity());
        if(n > 0) {
            decodeIntoBuffer(n);
            buff.limit(buff.position());
            buff.position(0);
        } else {
            // Nothing is ready, so block for one byte, then take whatever else has arrived,
            // keeping room for it.
            decodeIntoBuffer(1);
            n = Math.min(in.available(), buff.capacity() - 1);
            decodeIntoBuffer(n);
            buff.limit(buff.position());
            buff.position(0);
        }
    }
    
    void decodeIntoBuffer(final int n) throws IOException {
        int b;
        // An escape pair uses two of the n input bytes but yields one byte. For example, 0x4d 0x6d
        // gives 0x6d^0x20 = 0x4d, and 0x4d 0x6a gives 0x4a.
        for(int i = 0; i < n; ++i) {
            b = in.read();
            if(b == 0x4d) {
                ++i;
                b = in.read();
                b = b ^ 0x20;
            }
            // End of stream right after an escape is still caught, since -1 ^ 0x20 = -33 is
            // negative.
            if(b < 0) {
                break; // end of stream
            }
            buff.put((byte)b);
        }
    }
}
