package com.torrazo.systemconsole.internal.plugin.jtag;

import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.internal.core.SimpleFuture;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Runs every queued JTAG access on one driver thread. The thread starts on demand and stops after
 * 10 s without work. Accesses for one agent are submitted and completed in queue order.
 */
public class JtagExecutor {

	/**
	 * Shared by all callers. newExecutorForTest replaces it, but each PendingAccess keeps the
	 * executor it was built with.
	 */
	static JtagExecutor singletonExec = new JtagExecutor();

	public static void newExecutorForTest() {
		singletonExec = new JtagExecutor();
	}

	public static JtagExecutor getExecutor() {
		return singletonExec;
	}

	private final Object wakeThread = new Object();

	private Thread thread;

	private Exception threadFailed = null;

	private Map<JtagAgent, List<PendingAccess<?>>> pending = new HashMap<JtagAgent, List<PendingAccess<?>>>();

	private boolean needPush;

	private Map<ByteBuffer, Void> freeBuffers = new IdentityHashMap<ByteBuffer, Void>();

	public void queuePendingAccess(PendingAccess<?> access) {
		JtagAgent agent = access.agent;
		synchronized (wakeThread) {
			// Once the driver thread has died on a runtime exception, every later access fails at
			// once with that exception.
			if (threadFailed != null) {
				access.fail(threadFailed);
				return;
			}
			List<PendingAccess<?>> pmas = pending.get(agent);
			if (pmas == null) {
				pmas = new LinkedList<PendingAccess<?>>();
				pending.put(agent, pmas);
			}
			pmas.add(access);
			if (thread == null) {
				thread = new Thread("JTAG driver thread") {
					@Override
					public void run() {
						runThread();
					}
				};
				thread.start();
			}
			wakeThread.notify();
		}
	}

	/**
	 * Waits until the driver thread no longer holds the agent locked (it keeps
	 * the last agent locked for a while), so that its owner may close it.
	 */
	public void release(JtagAgent agent) {
		synchronized (wakeThread) {
			// On the driver thread, waiting on its own queue could never finish, so the unlock is
			// skipped.
			if (Thread.currentThread() == thread)
				return;
		}
		// This access needs no lock, so the driver unlocks the agent if it holds it. Its submit is
		// already done, so get() returns as soon as the driver reaches it.
		PendingAccess<Void> unlock = new PendingAccess<Void>(this, agent) {
			@Override
			protected boolean isNeedLock() {
				return false;
			}

			@Override
			protected Future<ByteBuffer> submit() {
				return new SimpleFuture<ByteBuffer>(null);
			}

			@Override
			protected Void getResult(ByteBuffer buffer) {
				return null;
			}
		};
		queuePendingAccess(unlock);
		try {
			unlock.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			// the unlock failed: the agent holds no lock any more
		}
	}

	public ByteBuffer allocateBuffer(int bytes) {
		ByteBuffer buffer = null;
		synchronized (freeBuffers) {
			// Takes the first fit in identity-hash order, not the smallest fit, so the buffer may
			// be much larger than asked.
			for (ByteBuffer b : freeBuffers.keySet()) {
				if (b.capacity() >= bytes) {
					buffer = b;
					freeBuffers.remove(b);
					break;
				}
			}
		}
		if (buffer == null) {
			// Round up past the nearest power of 2 (at least 256), then
			// add one to get the direct buffer size.
			int size = (bytes & ~0x1) * 2;
			// E.g. 300 bytes gives 600, then 512, then 513; 1 byte gives 257.
			size = Integer.highestOneBit(size);
			if (size < 256)
				size = 256;
			size++;
			buffer = ByteBuffer.allocateDirect(size);
		}
		buffer.clear();
		return buffer;
	}

    public void freeBuffer(ByteBuffer buffer) {
        if (buffer == null) {
            return;
        }
        synchronized (freeBuffers) {
            // Keep the pool bounded: drop a buffer once it grows too large.
            if (freeBuffers.size() > 32) {
                freeBuffers.remove(freeBuffers.keySet().iterator().next());
            }
            freeBuffers.put(buffer, null);
        }
    }

	/**
	 * Cause all JTAG commands in the queue to be pushed down to the server for
	 * processing immediately.
	 */
	private void pushAll() {
		synchronized (wakeThread) {
			if (thread == null)
				throw new IllegalStateException("JTAG Driver thread dead");
			needPush = true;
			wakeThread.notify();
		}
	}

	void runThread() {
		while (true) {
			try {
				// Returns when nothing is queued or in flight. A runtime exception ends the thread
				// for good and is kept in threadFailed.
				threadBody();
			} catch (RuntimeException e) {
				e.fillInStackTrace();
				synchronized (wakeThread) {
					thread = null;
					if (threadFailed == null)
						threadFailed = e;
					return;
				}
			}
			synchronized (wakeThread) {
				if (!pending.isEmpty())
					continue;
				try {
					// Lingers up to 10 s for new work. After that the thread exits, and the next
					// queued access starts a new one.
					wakeThread.wait(10 * 1000);
				} catch (InterruptedException e) {
					thread = null;
					return;
				}
				if (!pending.isEmpty())
					continue;
				thread = null;
				break;
			}
		}
	}

	// For tests

	boolean isThreadRunningForTest() {
		synchronized (wakeThread) {
			return thread != null;
		}
	}

