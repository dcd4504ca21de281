/*
 * Shares one ExecutorMasterAgent among any number of master channels, opening the agent when the
 * first channel is created and closing it after the last one closes. State moves CLOSED, OPENING,
 * OPEN, CLOSING and back to CLOSED under the factory's monitor, and creators wait while a close is
 * in progress. Reads and writes larger than the agent's split size are cut into chunks. Each chunk
 * is queued on the shared JtagExecutor as a PendingMemoryAccess and tracked in a pending queue, so
 * that a close can cancel and wait for it. Split reads are reassembled into one buffer through a
 * MultiFuture.
 */
package com.torrazo.systemconsole.internal.plugin.jtag;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.services.ChannelClosedException;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IMasterChannel;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.internal.core.Address32;
import com.torrazo.systemconsole.internal.core.MultiFuture;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

public class ExecutorMasterChannelFactory implements IMasterChannelFactory {

	/**
	 * Default claim used when none are given: it starts at address 0 and spans 2^32 bytes, the
	 * whole 32-bit address space.
	 */
	private static final MasterClaim claimAll = new MasterClaim(new Address32(0), BigInteger.valueOf(1L << 32),
			MasterClaim.Mode.NORMAL);

	private final ExecutorMasterAgent agent;
	private final ByteOrder agentByteOrder;
	private final int agentAlignment;
	private final int agentSplitSize;
	/**
	 * Weak references to the open channels, guarded by this object's monitor; when the list
	 * becomes empty, the agent is closed.
	 */
	private final List<WeakReference<ExecutorMasterChannel>> channels = new LinkedList<WeakReference<ExecutorMasterChannel>>();

	static enum State {
		CLOSED, OPENING, OPEN, CLOSING
	};

	private volatile State state = State.CLOSED;

	@SuppressWarnings("rawtypes")
	private final BlockingQueue<PendingMemoryAccess<?>> pending = new LinkedBlockingQueue<PendingMemoryAccess<?>>();

	public ExecutorMasterChannelFactory(ExecutorMasterAgent agent) {
		this.agent = agent;
		this.agentByteOrder = agent.getEndianFlavour().order();
		this.agentAlignment = calcAlignment(agent.getTransferSizes());
		this.agentSplitSize = agent.getSplitSize();
	}

	/**
	 * Alignment is the smallest supported transfer size, so sizes of 2 and 4 bytes give 2; a null
	 * or empty set is rejected.
	 */
	private int calcAlignment(Set<IMemoryService.TransferSize> transferSizes) {
		if (transferSizes == null || transferSizes.isEmpty())
			throw new IllegalArgumentException();

		int align = Integer.MAX_VALUE;
		for (IMemoryService.TransferSize size : transferSizes)
			align = Math.min(align, size.getSizeInBytes());
		return align;
	}

	public ExecutorMasterAgent getAgentForTest() {
		return agent;
	}

	public IAddress createAddress(long addr) {
		return new Address32(addr);
	}

	public EndianFlavour getEndianFlavour() {
		return agent.getEndianFlavour();
	}

	int getAlignment() {
		return agentAlignment;
	}

	@Override
	public Set<IMemoryService.TransferSize> getSupportedTransferSizes() {
		return agent.getTransferSizes();
	}

	public Class<IMasterChannel> getFlavour() {
		return IMasterChannel.class;
	}

	@Override
	public IMasterChannel create(List<MasterClaim> claims) throws Exception {
		// A null or empty claim list means the whole address space.
		if (claims == null || claims.size() == 0)
			claims = Collections.singletonList(claimAll);

		// who makes the channel in the event there's an error...? Is it us or
		// the client?

		ExecutorMasterChannel chan = new ExecutorMasterChannel(this,
				claims.toArray(new IMasterChannelFactory.MasterClaim[claims.size()]));

		synchronized (this) {
			// a closing agent is closed before it is opened again for this channel
			while (state == State.CLOSING)
				wait();

			// check compatibility of asked for and currently open
			for (WeakReference<ExecutorMasterChannel> ref : channels) {
				// Every requested claim is checked against every claim of every live channel; one
				// incompatible pair rejects the new channel before it is registered.
				ExecutorMasterChannel other = ref.get();
				if (other == null)
					continue;
				for (MasterClaim claim : claims)
					for (MasterClaim otherClaim : other.getClaims())
						if (!claim.isCompatible(otherClaim))
							throw new ChannelException("Another channel is open...");
			}

			// The channel is registered before the agent opens; if opening fails, it is removed
			// again and the state goes back to CLOSED so a later create can retry.
			channels.add(chan.getRef());

			// Only the first channel on a closed agent opens it; later channels reuse the open
			// agent.
			if (state == State.CLOSED)
				try {
					state = State.OPENING;
					agent.openAgent(false);
					state = State.OPEN;
				} catch (Exception e) {
					state = State.CLOSED;
					channels.remove(chan.getRef());
					throw e;
				}
		}
		return chan;
	}

	void closeChannel(WeakReference<ExecutorMasterChannel> ref) {
		boolean needClose;
		synchronized (this) {
			channels.remove(ref);
			// Only the last channel of an OPEN agent starts the close; while the state is CLOSING,
			// create waits until the teardown finishes.
			needClose = channels.isEmpty() && state == State.OPEN;
			if (needClose)
				state = State.CLOSING;
		}
		if (needClose)
			try {
				/*
				 * Cancel any accesses still in the queue and wait for them to
				 * actually get done...
				 */
				PendingMemoryAccess<?> p;
				while ((p = pending.poll()) != null) {
					// Each polled access is cancelled without interrupting it, and get() is then
					// called on it with any exception ignored, all before the executor releases
					// the agent and the agent is closed.
					p.cancel(false);
					try {
						p.get();
					} catch (Exception e) {
					}
				}

				JtagExecutor.getExecutor().release(agent);
				agent.close();
			} finally {
				synchronized (this) {
					// The finally block sets CLOSED and wakes waiting creators even if release or
					// close throws.
					state = State.CLOSED;
					notifyAll();
				}
			}
	}

