package com.torrazo.systemconsole.core.services;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an interface as a service type: nodes carrying it are linked under the
 * service-type node of this name. Interfaces sharing a name (a service and its
 * legacy form) share one service-type node.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServiceName {
    /**
     * The node name; interfaces here share it in pairs, such as "bytestream", "master" and
     * "jtag_debug".
     */
    String value();
}
