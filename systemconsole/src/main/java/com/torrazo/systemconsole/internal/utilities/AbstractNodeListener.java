package com.torrazo.systemconsole.internal.utilities;

import com.torrazo.systemconsole.core.ISystemNode;

import java.util.List;

/**
 * A node listener that ignores every notification it does not override.
 */
public abstract class AbstractNodeListener implements ISystemNode.INodeListener2 {
    public void childrenAdded(ISystemNode node, List<ISystemNode> added) {
    }

    public void childrenRemoved(ISystemNode node, List<ISystemNode> removed) {
    }

    public void nodeChanged(ISystemNode node, Object change) {
    }

    /**
     * Registers the listener on the node and tells it about the children the
     * node already has, as if they had just been added. Call on the event thread.
     */
    public static void attach(ISystemNode node, ISystemNode.INodeListener listener) {
        // The listener is registered before the children are read, so a child added in between is
        // not missed. Such a child may be reported twice.
        node.addNodeListener(listener);
        List<ISystemNode> existing = node.getChildren();
        // A node without children replays nothing, so the listener never receives an empty list
        // from here.
        if (!existing.isEmpty()) {
            listener.childrenAdded(node, existing);
        }
    }
}
