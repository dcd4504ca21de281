/*
 * Lets several services share one Nios2Debug connection by counting opens. Only the open that
 * takes the count from zero to one creates the handle. It reads the SLD instance from the node's
 * debug marker, opens and sets up the connection, and enables debug monitoring. Each close lowers
 * the count, and only the close that reaches zero releases the handle. Native calls are made while
 * holding JNILock, and getClient returns null whenever the handle is released.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.oci;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.internal.plugin.jtag.JNILock;
import com.torrazo.systemconsole.jtag.IJtagDevice;

import java.util.concurrent.atomic.AtomicInteger;

/** lazy open wrapper */
class OciClient {
    /**
     * Number of outstanding opens; a handle is held only while this is above zero.
     */
    private final AtomicInteger opens = new AtomicInteger();
    private final ISystemNode node;
    /**
     * Null while closed; callers that use getClient must cope with that.
     */
    private Nios2Debug oci;
	private final boolean internalNios2;


    OciClient(ISystemNode node, boolean internalNios2) {
        this.node = node;
		this.internalNios2 = internalNios2;
    }

    /**
     * protected, delegate calls to service classes
     */
    protected void close() {
        // The compare-and-set loop keeps the count from going negative: an extra close at zero is
        // ignored. For example, a count of 2 becomes 1 and returns, while a count of 1 becomes 0
        // and falls through to release the handle.
        while (true) {
            int o = opens.get();
            if (o == 0)
                // already closed
                return;
            if (opens.compareAndSet(o, o - 1)) {
                if (o > 1)
                    return;
                break;
            }
        }
        synchronized (JNILock.getInstance()) {
            oci.close();
            oci = null;
        }
    }

    /**
     * protected, delegate calls to service classes
     */
    protected void open() throws Exception {
        // Callers that find the count already above zero only add their reference and return.
        if (opens.getAndIncrement() != 0)
            return;
        try {
            IJtagDevice device = node.getInterface(IJtagDevice.class);
            IDebugMarker marker = node.getInterface(IDebugMarker.class);
            // The SLD instance is stored in the marker as a String; a parse failure is handled by
            // the catch below like any other open failure.
            int instance = Integer.parseInt((String) marker.getDebugInformation().get(IDebugMarker.InfoKey.SLD_INSTANCE));
            
            synchronized (JNILock.getInstance()) {
                // Passes the device's cable name and its TAP position plus one, together with the
                // instance number and the internal flag.
                oci = Nios2Debug.open(device.getCableName(), device.getTapPosition() + 1, instance,internalNios2);
                oci.setup();
                // and turn on debug monitoring
                oci.setMonitorDebug(true);
            }
        } catch (Exception e) {
            // not open: the next open tries again
            synchronized (JNILock.getInstance()) {
                if (oci != null)
                    oci.close();
                oci = null;
            }
            // Undoes this call's increment, returning the count to zero, so a later open retries
            // the whole setup.
            opens.decrementAndGet();
            throw e;
        }
    }

    public final Nios2Debug getClient() {
        return oci;
    }
}
