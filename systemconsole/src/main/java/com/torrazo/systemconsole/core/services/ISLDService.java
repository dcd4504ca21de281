package com.torrazo.systemconsole.core.services;

@ServiceName("sld")
public interface ISLDService extends IChannelService {
    int accessIR(int instr, int delayus) throws Exception;
    byte[] accessDR(int nbits, byte[] mosi, int delayus) throws Exception;
    void lock(int timeout) throws Exception;
    void unlock() throws Exception;
}
