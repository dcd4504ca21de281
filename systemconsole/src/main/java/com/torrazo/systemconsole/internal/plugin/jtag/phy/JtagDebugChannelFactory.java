package com.torrazo.systemconsole.internal.plugin.jtag.phy;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IJtagDebugChannel;
import com.torrazo.systemconsole.core.services.IJtagDebugChannelFactory;

import java.util.List;

/**
 * Channel factory to create a channel providing access to the JTAG debug
 * capabilities of a node.
 */
public class JtagDebugChannelFactory implements IJtagDebugChannelFactory {

	private ISystemNode node;

	public JtagDebugChannelFactory(ISystemNode node) {
		this.node = node;
	}

	/*
	 * Reset is allowed if any of the claims allows it.
	 */
	public final synchronized IJtagDebugChannel create(List<JtagDebugClaim> claims)
		throws Exception {
		boolean allowReset = false;
		for (JtagDebugClaim claim : claims) {
			if (claim.isAllowReset())
				allowReset = true;
		}
		return new JtagDebugChannel(node, allowReset);
	}

	/* (non-Javadoc)
	 * @see com.torrazo.systemconsole.core.services.IJtagDebugChannelFactory#getFlavour()
	 */
	public Class<IJtagDebugChannel> getFlavour() {
		return IJtagDebugChannel.class;
	}
	
}
