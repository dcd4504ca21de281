package com.torrazo.systemconsole.internal.utilities;

import com.torrazo.systemconsole.core.services.ServiceName;

public class AnnotationParser {
    /**
     * @return the service name the interface is annotated with, or null if it
     *         is not a service type
     */
    public static String getServiceName(Class<?> c) {
        // A null class counts as no service type, the same as an unannotated one.
        if (c == null) {
            return null;
        }
        ServiceName name = c.getAnnotation(ServiceName.class);
        return name != null ? name.value() : null;
    }
}
