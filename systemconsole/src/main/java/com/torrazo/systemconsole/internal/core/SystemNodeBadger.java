package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.internal.utilities.ClockBadgeFactory;

/**
 * Puts badges (small status marks shown with a node) on nodes.
 */
public class SystemNodeBadger {
    public static void addBadgeFactory(ISystemNode node, ClockBadgeFactory factory) {
        // The factory is put first. Descendants of the node then find it too through getInterface.
        node.putInterface(ClockBadgeFactory.class, factory);
        factory.addNode(node);
    }
}
