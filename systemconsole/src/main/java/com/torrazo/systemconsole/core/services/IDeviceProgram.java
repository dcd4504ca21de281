/*
 * A channel service that programs the device from a file.
 */
package com.torrazo.systemconsole.core.services;

import java.io.File;

@ServiceName("device")
public interface IDeviceProgram extends IChannelService {
    void programDevice(File f) throws Exception;
}
