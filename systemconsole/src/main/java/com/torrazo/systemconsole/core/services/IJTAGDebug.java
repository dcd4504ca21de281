/*
 * JTAG debug channel service that checks the clock, samples clock and reset, loops patterns back
 * and resets the system.
 */
package com.torrazo.systemconsole.core.services;

import java.nio.ByteBuffer;

@ServiceName("jtag_debug")
public interface IJTAGDebug extends IChannelService {
    boolean isClockRunning() throws Exception;
    int sampleClock();
    int sampleReset();
    ByteBuffer loop(ByteBuffer loopPattern);
    void resetSystem();
}
