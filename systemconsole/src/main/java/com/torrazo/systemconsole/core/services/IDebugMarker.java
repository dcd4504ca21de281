/*
 * Names a node's debug component type and gives keyed details such as version and SLD instance.
 */
package com.torrazo.systemconsole.core.services;

import java.util.Map;

@ServiceName("marker")
public interface IDebugMarker {
    String getDebugTypeName();
    Map<InfoKey, Object> getDebugInformation();

    enum InfoKey { VERSION, SLD_INSTANCE }
}
