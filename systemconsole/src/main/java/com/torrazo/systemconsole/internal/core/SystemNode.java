/*
 * Represents one node of a tree: its name, parent, children, interfaces keyed by class, and
 * listeners. getInterface without a route climbs the parent links and returns the first match, so
 * an entry put on the root is seen from every node below unless a nearer node has its own.
 * addChildren checks that every new child is a SystemNode without another parent, inserts the
 * children under this node's lock, then sets their parents and notifies listeners outside it.
 * removeChildren also drops service links through the filesystem interface found above the node.
 * Per-node fields are guarded by the node's own monitor.
 */
package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A node of the virtual filesystem.
 *
 * Interfaces put on a node are found by getInterface on the node and on all
 * its descendants (the lookup walks up the ancestors). Listeners hear about
 * children added and removed, and INodeListener2s about fireNodeChanged.
 */
public class SystemNode implements ISystemNode {
    private String name;
    private ISystemNode parent;
    private final List<ISystemNode> children = new ArrayList<ISystemNode>();
    /**
     * Keyed by the exact class passed in, so looking up a superinterface does not find an entry
     * put under a subinterface. Insertion order is kept for getAvailableInterfaces.
     */
    private final Map<Class<?>, Object> interfaces = new LinkedHashMap<Class<?>, Object>();
    /**
     * Copy-on-write, so notifications iterate without locking and listeners may add or remove
     * themselves during a notification.
     */
    private final List<INodeListener> listeners = new CopyOnWriteArrayList<INodeListener>();

    public SystemNode(String name) {
        this.name = name;
    }

    public <T> T getInterface(Class<T> iface) {
        for (ISystemNode node = this; node != null; node = node.getParent()) {
            // Each step asks one node for its own entry only. Route.THIS keeps the lookup from
            // recursing into this same walk.
            T impl = node.getInterface(iface, IInterfaceContext.Route.THIS);
            if (impl != null) {
                return impl;
            }
        }
        return null;
    }

    public <T> T getInterface(Class<T> iface, IInterfaceContext.Route route) {
        // Any route other than THIS gets the full walk through the ancestors.
        if (route != IInterfaceContext.Route.THIS) {
            return getInterface(iface);
        }
        Object impl;
        synchronized (this) {
            impl = interfaces.get(iface);
        }
        // A missing entry is null, which cast returns unchanged.
        return iface.cast(impl);
    }

    /**
     * Puts an interface on this node; a null implementation removes it.
     */
    public <T> void putInterface(Class<T> iface, T impl) {
        synchronized (this) {
            if (impl == null) {
                interfaces.remove(iface);
            } else {
                interfaces.put(iface, impl);
            }
        }
    }

    public synchronized Collection<Class> getAvailableInterfaces() {
        return new ArrayList<Class>(interfaces.keySet());
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized void setName(String name) {
        this.name = name;
    }

    /**
     * Built recursively from the root, which is "/" whatever its name. A child of the root gives
     * "/connections" and its child "/connections/x". The endsWith test avoids a double slash after
     * the root.
     */
    public String getPath() {
        ISystemNode p = getParent();
        if (p == null) {
            return "/";
        }
        String parentPath = p.getPath();
        return parentPath.endsWith("/") ? parentPath + getName() : parentPath + "/" + getName();
    }

    public synchronized ISystemNode getParent() {
        return parent;
    }

    private synchronized void setParent(ISystemNode parent) {
        this.parent = parent;
    }

    /**
     * Returns a read-only snapshot, so callers can iterate it while the tree changes.
     */
    public synchronized List<ISystemNode> getChildren() {
        return Collections.unmodifiableList(new ArrayList<ISystemNode>(children));
    }

    public void addChild(ISystemNode child) {
        addChildren(getChildren().size(), Collections.singletonList(child));
    }

    public void addChildren(int index, List<? extends ISystemNode> added) {
        // An empty list changes nothing and calls no listener.
        if (added.isEmpty()) {
            return;
        }
        for (ISystemNode child : added) {
            // Every entry is checked before anything changes, so one bad entry leaves the node
            // untouched.
            if (!(child instanceof SystemNode)) {
                throw new IllegalArgumentException("Not a SystemNode: " + child);
            }
            // A node that is already a child of this node passes the check.
            if (child.getParent() != null && child.getParent() != this) {
                throw new IllegalArgumentException(child.getName() + " already has the parent " + child.getParent().getPath());
            }
        }
        List<ISystemNode> list = new ArrayList<ISystemNode>(added);
        synchronized (this) {
            children.addAll(index, list);
        }
        // Parents are set after the children list changes and outside the lock, so a reader may
        // briefly see a child whose getParent is still null.
        for (ISystemNode child : list) {
            ((SystemNode) child).setParent(this);
        }
        // Each listener gets a read-only view of this method's own copy, unaffected by later
        // changes to the caller's list.
        for (INodeListener l : listeners) {
            l.childrenAdded(this, Collections.unmodifiableList(list));
        }
    }

    /**
     * Removes children of this node, and the service links to them and their
     * descendants.
     */
    public void removeChildren(List<? extends ISystemNode> removed) {
        List<ISystemNode> list = new ArrayList<ISystemNode>(removed.size());
        synchronized (this) {
            for (ISystemNode child : removed) {
                // Only nodes that were actually children are collected. Others are ignored, and if
                // none were found, nothing further happens.
                if (children.remove(child)) {
                    list.add(child);
                }
            }
        }
        if (list.isEmpty()) {
            return;
        }
        // Found through the ancestor walk. Without a filesystem above, link removal is skipped and
        // the children are simply detached.
        ISystemFilesystem fs = getInterface(ISystemFilesystem.class);
        for (ISystemNode child : list) {
            if (fs != null) {
                // Runs while the child still has this node as its parent.
                ServiceManager.removeServiceInstanceLinks(fs, child);
            }
            ((SystemNode) child).setParent(null);
        }
        for (INodeListener l : listeners) {
            l.childrenRemoved(this, Collections.unmodifiableList(list));
        }
    }

    public void addNodeListener(INodeListener listener) {
        listeners.add(listener);
    }

    public void removeNodeListener(INodeListener listener) {
        listeners.remove(listener);
    }

    public void fireNodeChanged(Object change) {
        for (INodeListener l : listeners) {
            // Only INodeListener2 listeners hear of changes, and plain INodeListeners are skipped.
            if (l instanceof INodeListener2) {
                ((INodeListener2) l).nodeChanged(this, change);
            }
        }
    }

    @Override
    public String toString() {
        return getPath();
    }
}
