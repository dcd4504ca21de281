/*
 * Implements an SLD service by forwarding instruction-register and data-register accesses to a
 * JTAG channel that it creates from the node's channel factory. openService creates the channel
 * once, and closeService closes it and clears the lock depth. lock and unlock keep a reentrant
 * counter, so the channel lock is taken only on the first lock and released only on the matching
 * last unlock. accessIR and accessDR wrap each transfer in that pair, so they work whether or not
 * the caller already holds the lock. Every method that touches the channel or counter is
 * synchronized on the service instance.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.aji;

import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.services.ChannelClosedException;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.core.services.IJtagChannel;
import com.torrazo.systemconsole.core.services.IJtagChannelFactory;
import com.torrazo.systemconsole.core.services.ISLDService;
import com.torrazo.systemconsole.internal.core.ChannelService;
import com.torrazo.systemconsole.internal.plugin.jtag.NodeInfo;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

/**
 * ISLDService way. All work is redirected to the node's JTAG channel.
 * 
 */
public class AJISldService extends ChannelService implements ISLDService {
	static private final int DEFAULT_LOCK_TIMEOUT = 5000; // ms
	/**
	 * Claim list handed to the factory when the channel is created; it holds a single claim built
	 * from -1 and true.
	 */
	private static final List<IJtagChannelFactory.JtagClaim> WEAK_CLAIM_ALL =
			Collections.singletonList(new IJtagChannelFactory.JtagClaim(-1, true));

	private final NodeInfo node;
	private IJtagChannel ajiChannel;
	/**
	 * Reentrant lock depth; zero means this service does not hold the channel lock.
	 */
	private int locked;

	AJISldService(NodeInfo node) {
		super(node);
		this.node = node;
	}

	@Override
	protected synchronized void openService() throws Exception {
		// Repeated opens keep the existing channel instead of creating a second one.
		if (ajiChannel == null) {
			IJtagChannelFactory factory = node.getInterface(IJtagChannelFactory.class, IInterfaceContext.Route.THIS);
			ajiChannel = factory.create(WEAK_CLAIM_ALL);
		}
	}

	@Override
	protected synchronized void closeService() {
		try {
			if (ajiChannel != null)
				ajiChannel.close();
		} finally {
			// Reset runs even if close throws, so a later lock sees a null channel and throws
			// ChannelClosedException.
			ajiChannel = null;
			locked = 0;
		}
	}

	@Override
	public synchronized int accessIR(int instr, int delayus) throws Exception {
		try {
			lock(DEFAULT_LOCK_TIMEOUT);
			// The delayus argument is ignored on this path; only the instruction is sent.
			return ajiChannel.accessOverlay(instr, true); // delay not supported yet
		} finally {
			unlock();
		}
	}

	@Override
	public synchronized byte[] accessDR(int nbits, byte[] mosi, int delayus) throws Exception {
		try {
			lock(DEFAULT_LOCK_TIMEOUT);

			// Rounds bits up to whole bytes, e.g. nbits 10 gives 2; mosi must hold at least that
			// many bytes or put throws.
			int bytecount = (nbits + 7) / 8;
			ByteBuffer ibuf = ByteBuffer.allocateDirect(bytecount);
			ByteBuffer obuf = ByteBuffer.allocateDirect(bytecount);

			ibuf.put(mosi, 0, bytecount);
			ibuf.rewind();
			ibuf.limit(bytecount);
			ajiChannel.accessDr(nbits, ibuf, obuf);
			if (delayus > 0)
				ajiChannel.delay(delayus);

			// Reads the result from the start of obuf regardless of where the channel left its
			// position.
			obuf.rewind();
			byte[] miso = new byte[bytecount];
			obuf.get(miso, 0, bytecount);
			return miso;
		} finally {
			unlock();
		}
	}

	@Override
	public synchronized void lock(int timeout) throws Exception {
		if (ajiChannel == null)
			throw new ChannelClosedException();
		if (locked == 0)
			ajiChannel.lock(timeout);
		++locked;
	}

	@Override
	public synchronized void unlock() throws Exception {
		// An unlock without a matching lock is ignored, and the channel unlock is skipped once the
		// channel is closed.
		if (locked > 0) {
			--locked;
			if (locked == 0 && ajiChannel != null)
				ajiChannel.unlock();
		}
	}

	@Override
	public Class<? extends IChannelService> getFlavor() {
		return ISLDService.class;
	}
}
