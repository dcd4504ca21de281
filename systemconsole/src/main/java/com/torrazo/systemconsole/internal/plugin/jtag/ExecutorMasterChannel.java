/*
 * A memory channel limited to a fixed set of address claims. It checks each read or write and then
 * hands it to the owning ExecutorMasterChannelFactory, which queues the actual transfer. Every
 * access first checks that the channel is still open and that the range fits the claims and the
 * factory's alignment. Closing the channel removes its weak reference from the factory, which
 * closes the agent once no channel is left.
 */
package com.torrazo.systemconsole.internal.plugin.jtag;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.services.ChannelClosedException;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IMasterChannel;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.internal.core.phyhelper.BaseChannel;
import com.torrazo.systemconsole.internal.core.services.MasterChannelHelper;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.Future;

class ExecutorMasterChannel extends BaseChannel implements IMasterChannel {

	/**
	 * Weak reference to this channel, created once so that the same object is both added to and
	 * removed from the factory's channel list; the factory skips entries whose referent has been
	 * collected.
	 */
	private final WeakReference<ExecutorMasterChannel> ref = new WeakReference<ExecutorMasterChannel>(this);
	private final ExecutorMasterChannelFactory mcf;
	private final int alignment;
	/**
	 * When this channel is created, the factory checks these claims against the claims of every
	 * other live channel.
	 */
	private final IMasterChannelFactory.MasterClaim[] claims;

	ExecutorMasterChannel(ExecutorMasterChannelFactory mcf, IMasterChannelFactory.MasterClaim[] claims) {
		super(null);
		this.mcf = mcf;
		this.alignment = mcf.getAlignment();
		this.claims = claims;
	}

	WeakReference<ExecutorMasterChannel> getRef() {
		return ref;
	}

	IMasterChannelFactory.MasterClaim[] getClaims() {
		return claims;
	}

	protected void doClose(Exception exception) {
		mcf.closeChannel(ref);
	}

	@Override
	public Future<ByteBuffer> readMemory(IAddress address, int n) throws ChannelException {
		checkValidAccess(address, n, false);
		return mcf.readMemory(address, n);
	}

	@Override
	public Future<ByteBuffer> readMemory(IAddress address, IMemoryService.TransferSize size) throws ChannelException {
		checkValidAccess(address, size.getSizeInBytes(), false);
		return mcf.readMemory(address, size.getSizeInBytes());
	}

	@Override
	public Future<Void> writeMemory(IAddress address, ByteBuffer data) throws ChannelException {
		checkValidAccess(address, data.remaining(), true);
		return mcf.writeMemory(address, data);
	}

	@Override
	public Future<Void> writeMemory(IAddress address, ByteBuffer data, IMemoryService.TransferSize size)
			throws ChannelException {
		// For a sized write, the claim and alignment check uses the transfer size, and the buffer
		// must hold exactly that many bytes, so a 4-byte size with 8 bytes remaining is rejected.
		checkValidAccess(address, size.getSizeInBytes(), true);
		if (data.remaining() != size.getSizeInBytes())
			throw new IllegalArgumentException(String.format("Must provide %d bytes of data for a %s transaction",
					size.getSizeInBytes(), size.name()));
		return mcf.writeMemory(address, data);
	}

	/**
	 * Throws ChannelClosedException once the channel is closed; otherwise MasterChannelHelper
	 * checks the range against the claims and the alignment.
	 */
	private void checkValidAccess(IAddress address, int n, boolean write) throws ChannelException {
		if (!isOpen())
			throw new ChannelClosedException();
		MasterChannelHelper.checkValidAccess(address, n, write, claims, alignment);
	}
}