	/**
	 * Core functionality of the JTAG driver. Takes actions from the pending
	 * list and adds them to the sent list, in batches. Order of operations from
	 * a given source is preserved.
	 */
	public void threadBody() {
		int idles = 0;
		JtagAgent lockedAgent = null;
		List<PendingAccess<?>> workToDo = new LinkedList<PendingAccess<?>>();
		List<PendingAccess<?>> sent = new LinkedList<PendingAccess<?>>();
		while (true) {
			workToDo.clear();
			boolean push;
			synchronized (wakeThread) {
				// The locked agent's queue is taken first, so its work runs before the lock
				// changes hands. On the first pass lockedAgent is null and nothing matches.
				List<PendingAccess<?>> aPmas = pending.get(lockedAgent);
				if (aPmas != null) {
					workToDo.addAll(aPmas);
					aPmas.clear();
				}
				for (List<PendingAccess<?>> pmas : pending.values()) {
					workToDo.addAll(pmas);
					pmas.clear();
				}
				if (workToDo.isEmpty() && sent.isEmpty()) {
					pending.clear();
					break;
				}
				push = needPush;
				needPush = false;
				// Counts passes with no submission or completion; it is reset whenever progress is
				// made.
				idles++;
			}
			try {
				while (!workToDo.isEmpty()) {
					PendingAccess<?> access = workToDo.remove(0);
					if (access.isDone()) {
						// It may have been cancelled.
						continue;
					}
					JtagAgent accessAgent = access.agent;
					try {
						if (access.isNeedLock()) {
							if (lockedAgent != accessAgent) {
								unlockAgent(lockedAgent);
								// Cleared before locking, so a failed lock leaves no agent to
								// unlock.
								lockedAgent = null;
								accessAgent.lock(20 * 1000);
								lockedAgent = accessAgent;
							}
						} else if (lockedAgent == accessAgent) {
							unlockAgent(lockedAgent);
							lockedAgent = null;
						}
						access.future = access.submit();
						sent.add(access);
					} catch (Exception e) {
						access.fail(e);
						failAgent(workToDo, e, accessAgent);
						failAgent(sent, e, accessAgent);
						accessAgent.failed(e);
					}
					idles = 0;
				}
				if (lockedAgent != null) {
					// The lock is kept across batches and dropped only on a push or after two
					// passes without progress.
					if (push || idles >= 2) {
						unlockAgent(lockedAgent);
						lockedAgent = null;
					}
				}
				while (!sent.isEmpty()) {
					PendingAccess<?> access = sent.iterator().next();
					if (access.future.isDone()) {
						sent.remove(access);
						access.complete();
						idles = 0;
					} else {
						// Completion stops at the first unfinished future, so results arrive in
						// submission order even if later futures finish first.
						break;
					}
				}
				if (idles > 0) {
					synchronized (wakeThread) {
						wakeThread.wait(5);
					}
				}
			} catch (Exception e) {
				e.fillInStackTrace();
				failAll(workToDo, e);
				failAll(sent, e);
			}
		}
		if (lockedAgent != null) {
			try {
				unlockAgent(lockedAgent);
			} catch (Exception e) {
				// Nothing
			}
		}
	}

	private void unlockAgent(JtagAgent lockedAgent) throws ChannelException {
		if (lockedAgent != null)
			lockedAgent.unlock();
	}

	private void failAll(List<PendingAccess<?>> accesses, Exception e) {
		for (PendingAccess<?> access : accesses) {
			access.fail(e);
		}
	}

	private void failAgent(List<PendingAccess<?>> accesses, Exception e, JtagAgent agent) {
		for (PendingAccess<?> access : accesses) {
			if (access.agent == agent)
				access.fail(e);
		}
	}

	/**
	 * Store a JTAG submission which may require a lock.
	 * 
	 * @param <T> the type of result
	 */
	public static abstract class PendingAccess<T> extends SimpleFuture<T> implements Future<T> {

		protected final JtagExecutor exec;

		private final JtagAgent agent;

		private Future<ByteBuffer> future;

		protected PendingAccess(JtagExecutor exec, JtagAgent agent) {
			this.exec = exec;
			this.agent = agent;
		}

		public JtagExecutor getExecutor() {
			return exec;
		}

		public JtagAgent getAgent() {
			return agent;
		}

		/**
		 * Returning false makes the driver unlock this agent first if it holds it.
		 */
		protected boolean isNeedLock() {
			return true;
		}

		protected abstract Future<ByteBuffer> submit() throws Exception;

		public void fail(Exception e) {
			if (e == null)
				throw new NullPointerException();
			setException(e);
		}

		private void complete() {
			try {
				ByteBuffer buffer = future.get();
				T r = getResult(buffer);
				set(r);
			} catch (ExecutionException ee) {
				Throwable cause = ee.getCause();
				// Unwraps the cause when it is an Exception. Any failure is also reported to the
				// agent.
				Exception e = cause instanceof Exception ? (Exception) cause : ee;
				setException(e);
				agent.failed(e);
			} catch (RuntimeException e) {
				setException(e);
				agent.failed(e);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		/**
		 * E.g. extract the correct number of bytes.
		 * 
		 * @param buffer buffer
		 * @return the desired result
		 * @throws ExecutionException if anything goes wrong
		 * @throws InterruptedException if we are interrupted
		 */
		protected abstract T getResult(ByteBuffer buffer) throws ExecutionException, InterruptedException;

		/**
		 * Try to ask the executor to push this request immediately.
		 */
		protected void push() {
			exec.pushAll();
		}
	}

}
