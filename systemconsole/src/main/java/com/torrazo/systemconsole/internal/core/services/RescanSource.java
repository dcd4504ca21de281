package com.torrazo.systemconsole.internal.core.services;

import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IRescanRequest;
import com.torrazo.systemconsole.internal.utilities.AbstractNodeListener;

/**
 * Marks a node as a source of rescan requests (put under RescanSource.class).
 * A rescan request is fireNodeChanged(IRescanRequest.class) on that node.
 */
public class RescanSource {
    /**
     * The single marker instance; the private constructor allows no others.
     */
    public static final RescanSource SOURCE = new RescanSource();

    private RescanSource() {
    }

    /**
     * Makes the listener hear the rescan requests of the nearest rescan source
     * at or above the node (the node itself when none is marked).
     */
    public static void attachListener(ISystemNode node, final IRescanListener listener) {
        ISystemNode source = node;
        // Walks up the parents until a node carries RescanSource on itself, not inherited.
        while (source != null && source.getInterface(RescanSource.class, IInterfaceContext.Route.THIS) == null) {
            source = source.getParent();
        }
        if (source == null) {
            // No marked ancestor up to the root, so the listener goes on the starting node.
            source = node;
        }
        source.addNodeListener(new AbstractNodeListener() {
            @Override
            public void nodeChanged(ISystemNode changed, Object change) {
                // Compared by identity with the class object; all other changes are ignored.
                if (change == IRescanRequest.class) {
                    listener.rescanRequest();
                }
            }
        });
    }

    public interface IRescanListener {
        void rescanRequest();
    }
}
