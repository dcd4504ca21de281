package com.torrazo.systemconsole.core;

/**
 * An object that belongs to a node of the virtual filesystem.
 */
public interface ISystemObject {
    ISystemNode getNode();
}
