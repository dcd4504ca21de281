package com.torrazo.systemconsole.core.services;

import com.torrazo.systemconsole.core.IRegister;

@ServiceName("processor")
public interface IProcessorService extends IChannelService {
    /** Stops the processor (enters debug mode). */
    void stop() throws Exception;

    /** Lets the processor run (leaves debug mode). */
    void run() throws Exception;

    IRegister getProgramCounter();

    enum StopReason { RUNNING, STOP_USER, STOP_BREAK, STOP_WATCH, STOP_SINGLESTEP, STOP_INTERCEPT, STOP_FINISHED }
}
