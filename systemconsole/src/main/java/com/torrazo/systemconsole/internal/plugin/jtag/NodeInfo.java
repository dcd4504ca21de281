/*
 * Wraps an SLD node identifier as a system node, packing its fields into one 32-bit value and
 * unpacking them again. create builds the node, then attaches a debug marker for that identifier
 * and the rescan source. When no name is set, the name is built from the decoded fields.
 */
package com.torrazo.systemconsole.internal.plugin.jtag;

import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.internal.core.DebugMarker;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.core.services.RescanSource;

/**
 * Node information encoded from SLD messages.
 */
public final class NodeInfo extends SystemNode {

    public static int encodeSldId(int instance, int mfr, int type, int ver) {
        // Bits 0-7 hold the instance, 8-18 the manufacturer, 19-26 the type and 27-31 the version.
        // Inputs are not masked, so an oversized field spills into the next. For example, instance
        // 1, mfr 110, type 4 and version 1 give 136343041.
        return instance | (mfr << 8) | (type << 19) | (ver << 27);
    }


    private final int sld_id;
    
    public static NodeInfo create(int sld_id) {
        NodeInfo node = new NodeInfo(sld_id);

        DebugMarker marker = DebugMarker.createForSld(sld_id);
        node.putInterface(IDebugMarker.class, marker);
        node.putInterface(RescanSource.class, RescanSource.SOURCE);

        return node;
    }

    private NodeInfo(int sld_id) {
        super(null);
        this.sld_id = sld_id;
    }

    @Override
    public String getName() {
        String nm = super.getName();
        if (nm == null) {
            nm = getDefaultName();
        }
        return nm;
    };
    
    private int getManufacturerID() {
        return (sld_id >> 8) & ((1 << 11)-1);
    }

    private int getNodeID() {
        return (sld_id >> 19) & ((1 << 8) - 1);
    }

    private int getInstanceID() {
        return sld_id & ((1 << 8)-1);
    }
    
    private int getVersion() {
        return sld_id >>> 27;
    }

    public long getEncodedForm() {
        long id = sld_id;
        // Masking removes sign extension, so an id with bit 31 set (version 16 or more) reads as
        // positive.
        id &= 0xFFFFFFFFL;
        return id;
    }

    String getDefaultName() {
        // The id from the example above formats as "(110:4 v1 #1)".
        return String.format("(%d:%d v%d #%d)", getManufacturerID(), getNodeID(), getVersion(), getInstanceID());
    }
    
    @Override
    public String toString() {
        return getName();
    }
       
}
