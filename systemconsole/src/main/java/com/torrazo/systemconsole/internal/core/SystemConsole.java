package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The System Console: the virtual filesystem, its event thread and the plug-ins.
 *
 * The root node carries the command-line arguments (String[]), the Logger, the
 * console (ISystemConsole, ISystemExecutor) and the filesystem, so that every
 * node finds them. Under the root are the "connections" node and the
 * service-type nodes. start() starts the event thread and installs the JTAG
 * plug-in providers; shutdown() uninstalls them and stops the event thread.
 */
public class SystemConsole extends SystemExecutor implements ISystemConsole, ISystemFilesystem {
    private static final Logger logger = Logger.getLogger("com.torrazo.systemconsole");

    /** The plug-in providers, installed in this order. */
    static final String[] PLUGIN_PROVIDERS = {
        "com.torrazo.systemconsole.internal.plugin.jtag.JtagPluginProvider",
        "com.torrazo.systemconsole.internal.plugin.jtag.aji.AJIConnectionProvider"
    };

    private final SystemNode root;
    private final SystemNode connections;
    private final List<ISystemPlugin> plugins = new ArrayList<ISystemPlugin>();

    public SystemConsole(String[] args) {
        super("System Console events");
        root = new SystemNode("");
        // The arguments are cloned so that later changes by the caller do not show. A null becomes
        // an empty array, so lookups of String[] never find null.
        root.putInterface(String[].class, args != null ? args.clone() : new String[0]);
        root.putInterface(Logger.class, logger);
        root.putInterface(ISystemConsole.class, this);
        root.putInterface(ISystemExecutor.class, this);
        root.putInterface(ISystemFilesystem.class, this);
        connections = new SystemNode(WellKnownLocation.connections.name());
        root.addChild(connections);
        // The JTAG plug-in listens here from its install on.
        ServiceManager.addServiceTypeNode(this, IDebugMarker.class);
    }

    /**
     * Starts the event thread, then creates and installs the plug-in providers.
     * A provider that cannot be installed is logged and left out.
     */
    @Override
    public void start() {
        // The event thread is started first, so tasks a provider queues during install can run.
        super.start();
        for (String className : PLUGIN_PROVIDERS) {
            try {
                // Providers are loaded by name through reflection. A missing class shows up as an
                // exception, and a broken one as a LinkageError; both are caught below.
                ISystemPlugin plugin = (ISystemPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.install(this);
                synchronized (plugins) {
                    // A plug-in is recorded only after install returns, so shutdown never
                    // uninstalls a provider whose install failed.
                    plugins.add(plugin);
                }
            } catch (Exception e) {
                logSevere("Unable to install " + className + ": " + e, e);
            } catch (LinkageError e) {
                logSevere("Unable to install " + className + ": " + e, e);
            }
        }
    }

    /**
     * Uninstalls the plug-ins (last installed first), lets the event thread run
     * what they queued (unless it is the caller), then stops it.
     */
    @Override
    public void shutdown() {
        List<ISystemPlugin> installed;
        synchronized (plugins) {
            // The list is taken and cleared under the lock. Uninstall then runs without holding
            // it, and a second shutdown finds nothing to uninstall.
            installed = new ArrayList<ISystemPlugin>(plugins);
            plugins.clear();
        }
        for (int i = installed.size() - 1; i >= 0; i--) {
            ISystemPlugin plugin = installed.get(i);
            try {
                // A failing uninstall is logged and does not stop the remaining plug-ins from
                // being uninstalled.
                plugin.uninstall(this);
            } catch (Exception e) {
                logSevere("Unable to uninstall " + plugin.getClass().getName() + ": " + e, e);
            }
        }
        try {
            // On the event thread this wait would throw IllegalStateException, and the queued
            // tasks could not run anyway.
            if (!isEventThread(this))
                waitForCurrentTasksToComplete();
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and shutdown still goes on to stop the event thread.
            Thread.currentThread().interrupt();
        }
        super.shutdown();
    }

    public ISystemFilesystem getVirtualFilesystem() {
        return this;
    }

    public ISystemNode getRoot() {
        return root;
    }

    public ISystemNode getConnectionPoint(WellKnownLocation location) {
        switch (location) {
        case connections:
            return connections;
        default:
            throw new IllegalArgumentException("Unknown location " + location);
        }
    }

    /**
     * Runs the task at once when called on the console's event thread, queues it
     * otherwise.
     */
    public static void addTaskIfNecessary(ISystemConsole sys, SystemTask task) {
        // Running inline on the event thread keeps a caller that then waits for the task from
        // waiting on itself.
        if (isEventThread(sys)) {
            task.run();
        } else {
            sys.addTask(task);
        }
    }

    public static void logInfo(String message) {
        logger.info(message);
    }

    public static void logWarning(String message) {
        logger.warning(message);
    }

    public static void logSevere(String message, Throwable t) {
        logger.log(Level.SEVERE, message, t);
    }
}
