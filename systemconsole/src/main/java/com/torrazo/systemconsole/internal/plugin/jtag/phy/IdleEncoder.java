package com.torrazo.systemconsole.internal.plugin.jtag.phy;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes the flow control idle character.
 * 
 * These special characters are translated:
 * (decoded) <--> (encoded)
 * 0x4d <--> 0x4d 0x6d
 * 0x4a <--> 0x4d 0x6a
 *
 */
public final class IdleEncoder extends OutputStream {

    private final OutputStream out;

    public IdleEncoder(OutputStream out) {
        this.out = out;
    }

    @Override
    public final void write(int b) throws IOException {
        // 0x4d is the escape byte, so it must be escaped itself. XOR with 0x20 maps 0x4a to 0x6a
        // and 0x4d to 0x6d, so 0x4a is written as 0x4d 0x6a.
        if((b == 0x4a) || (b == 0x4d)) {
            out.write(0x4d);
            b ^= 0x20;
        }
        
        out.write(b);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }
}
