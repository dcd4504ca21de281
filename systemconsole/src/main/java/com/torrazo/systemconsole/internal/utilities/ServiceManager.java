package com.torrazo.systemconsole.internal.utilities;

import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.internal.core.SystemNode;

import java.util.ArrayList;
import java.util.List;

/**
 * The service-type nodes: one child of the root per service name (see
 * AnnotationParser), holding a link node per node that offers the service.
 * A link node carries the offering node as its ISystemNode interface.
 */
public class ServiceManager {
    /**
     * @return the service-type node of the service, or null when there is none
     *         (yet) or the class is not a service type
     */
    public static ISystemNode findServiceTypeNode(ISystemFilesystem fs, Class<?> serviceType) {
        // Service types are matched by annotation name, not by class, so two classes with the same
        // name share one node.
        String name = AnnotationParser.getServiceName(serviceType);
        if (name == null) {
            return null;
        }
        // The connections node is also a root child. It is skipped so that a service with the same
        // name is never mistaken for it.
        ISystemNode connections = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.connections);
        for (ISystemNode child : fs.getRoot().getChildren()) {
            if (child != connections && name.equals(child.getName())) {
                return child;
            }
        }
        return null;
    }

    /**
     * Finds or creates the service-type node of the service.
     */
    public static synchronized ISystemNode addServiceTypeNode(ISystemFilesystem fs, Class<?> serviceType) {
        ISystemNode typeNode = findServiceTypeNode(fs, serviceType);
        if (typeNode == null) {
            String name = AnnotationParser.getServiceName(serviceType);
            if (name == null) {
                throw new IllegalArgumentException(serviceType.getName() + " is not a service type");
            }
            typeNode = new SystemNode(name);
            fs.getRoot().addChild(typeNode);
        }
        return typeNode;
    }

    /**
     * Links the node under the service-type node of the service (once).
     */
    public static void addServiceInstanceLink(ISystemFilesystem fs, ISystemNode node, Class<?> serviceType) {
        // There is nothing to link without a filesystem or for a class that is not a service type.
        if (fs == null || AnnotationParser.getServiceName(serviceType) == null) {
            return;
        }
        ISystemNode typeNode = addServiceTypeNode(fs, serviceType);
        // At most one link per node and service. A repeated call finds the existing link and
        // returns.
        for (ISystemNode link : typeNode.getChildren()) {
            // Route.THIS reads only the link's own interface, not one found through the
            // service-type node or the root.
            if (link.getInterface(ISystemNode.class, IInterfaceContext.Route.THIS) == node) {
                return;
            }
        }
        // The link is named by the node's path and carries the node as its ISystemNode interface.
        SystemNode link = new SystemNode(node.getPath());
        link.putInterface(ISystemNode.class, node);
        typeNode.addChild(link);
    }

    /**
     * Removes the link of the node from the service-type node of the service.
     */
    public static void removeServiceInstanceLink(ISystemFilesystem fs, ISystemNode node, Class<?> serviceType) {
        // Only looks the node up: removing a link never creates a service-type node.
        ISystemNode typeNode = findServiceTypeNode(fs, serviceType);
        if (typeNode == null) {
            return;
        }
        // Links are collected first and removed in one call, not while iterating the children.
        List<ISystemNode> links = new ArrayList<ISystemNode>();
        for (ISystemNode link : typeNode.getChildren()) {
            if (link.getInterface(ISystemNode.class, IInterfaceContext.Route.THIS) == node) {
                links.add(link);
            }
        }
        typeNode.removeChildren(links);
    }

    /**
     * Removes every link to the node or to one of its descendants (the node is
     * leaving the tree).
     */
    public static void removeServiceInstanceLinks(ISystemFilesystem fs, ISystemNode node) {
        ISystemNode connections = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.connections);
        for (ISystemNode typeNode : fs.getRoot().getChildren()) {
            // Skips the connections node, and also the leaving node when it is itself a root
            // child.
            if (typeNode == connections || typeNode == node) {
                continue;
            }
            List<ISystemNode> links = new ArrayList<ISystemNode>();
            for (ISystemNode link : typeNode.getChildren()) {
                ISystemNode target = link.getInterface(ISystemNode.class, IInterfaceContext.Route.THIS);
                // A link goes when its target is the node or any descendant. For example, when a
                // cable leaves, links to the sld below it and to that sld's phy both go.
                if (isAtOrBelow(target, node)) {
                    links.add(link);
                }
            }
            typeNode.removeChildren(links);
        }
    }

    private static boolean isAtOrBelow(ISystemNode target, ISystemNode node) {
        // Walks up from the target. A null target, meaning a link without the interface, gives
        // false.
        for (ISystemNode n = target; n != null; n = n.getParent()) {
            if (n == node) {
                return true;
            }
        }
        return false;
    }
}
