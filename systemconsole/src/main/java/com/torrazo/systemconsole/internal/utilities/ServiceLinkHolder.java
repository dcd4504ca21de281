package com.torrazo.systemconsole.internal.utilities;

import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the services a node offers, and their service links, in step with a
 * changing set of services. Call on the event thread.
 */
public class ServiceLinkHolder {
    private final ISystemNode node;
    private final Set<Class<?>> nonLinkClasses = new HashSet<Class<?>>();
    /**
     * The services last put on the node, with null entries removed. Starts empty.
     */
    private Map<Class<?>, Object> services = Collections.emptyMap();

    private ServiceLinkHolder(ISystemNode node) {
        this.node = node;
    }

    public static ServiceLinkHolder create(ISystemNode node) {
        return new ServiceLinkHolder(node);
    }

    /**
     * The given interfaces are put on the node but not linked as services.
     */
    public void setNonLinkClasses(List<Class> classes) {
        nonLinkClasses.clear();
        for (Class<?> c : classes) {
            nonLinkClasses.add(c);
        }
    }

    /**
     * Puts the services (interface to implementation; null entries count as
     * absent) on the node, removes the ones no longer given, and updates the
     * service links.
     */
    public void updateServices(Map<Class<?>, Object> newServices) {
        // Keeps the caller's order, so interfaces are put and linked in that order.
        Map<Class<?>, Object> next = new LinkedHashMap<Class<?>, Object>();
        for (Map.Entry<Class<?>, Object> e : newServices.entrySet()) {
            if (e.getValue() != null) {
                next.put(e.getKey(), e.getValue());
            }
        }
        // A link is dropped when its service goes away or one of its implementations changes.
        Set<String> unlinked = linkedNames(services);
        Set<String> linked = linkedNames(next);
        // A service counts as changed when the same interface now has a different implementation,
        // compared by identity.
        Set<String> changed = new HashSet<String>();
        for (Class<?> c : services.keySet()) {
            String name = AnnotationParser.getServiceName(c);
            if (name != null && services.get(c) != next.get(c) && !nonLinkClasses.contains(c)) {
                changed.add(name);
            }
        }
        // Example: the old names are {A, B} and the new ones {B, C}, with B's implementation
        // replaced. unlinked becomes {A} plus {B} = {A, B}, and B and C are linked again at the
        // end.
        unlinked.removeAll(linked);
        unlinked.addAll(changed);
        // Without a filesystem the interfaces are still put, but no links change.
        ISystemFilesystem fs = node.getInterface(ISystemFilesystem.class);

        // Several interfaces may share a service name, so its link is removed only once.
        Set<String> done = new HashSet<String>();
        for (Class<?> c : services.keySet()) {
            String name = AnnotationParser.getServiceName(c);
            if (fs != null && unlinked.contains(name) && done.add(name)) {
                ServiceManager.removeServiceInstanceLink(fs, node, c);
            }
            if (!next.containsKey(c)) {
                // An interface that is no longer given is cleared from the node by putting null.
                put(node, c, null);
            }
        }
        for (Map.Entry<Class<?>, Object> e : next.entrySet()) {
            put(node, e.getKey(), e.getValue());
        }
        services = next;

        // Link once all interfaces are in place: the links' listeners look at them.
        for (Class<?> c : next.keySet()) {
            // addServiceInstanceLink skips a node that is already linked, so unchanged services do
            // not get a second link.
            if (fs != null && linked.contains(AnnotationParser.getServiceName(c)) && !nonLinkClasses.contains(c)) {
                ServiceManager.addServiceInstanceLink(fs, node, c);
            }
        }
    }

    private Set<String> linkedNames(Map<Class<?>, Object> map) {
        Set<String> names = new HashSet<String>();
        for (Class<?> c : map.keySet()) {
            String name = AnnotationParser.getServiceName(c);
            if (name != null && !nonLinkClasses.contains(c)) {
                names.add(name);
            }
        }
        return names;
    }

    @SuppressWarnings("unchecked")
    private static void put(ISystemNode node, Class<?> c, Object impl) {
        // The unchecked cast lets a Class<?> key be put with its implementation. The map keeps the
        // two paired.
        node.putInterface((Class<Object>) c, impl);
    }
}
