package com.torrazo.systemconsole.internal.plugin.jtag.phy;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This input stream will pass all calls to the wrapped stream until the injectException method is
 * called.  Once the exception is injected, the exception will be thrown when read() is called.
 */
public final class ExceptionalInputStream extends FilterInputStream {
    /**
     * Once set, it stays set, and every later read() throws this same instance.
     */
    private IOException throwMe;

    public ExceptionalInputStream(InputStream in) {
        super(in);
    }
    
    public void injectException(IOException ioe) {
        throwMe = ioe;
    }

    @Override
    public int read() throws IOException {
        // Only this single-byte read checks it. Array reads inherited from FilterInputStream go
        // straight to the wrapped stream.
        if(throwMe != null) {
            throw throwMe;
        } else {
            return super.read();
        }
    }
}
