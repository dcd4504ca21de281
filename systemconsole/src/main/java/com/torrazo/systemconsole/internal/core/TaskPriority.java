package com.torrazo.systemconsole.internal.core;

/**
 * Order in which the event thread runs queued tasks: all queued MUTATOR tasks
 * (they change the node tree) run before NOTIFY tasks (they pass messages to
 * the tree's listeners, which then see the tree after the pending changes).
 * Tasks of one priority run in the order they were queued.
 */
public enum TaskPriority {
    /**
     * Declaration order is run order. MUTATOR must stay before NOTIFY.
     */
    MUTATOR,
    NOTIFY
}