	Future<ByteBuffer> readMemory(IAddress address, final int n) throws ChannelException {
		if (state != State.OPEN)
			throw new ChannelClosedException();
		// A request no larger than the split size goes through as a single access.
		if (n <= agentSplitSize) {
			return doReadMemory(address, n);
		}

		// The chunk count rounds up: a split size of 1024 and n of 2500 give 3 reads, of 1024,
		// 1024 and 452 bytes, at address, address+1024 and address+2048.
		int split = (n + agentSplitSize - 1) / agentSplitSize;
		ArrayList<Future<ByteBuffer>> futures = new ArrayList<Future<ByteBuffer>>(split);
		int remain = n;
		for (int i = 0; i < split; i++) {
			int size = Math.min(agentSplitSize, remain);
			futures.add(doReadMemory(address, size));
			address = new Address32(address.getLowerValue() + size);
			remain -= size;
		}
		// merge the split reads back into a single buffer
		return new MultiFuture<ByteBuffer, ByteBuffer>(futures) {
			@Override
			protected ByteBuffer mergeResults(List<ByteBuffer> results) throws Exception {
				// Results are put in the order of the futures list, which matches address order,
				// and the merged buffer takes the agent's byte order.
				ByteBuffer merged = ByteBuffer.allocate(n);
				for (ByteBuffer result : results)
					merged.put(result);
				merged.flip();
				merged.order(agentByteOrder);
				return merged;
			}
		};
	}

	Future<ByteBuffer> doReadMemory(IAddress address, final int n) {
		JtagExecutor exec = JtagExecutor.getExecutor();
		PendingMemoryAccess<ByteBuffer> access = new PendingMemoryAccess<ByteBuffer>(exec, agent, address, null, n) {
			private ByteBuffer bounce;

			@Override
			protected Future<ByteBuffer> submit() throws Exception {
				// The bounce buffer comes from the executor only when the access is submitted, and
				// its limit is set to n before the agent reads into it.
				bounce = exec.allocateBuffer(n);
				bounce.limit(n);
				return agent.submitRead(address, n, bounce);
			}

			@Override
			protected ByteBuffer getResult(ByteBuffer buffer) {
				// The bounce data is copied into a new heap buffer because done() returns the
				// bounce buffer to the executor.
				bounce.flip();
				// copy out of the bounce buffer before it is freed
				ByteBuffer r = ByteBuffer.allocate(bounce.remaining());
				r.put(bounce);
				r.flip();
				r.order(agentByteOrder);
				return r;
			}

			protected void done() {
				exec.freeBuffer(bounce);
				bounce = null;
				pending.remove(this);
			}
		};
		// The access joins the pending queue before the executor gets it, so closeChannel can find
		// it.
		pending.add(access);
		exec.queuePendingAccess(access);
		return access;
	}

	Future<Void> writeMemory(IAddress address, ByteBuffer data) throws ChannelException {
		if (state != State.OPEN)
			throw new ChannelClosedException();
		int remain = data.remaining();
		if (remain <= agentSplitSize) {
			return doWriteMemory(address, data);
		}

		// Chunks use the same rounding as reads; each chunk is marked by narrowing data's limit to
		// its position plus the chunk size before it goes to doWriteMemory.
		int split = (remain + agentSplitSize - 1) / agentSplitSize;
		ArrayList<Future<Void>> futures = new ArrayList<Future<Void>>(split);
		for (int i = 0; i < split; i++) {
			int size = Math.min(agentSplitSize, remain);
			data.limit(data.position() + size);
			futures.add(doWriteMemory(address, data));
			address = new Address32(address.getLowerValue() + size);
			remain -= size;
		}
		// Every chunk's future yields Void, so the merged result is simply null.
		return new MultiFuture<Void, Void>(futures) {
			@Override
			protected Void mergeResults(List<Void> results) throws Exception {
				return null;
			}
		};
	}

	Future<Void> doWriteMemory(IAddress address, ByteBuffer data) {
		JtagExecutor exec = JtagExecutor.getExecutor();
		final int n = data.remaining();
		// The agent may copy the source into a different buffer, and that prepared buffer is the
		// data the access carries.
		ByteBuffer write = agent.prepareWriteBuffer(exec, data, n);
		PendingMemoryAccess<Void> access = new PendingMemoryAccess<Void>(exec, agent, address, write, n) {
			@Override
			protected Future<ByteBuffer> submit() throws Exception {
				Future<ByteBuffer> f = agent.submitWrite(address, n, data);
				exec.freeBuffer(data);
				data = null;
				return f;
			}

			@Override
			protected Void getResult(ByteBuffer buffer) {
				return null;
			}

			protected void done() {
				pending.remove(this);
			}
		};
		pending.add(access);
		exec.queuePendingAccess(access);
		return access;
	}

	/**
	 * Base for queued accesses; it holds the agent, a 32-bit address cut from the lower value of
	 * the IAddress, the data buffer and the byte count.
	 */
	static abstract class PendingMemoryAccess<T> extends JtagExecutor.PendingAccess<T> {
		protected ExecutorMasterAgent agent;
		protected final int address;
		protected ByteBuffer data;
		protected final int n;

		PendingMemoryAccess(JtagExecutor exec, ExecutorMasterAgent agent, IAddress address, ByteBuffer data, int n) {
			super(exec, agent);
			this.agent = agent;
			this.address = (int) address.getLowerValue();
			this.data = data;
			this.n = n;
		}
	}
}
