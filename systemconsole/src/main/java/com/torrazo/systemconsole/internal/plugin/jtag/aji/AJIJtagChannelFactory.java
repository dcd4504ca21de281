/*
 * Opens JTAG channels on one device for one fixed encoded node ID. It forwards the caller's claims
 * to AJIDevice.openNode together with a timeout kept per thread.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.aji;

import com.torrazo.systemconsole.core.services.IJtagChannel;
import com.torrazo.systemconsole.core.services.IJtagChannelFactory;

import java.util.List;

class AJIJtagChannelFactory implements IJtagChannelFactory
{
    private final AJIDevice device;
    private final int encodedNodeId;
    /**
     * Each thread starts at 10000 ms. setCreateTimeout changes the value only for the calling
     * thread.
     */
    private ThreadLocal<Integer> timeout = new ThreadLocal<Integer> ()
    {
        @Override
        protected Integer initialValue ()
        {
            return 10000;
        }
    };

    AJIJtagChannelFactory (AJIDevice device, int encodedNodeId)
    {
        this.device = device;
        this.encodedNodeId = encodedNodeId;
    }

    @Override
    public IJtagChannel create (List<JtagClaim> claims) throws Exception
    {
        return device.openNode (encodedNodeId, claims, timeout.get ());
    }

    public void setCreateTimeout (int timeout)
    {
        // Values below 1000 are raised to 1000, so 200 becomes 1000 ms.
        timeout = Math.max (1000, timeout);
        this.timeout.set (timeout);
    }

    public Class<IJtagChannel> getFlavour ()
    {
        return IJtagChannel.class;
    }
}
