/*
 * Declares a serial port handle whose open, close and byte transfers are native methods. The
 * static block loads the native libraries before any of them can be called.
 */
package com.torrazo.systemconsole.internal.plugin.jtag;

import com.torrazo.systemconsole.internal.plugin.jtag.aji.AJICable;

public class UART {
    static {
        AJICable.loadNativeLibraries();
    }
    
    static native UART open(String portName, int baudRate, int flags);
    
    native void close();
    
    native int write(byte[] b, int off, int len);
    
    native int read(byte[] b, int off, int len);
    
    native int available();
    
    /**
     * No Java code here reads or sets this field; only the native side uses it.
     */
    private long delegate;    
}
