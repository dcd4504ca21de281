package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.IBoardConnection;
import com.torrazo.systemconsole.core.ISystemNode;

/**
 * The connection to a board, held by the node of its cable.
 */
public class BoardConnection implements IBoardConnection {
    private final ISystemNode node;

    public BoardConnection(ISystemNode node) {
        this.node = node;
    }

    public ISystemNode getNode() {
        return node;
    }
}
