package com.torrazo.systemconsole.core;

import java.util.Collection;
import java.util.List;

/**
 * A node of the System Console's virtual filesystem. Nodes carry interfaces
 * keyed by class; a lookup finds the nearest one on the node or its ancestors.
 */
public interface ISystemNode {
    <T> T getInterface(Class<T> iface);
    <T> T getInterface(Class<T> iface, IInterfaceContext.Route route);
    <T> void putInterface(Class<T> iface, T impl);
    Collection<Class> getAvailableInterfaces();
    String getName();
    String getPath();
    ISystemNode getParent();
    List<ISystemNode> getChildren();
    void addChild(ISystemNode child);
    void addChildren(int index, List<? extends ISystemNode> children);
    void removeChildren(List<? extends ISystemNode> children);
    void addNodeListener(INodeListener listener);
    void removeNodeListener(INodeListener listener);
    void fireNodeChanged(Object change);

    interface INodeListener {
        void childrenAdded(ISystemNode node, List<ISystemNode> added);
        void childrenRemoved(ISystemNode node, List<ISystemNode> removed);
    }

    interface INodeListener2 extends INodeListener {
        void nodeChanged(ISystemNode node, Object change);
    }
}
