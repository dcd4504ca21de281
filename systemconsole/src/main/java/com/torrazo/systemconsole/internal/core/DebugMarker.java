package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.internal.core.services.DebugConnectionDiscovery;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Says what debug component a node is: a type name such as "nios2_oci.jtag"
 * and, for SLD nodes, the node's version and instance (decimal strings).
 */
public class DebugMarker implements IDebugMarker {
    /** Manufacturer id of Altera SLD nodes. */
    static final int ALTERA_MFR = 110;

    private final String typeName;
    private final Map<InfoKey, Object> info;

    private DebugMarker(String typeName, Map<InfoKey, Object> info) {
        this.typeName = typeName;
        this.info = Collections.unmodifiableMap(info);
    }

    /**
     * @param typeName debug type name
     * @param version VERSION information, or null
     * @param instance SLD_INSTANCE information, or null
     */
    public static DebugMarker create(String typeName, Object version, Object instance) {
        Map<InfoKey, Object> info = new EnumMap<InfoKey, Object>(InfoKey.class);
        if (version != null) {
            info.put(InfoKey.VERSION, version);
        }
        if (instance != null) {
            info.put(InfoKey.SLD_INSTANCE, instance);
        }
        return new DebugMarker(typeName, info);
    }

    /**
     * The marker of an SLD node, from its id (the layout of NodeInfo.encodeSldId:
     * instance | manufacturer << 8 | type << 19 | version << 27).
     */
    public static DebugMarker createForSld(int sldId) {
        // Example: sldId (1 << 27) | (110 << 8) | 2 gives instance 2, manufacturer 110, type 0,
        // version 1, so "nios2_oci.jtag" with "1" and "2".
        int instance = sldId & 0xFF;
        // The field widths are instance 8 bits, manufacturer 11 bits and type 8 bits.
        int mfr = (sldId >> 8) & 0x7FF;
        int type = (sldId >> 19) & 0xFF;
        // The unsigned shift keeps the version at 0..31 even when bit 31 is set.
        int version = sldId >>> 27;
        return create(sldTypeName(mfr, type), Integer.toString(version), Integer.toString(instance));
    }

    private static String sldTypeName(int mfr, int type) {
        if (mfr == ALTERA_MFR) {
            switch (type) {
            case 0:
                return "nios2_oci.jtag";
            case 8:
                return "sld_virtual_jtag";
            case 128:
                return "jtag_uart.jtag";
            case 132:
                return "jtag_phy.jtag";
            default:
                break;
            }
        }
        // Unknown pairs get a generic name: manufacturer 110 with type 9 gives "sld_110_9".
        return String.format("sld_%d_%d", mfr, type);
    }

    /**
     * The marker of what a JTAG PHY is used for; null when that is not a debug
     * component.
     */
    public static DebugMarker createForUsage(DebugConnectionDiscovery.ConnectionUsage usage) {
        // Only packets-to-master gives a marker; every other usage returns null.
        if (usage == DebugConnectionDiscovery.ConnectionUsage.PACKETS_TO_MASTER) {
            return create("altera_avalon_packets_to_master.in_stream", null, null);
        }
        return null;
    }

    public String getDebugTypeName() {
        return typeName;
    }

    public Map<InfoKey, Object> getDebugInformation() {
        return info;
    }

    @Override
    public String toString() {
        // The map prints after the name, e.g. nios2_oci.jtag{VERSION=1, SLD_INSTANCE=2}.
        return typeName + info;
    }
}
