/*
 * Exposes the legacy IJTAGDebug calls on top of one shared debug channel, built by a
 * JtagDebugChannelFactory that is also published on the node. openService opens the channel
 * lazily. The channel is closed only when both the legacy open count and the channel open count
 * are no longer positive, and both counters change only inside synchronized methods. Apart from
 * isClockRunning, the query methods catch failures, log them to the node's logger and return 0 or
 * null instead of throwing.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.phy;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.core.services.IJTAGDebug;
import com.torrazo.systemconsole.core.services.IJtagDebugChannel;
import com.torrazo.systemconsole.core.services.IJtagDebugChannelFactory;
import com.torrazo.systemconsole.internal.core.ChannelService;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.logging.Logger;

/**
 * Access to JTAG debug capabilities through a JTAG debug channel.
 */
public class JtagDebugService2 extends ChannelService implements IJTAGDebug {

	private IJtagDebugChannelFactory factory;
	private IJtagDebugChannel channel;
	private ISystemNode node;
	/**
	 * Number of openService calls not yet matched by closeService.
	 */
	private int legacyOpens;
	/**
	 * Decremented by closeChannel; together with legacyOpens it decides when the channel is
	 * closed.
	 */
	private int channelOpens;

	public JtagDebugService2(ISystemNode node) {
		super(node);
		this.node = node;
		this.factory = new JtagDebugChannelFactory(node);

		// Publish the channel factory on the node.
		this.node.putInterface(IJtagDebugChannelFactory.class, factory);
	}

	/* (non-Javadoc)
	 * @see com.torrazo.systemconsole.core.services.IJTAGDebug#isClockRunning()
	 */
	public boolean isClockRunning() throws Exception {
		// Unlike the other queries, this one lets exceptions propagate. The channel field is null
		// until the service has been opened.
		return channel.isClockRunning();
	}

	/* (non-Javadoc)
	 * @see com.torrazo.systemconsole.core.services.IJTAGDebug#sampleClock()
	 */
	public int sampleClock() {
		int clockSampled = 0;
		try {
			// On failure the error is logged and 0 is returned, so a 0 result does not distinguish
			// a low sample from an error.
			clockSampled = (channel.sampleClock() ? 1 : 0);
		} catch (Exception e) {
			Logger l = node.getInterface(Logger.class);
			l.severe(e.getMessage());
		}
		return clockSampled;
	}

	/* (non-Javadoc)
	 * @see com.torrazo.systemconsole.core.services.IJTAGDebug#sampleReset()
	 */
	public int sampleReset() {
		int resetSampled = 0;
		try {
			resetSampled = (channel.sampleReset() ? 1 : 0);
		} catch (Exception e) {
			Logger l = node.getInterface(Logger.class);
			l.severe(e.getMessage());
		}
		return resetSampled;
	}

	/* (non-Javadoc)
	 * @see com.torrazo.systemconsole.core.services.IJTAGDebug#loop(java.nio.ByteBuffer)
	 */
	public ByteBuffer loop(ByteBuffer loopPattern) {
		ByteBuffer read = null;
		try {
			// Returns null when the loop call fails.
			read = channel.loop(loopPattern);
		} catch (Exception e) {
			Logger l = node.getInterface(Logger.class);
			l.severe(e.getMessage());
		}
		return read;
	}

	/* (non-Javadoc)
	 * @see com.torrazo.systemconsole.core.services.IJTAGDebug#resetSystem()
	 */
	public void resetSystem() {
		try {
			channel.resetSystem();
		} catch (Exception e) {
			Logger l = node.getInterface(Logger.class);
			l.severe(e.getMessage());
		}
	}

	@Override
	protected synchronized void openService() throws Exception {
		legacyOpens++;
		openIfNecessary();
	}

	private void openIfNecessary()
		throws Exception {
		if (channel != null)
			return;
		if ((legacyOpens == 0) && (channelOpens == 0))
			return;
		// Only the first open creates the channel; later opens find channel set and return early.
		// The single claim is built with true.
		channel = factory.create(Collections.singletonList(new IJtagDebugChannelFactory.JtagDebugClaim(true)));
	}

	@Override
	protected synchronized void closeService() {
		legacyOpens--;
		closeIfUnused();
	}

	synchronized void closeChannel() {
		channelOpens--;
		closeIfUnused();
	}

	/**
	 * Closes and clears the channel only when neither count is positive, so a later open creates a
	 * fresh one.
	 */
	private void closeIfUnused() {
		if (legacyOpens > 0 || channelOpens > 0)
			return;
		if (channel != null) {
			channel.close();
			channel = null;
		}
	}

	public Class<? extends IChannelService> getFlavor() {
		return IJTAGDebug.class;
	}

}
