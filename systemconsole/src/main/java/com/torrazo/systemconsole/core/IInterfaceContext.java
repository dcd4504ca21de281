package com.torrazo.systemconsole.core;

public interface IInterfaceContext {
    /**
     * How far an interface lookup goes: THIS looks at the node itself only.
     */
    enum Route { THIS }
}
