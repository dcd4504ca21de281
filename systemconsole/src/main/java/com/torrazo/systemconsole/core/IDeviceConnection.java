/*
 * A device connection as a system object; its one type is JTAG.
 */
package com.torrazo.systemconsole.core;

public interface IDeviceConnection extends ISystemObject {
    enum Type { JTAG }
}
