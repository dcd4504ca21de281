package com.torrazo.systemconsole.internal.core.services;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.core.services.IProcessor;
import com.torrazo.systemconsole.core.services.IProcessorService;

import java.util.List;

/**
 * A processor on a node: its architecture, its processor services and the memory service
 * programs are loaded through.
 */
public abstract class Processor implements IProcessor {
    private final ISystemNode node;

    /**
     * The node is fixed for the life of the processor.
     */
    protected Processor(ISystemNode node) {
        this.node = node;
    }

    public ISystemNode getNode() {
        return node;
    }

    public abstract String getArchitectureName();

    /**
     * Subclasses choose which memory service programs are loaded through.
     */
    public abstract IMemoryService getMemoryServiceForLoading();

    public abstract List<IProcessorService> getServices();
}
