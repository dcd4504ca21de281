package com.torrazo.systemconsole.core.ident;

import com.torrazo.systemconsole.core.ISystemConsole;

import java.math.BigInteger;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Identifies the designs behind a console's connections: reads the mixed ident
 * of a device's hub and gives it to the device as its device number.
 */
public class IdentMatcher {
    /**
     * A weak map lets a console's matcher be dropped once the console is no longer reachable
     * elsewhere.
     */
    private static final Map<ISystemConsole, IdentMatcher> matchers = new WeakHashMap<ISystemConsole, IdentMatcher>();

    private final Logger logger;

    private IdentMatcher(Logger logger) {
        this.logger = logger;
    }

    /**
     * @return the matcher of the console (one per console)
     */
    public static synchronized IdentMatcher getIdentMatcher(ISystemConsole sys) {
        // A null console is never cached: each call makes a new matcher with the class logger.
        IdentMatcher matcher = sys != null ? matchers.get(sys) : null;
        if (matcher == null) {
            // The logger comes from the root node's Logger interface; the class logger is used
            // when the root has none.
            Logger logger = sys != null ? sys.getVirtualFilesystem().getRoot().getInterface(Logger.class) : null;
            matcher = new IdentMatcher(logger != null ? logger : Logger.getLogger(IdentMatcher.class.getName()));
            if (sys != null) {
                matchers.put(sys, matcher);
            }
        }
        return matcher;
    }

    /**
     * Reads the mixed ident through the factory's ident channel and sets it as
     * the device number. A failure is logged.
     */
    public void identifyConnection(IIdentChannelFactory icf) {
        IIdentChannel channel = null;
        try {
            channel = icf.create();
            // A factory that gives no channel is skipped quietly: nothing is logged and no device
            // number is set.
            if (channel == null) {
                return;
            }
            // Waits at most the factory's latency in milliseconds and keeps only the low 4 bits,
            // so the device number is 0..15; a timeout falls to the warning below.
            int ident = channel.readMixedIdent().get(icf.getLatency(), TimeUnit.MILLISECONDS) & 0xF;
            BigInteger hash = icf.getDesignHash();
            logger.info(String.format("Ident of %s: %d (design hash %s)", icf, ident, hash != null ? hash.toString(16) : "none"));
            icf.setDeviceNumber(ident);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so callers still see it; the device number stays
            // unset.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to read the ident of " + icf + ": " + e, e);
        } finally {
            // The channel is closed on every path once created, including timeout and interrupt.
            if (channel != null) {
                channel.close();
            }
        }
    }
}
