package com.torrazo.systemconsole.internal.utilities;

import com.torrazo.systemconsole.core.IDeviceConnection;
import com.torrazo.systemconsole.core.ISystemNode;

import java.math.BigInteger;

/**
 * What is known about a device on a connection: its ids, the ident ROM of the
 * design in it, its place on the cable. Enabled once its discovery is complete.
 */
public class BaseDeviceConnection implements IDeviceConnection {
    private final ISystemNode node;
    private final String name;
    private final IDeviceConnection.Type type;
    private int deviceId;
    private int usercode;
    private BigInteger identRom;
    /**
     * Stays -1 until setDeviceInstance is called.
     */
    private int deviceInstance = -1;
    private String serial;
    private boolean allowLegacyMatch;
    private boolean enabled;
    private boolean hubPossible;

    public BaseDeviceConnection(ISystemNode node, String name, IDeviceConnection.Type type) {
        this.node = node;
        this.name = name;
        this.type = type;
    }

    public ISystemNode getNode() {
        return node;
    }

    /**
     * Every setter and toString share the object's lock, so toString sees the fields as one set.
     */
    public synchronized void setDeviceID(int id) {
        deviceId = id;
    }

    public synchronized void setJtagUsercode(int usercode) {
        this.usercode = usercode;
    }

    public synchronized void setIdentRom(BigInteger rom) {
        identRom = rom;
    }

    /**
     * @return the hash of the design in the device: its ident ROM, or null when
     *         the device has none
     */
    public synchronized BigInteger getDesignHash() {
        return identRom;
    }

    public synchronized void setDeviceInstance(int n) {
        deviceInstance = n;
    }

    public synchronized void setSerial(String serial) {
        this.serial = serial;
    }

    /**
     * @param b true when the device may be matched by position (first device of its cable)
     */
    public synchronized void setAllowLegacyMatch(boolean b) {
        allowLegacyMatch = b;
    }

    /**
     * Nothing in this class clears enabled again. hubPossible is recorded at the same moment.
     */
    public synchronized void enable(boolean hubPossible) {
        this.enabled = true;
        this.hubPossible = hubPossible;
    }

    @Override
    public synchronized String toString() {
        // Ids print as eight hex digits, so id 4660 shows as 0x00001234. The design prints in hex
        // or as "none". Flags appear only when set, and "disabled" appears only when not enabled.
        return String.format("%s %s (id 0x%08X, usercode 0x%08X, instance %d, serial %s, design %s%s%s%s)", type, name,
                deviceId, usercode, deviceInstance, serial, identRom != null ? identRom.toString(16) : "none",
                hubPossible ? ", hub" : "", allowLegacyMatch ? ", legacy match" : "", enabled ? "" : ", disabled");
    }
}
