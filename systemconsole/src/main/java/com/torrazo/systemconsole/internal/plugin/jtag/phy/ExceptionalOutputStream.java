/*
 * Forwards each single-byte write to the wrapped stream until injectException stores an exception,
 * after which write(int) throws it instead.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.phy;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class ExceptionalOutputStream extends FilterOutputStream {
    private IOException throwMe;

    public ExceptionalOutputStream(OutputStream out) {
        super(out);
    }
    
    public void injectException(IOException ioe) {
        throwMe = ioe;
    }

    @Override
    public void write(int b) throws IOException {
        // Nothing clears the stored exception, so every later write rethrows the same instance.
        if(throwMe != null) {
            throw throwMe;
        } else {
            super.write(b);
        }
    }
    
}
