package com.torrazo.systemconsole.internal.plugin.jtag;

import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IJtagChannel;

public abstract class JtagAgent {

	/**
	 * Get the JTAG channel in use by this agent.
	 * 
	 * @return the channel, or <tt>null</tt> if closed.
	 */
	abstract protected IJtagChannel getChannel();

	/**
	 * Called when the agent has failed.
	 */
	abstract protected void failed(Exception exception);

	protected void lock(int timeout) throws ChannelException, InterruptedException {
		// There is no null check here, unlike unlock, so locking a closed agent throws.
		getChannel().lock(timeout);
	}

	protected void unlock() throws ChannelException {
		IJtagChannel chan = getChannel();
		// Unlocking a closed agent does nothing.
		if (chan != null)
			chan.unlock();
	}
}
