/*
 * Drives a debug packet link over a JTAG PHY node and publishes its services on the PHY node.
 * `create` builds the driver, registers a clock/reset badge and triggers a rescan. The rescan
 * reads the INFO and DEBUG DRs through the runner thread, then updates the badge and the published
 * service set in `doUpdateResults`. `openDriver` resets the PHY, reads the FIFO sizes and starts a
 * single `PhyRunner` thread. That thread owns all data-DR scans: it runs queued management
 * actions, packs encoded outgoing packets into scans and decodes the responses. `closeDriver`
 * stops the thread and resets the PHY again.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.phy;

import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IByteStreamChannelFactory;
import com.torrazo.systemconsole.core.services.IByteStreamService;
import com.torrazo.systemconsole.core.services.IDebugChannelFactory;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.core.services.IJTAGDebug;
import com.torrazo.systemconsole.core.services.IJtagChannelFactory;
import com.torrazo.systemconsole.core.services.IPacketChannel;
import com.torrazo.systemconsole.core.services.IPacketChannelFactory;
import com.torrazo.systemconsole.core.services.IRescanRequest;
import com.torrazo.systemconsole.internal.core.DebugMarker;
import com.torrazo.systemconsole.internal.core.SimpleFuture;
import com.torrazo.systemconsole.internal.core.SystemExecutor;
import com.torrazo.systemconsole.internal.core.SystemNodeBadger;
import com.torrazo.systemconsole.internal.core.phyhelper.IPacketDriver;
import com.torrazo.systemconsole.internal.core.phyhelper.ISendPacket;
import com.torrazo.systemconsole.internal.core.phyhelper.PacketStreamEncoder;
import com.torrazo.systemconsole.internal.core.phyhelper.PhyPacketHelper;
import com.torrazo.systemconsole.internal.core.services.DebugChannelFactory;
import com.torrazo.systemconsole.internal.core.services.DebugConnectionDiscovery;
import com.torrazo.systemconsole.internal.core.services.RescanSource;
import com.torrazo.systemconsole.internal.utilities.ClockBadgeFactory;
import com.torrazo.systemconsole.internal.utilities.DiscoveryScanner;
import com.torrazo.systemconsole.internal.utilities.LegacyByteStreamService;
import com.torrazo.systemconsole.internal.utilities.ServiceLinkHolder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/*
* Debug PHY implementation over JTAG Phy.
*/
public class JtagPhy2 implements IPacketDriver, RescanSource.IRescanListener {
	
	// the NODE ID and MFG ID that identifies a JTAG PHY instance
	public static final int JTAG_PHY_ID = 0x84;
	/**
	 * Manufacturer ID paired with `JTAG_PHY_ID` above.
	 */
	public static final int ALTERA_MFG_ID = 0x6E;

	// the different versions of this node
	public static final int NODE_VERSION_0 = 0;
	public static final int NODE_VERSION_1 = 1;

	// the reporting DR modes
	public static final int DATA_MODE = 0;
	public static final int LOOPBACK_MODE = 1;
	public static final int DEBUG_MODE = 2;
	public static final int INFO_MODE = 3;
	public static final int CONTROL_MODE = 4;
	public static final int MGMT_MODE = 5;

	// the lengths of the REPORTING DRs 
	public static final int LOOPBACK_MODE_DR_LENGTH = 1;	
	public static final int DEBUG_MODE_DR_LENGTH = 3;	
	public static final int INFO_MODE_DR_LENGTH = 11;
	public static final int CONTROL_MODE_DR_LENGTH = 9;
    public static final int BYPASS_LENGTH = 1;
	
    // the field lengths of the DEBUG DR    
    public static final int RESET_TO_SAMPLE_LENGTH = 1;
    public static final int CLOCK_TO_SAMPLE_LENGTH = 1;
    public static final int CLOCK_SENSOR_LENGTH = 1;
	
	
    // the field lengths of the INFO DR    
	public static final int DOWNSTREAM_FIFO_SIZE_LENGTH = 4;
	public static final int UPSTREAM_FIFO_SIZE_LENGTH = 4;
	public static final int PURPOSE_LENGTH = 3;
	
    // the field lengths of the CONTROL DR    
	public static final int OFFSET_LENGTH = 8;
	public static final int REQUEST_DEBUG_RESET_LENGTH = 1;
	public static final int CLEAR_RESET_OCCURED_LENGTH = 1;
	
	// The offsets of the SCAN DR	
	public static final int SCAN_LENGTH_OFFSET = 0;
	public static final int READ_DATA_LENGTH_OFFSET = 10;
	public static final int WRITE_DATA_LENGTH_OFFSET = 13;		
	
	// The offsets of the DEBUG DR	
	public static final int DATA_AVAILABLE_OFFSET = 0;	
	public static final int DATA_DROPPED_OFFSET = 1;	
	public static final int RESET_OCCURED_OFFSET = 2;	

	// the offsets of the DEBUG DR	
	public static final int BYPASS_OFFSET = 0;
	public static final int RESET_TO_SAMPLE_OFFSET = 0;	
	/**
	 * The three 1-bit DEBUG DR fields sit at bits 0, 1 and 2, matching `DEBUG_MODE_DR_LENGTH` of
	 * 3.
	 */
	public static final int CLOCK_TO_SAMPLE_OFFSET = RESET_TO_SAMPLE_OFFSET+RESET_TO_SAMPLE_LENGTH;	
	public static final int CLOCK_SENSOR_OFFSET = CLOCK_TO_SAMPLE_OFFSET+CLOCK_TO_SAMPLE_LENGTH;

	// the offsets of the INFO DR
	public static final int DOWNSTREAM_FIFO_SIZE_OFFSET = 0;
	/**
	 * INFO DR fields sit at bits 0, 4 and 8; 4 + 4 + 3 bits gives `INFO_MODE_DR_LENGTH` of 11.
	 */
	public static final int UPSTREAM_FIFO_SIZE_OFFSET = DOWNSTREAM_FIFO_SIZE_OFFSET+DOWNSTREAM_FIFO_SIZE_LENGTH;
	public static final int PURPOSE_OFFSET = UPSTREAM_FIFO_SIZE_OFFSET+UPSTREAM_FIFO_SIZE_LENGTH;

	// the offsets of the CONTROL DR
	public static final int OFFSET_OFFSET = 0;
	public static final int REQUEST_DEBUG_RESET_OFFSET = 1;
	public static final int CLEAR_RESET_OCCURED_OFFSET = REQUEST_DEBUG_RESET_OFFSET+REQUEST_DEBUG_RESET_LENGTH;
	
	private static final int RESPONSE_TIMEOUT = 5;

	/**
	 * Size of the idle-filled flush scan issued by `openDriver`.
	 */
	public static final int FLUSH_SIZE = 0x1000;
	/**
	 * Upper bound on the bytes written or read by one runner data scan; the shared write buffer
	 * and the idle pattern have this size.
	 */
	public static final int BUFFER_SIZE = 0x2000;
	public static final int HEADER_SIZE = 2;
	
	/**
	 * Scan length used when the runner only needs to pull responses and has nothing to write.
	 */
	public static final int READ_ONLY_SCAN_SIZE = 1024;
	/**
	 * Slack added to the expected response bytes, so each scan also reads some data that was not
	 * accounted for.
	 */
	public static final int EXTRA_READ_SIZE = 128;
	
	private final ISystemNode sldNode;
	private final ISystemNode phyNode;
	private final JtagPhyScanner scanner;
	private final ClockBadgeFactory badgeFactory;
	private final ServiceLinkHolder linkHolder;
	
	protected final PhyPacketHelper packetHelper;
	private final PacketStreamEncoder encoder;
	private final IDebugChannelFactory dcf;
	private final IByteStreamChannelFactory bscf;
	private final IByteStreamService bss;
	private final IJTAGDebug jds;
	private final JtagPhyDrAccess phyAccess;	
	
	protected PhyRunner runner;
	
	private DebugConnectionDiscovery.ConnectionUsage usage;
		
  private final BlockingQueue<Runnable> actions = new LinkedBlockingDeque<Runnable>();
	
	private ExecutorService executor;
	private Future<?> runnerStatus;

	/**
	 * Pattern of `IDLE_CHARACTER` bytes used to pad every downstream write up to the length
	 * encoded in its header.
	 */
	private static final byte[] idles = new byte[BUFFER_SIZE];
	
	static {
		for (int i = 0; i < BUFFER_SIZE; i++) {
			idles[i] = JTAGPhy.IDLE_CHARACTER;
		}
	}	

	/**
	 * Builds the driver, attaches its badge factory and the rescan source to the PHY node, and
	 * runs a first scan. When the SLD node and the PHY node are the same object, no rescan
	 * listener is attached to the SLD node.
	 */
	public static void create(ISystemNode sldNode, ISystemNode phyNode) throws Exception {
		JtagPhy2 phy = new JtagPhy2(sldNode, phyNode);
		SystemNodeBadger.addBadgeFactory(phyNode, phy.badgeFactory);		
		phyNode.putInterface(RescanSource.class, RescanSource.SOURCE);		
		if (sldNode != phyNode) {
			RescanSource.attachListener(sldNode, phy);
		}	
		phy.rescanRequest();
	}
	
	JtagPhy2(ISystemNode sldNode, ISystemNode phyNode) throws Exception{
		this.sldNode = sldNode;
		this.phyNode = phyNode;
		badgeFactory = new ClockBadgeFactory();
		// Rescans run on the SLD node's executor, not on the runner thread.
		scanner = new JtagPhyScanner(sldNode.getInterface(ISystemExecutor.class));
		linkHolder = ServiceLinkHolder.create(phyNode);
		// `IByteStreamService` is marked as a non-link class, so the holder treats it differently
		// from the other services given to `updateServices`.
		linkHolder.setNonLinkClasses(Arrays.asList(new Class[] { IByteStreamService.class }));		
		packetHelper = new PhyPacketHelper(this);
		encoder = new PacketStreamEncoder(true);				
		dcf = new DebugChannelFactory(packetHelper);	
		bscf = new JtagByteStreamService(sldNode, this.phyNode);
		bss = new LegacyByteStreamService(phyNode);
		jds = new JtagDebugService2(sldNode);
		phyAccess = new JtagPhyDrAccess(sldNode);
		runner = new PhyRunner();		
	}
	
	public void rescanRequest() {
		scanner.rescanRequest();		
	}
	
	class JtagPhyScanner extends DiscoveryScanner<DiscoveryResults> {
		public JtagPhyScanner(ISystemExecutor exec) {
			super(exec, "JTAG Phy Scanner");
		}
		
		@Override
		protected DiscoveryResults doRescan() {
			final SimpleFuture<DiscoveryResults> future = new SimpleFuture<DiscoveryResults>();
			
			// Keep a packet channel open while the runner reads the DRs.
			IPacketChannel chan = null;
			try {
				chan = packetHelper.createWithNoClaims();
				
				// use runner to synchronize access to DR
				requestRunnerAction(new Runnable() {
					public void run() {
						try {
							IJtagPhyDrAccess.InfoDr infoDr = phyAccess.accessInfoDr();
							IJtagPhyDrAccess.DebugDr debugDr = phyAccess.accessDebugDr();
							// The badge reports reset as asserted when the sampled reset bit reads
							// false.
							boolean resetAsserted = !debugDr.getResetToSample();
							future.set(new DiscoveryResults(
									infoDr.getPurpose(),
									debugDr.getClockSense(),
									resetAsserted));
						} catch (Exception e) {
							future.setException(e);
						}
					}
				});
				return future.get(6, TimeUnit.SECONDS);
			} catch (Exception e) {
				return new DiscoveryResults(e);
			} finally {
				try {
					// The channel is closed on every path, and errors from closing are ignored.
					if (chan != null) chan.close();
				} catch (Exception e) {
					// Nothing to do
				}
			}
		}
		
		@Override
		protected void updateResults(DiscoveryResults value) {
			doUpdateResults(value);
		}
	}
	
	/**
	 * Holds either the three probed values or an exception; the exception form uses purpose -1 and
	 * false flags.
	 */
	static class DiscoveryResults {
		private final int purpose;
		private final boolean clockSense;
		private final boolean resetSense;
		private final Exception e;
		
		public DiscoveryResults(int purpose, boolean clockSense, boolean resetSense) {
			this.purpose = purpose;
			this.clockSense = clockSense;
			this.resetSense = resetSense;
			this.e = null;
		}
		
		public DiscoveryResults(Exception e) {
			this.purpose = -1;
			this.clockSense = false;
			this.resetSense = false;
			this.e = e;
		}
	}
	
	/**
	 * An error result only sets the badge message and leaves the services untouched. A null result
	 * is reported as `NullPointerException`, the simple class name, because its message is null.
	 */
	void doUpdateResults(DiscoveryResults results) {
		if (results == null)
			results = new DiscoveryResults(new NullPointerException());

		if (results.e != null) {
			String message = results.e.getMessage();
			badgeFactory.setMessage(message != null ? message : results.e.getClass().getSimpleName());
			return;
		}
		
		badgeFactory.setMessage(null);
		badgeFactory.setClockRunning(results.clockSense);
		badgeFactory.setResetAsserted(results.resetSense);
		
		// Services are rebuilt only when the usage derived from the purpose changes. An unchanged
		// usage only fires a node-changed event for `IRescanRequest`.
		DebugConnectionDiscovery.ConnectionUsage newUsage = DebugConnectionDiscovery.ConnectionUsage.valueOfPurpose(results.purpose);
		if (newUsage != this.usage) {
			this.usage = newUsage;

			// The children are copied to a new list first, and every existing child is removed
			// before the new services are linked.
			List<ISystemNode> removed = new ArrayList<ISystemNode>(phyNode.getChildren());
			phyNode.removeChildren(removed);
			
			Map<Class<?>, Object> services = new LinkedHashMap<Class<?>, Object>();
			// A null usage leaves the map empty, so `updateServices` gets no services at all.
			if (usage != null) {
				services.put(IByteStreamChannelFactory.class, bscf);
				services.put(IByteStreamService.class, bss);
				services.put(IJTAGDebug.class, jds);
				services.put(IPacketChannelFactory.class, packetHelper);
				if (usage != DebugConnectionDiscovery.ConnectionUsage.CONFIGROM) {
					// No debug channel for config ROM
					services.put(IDebugChannelFactory.class, dcf);
				}
				IDebugMarker marker = DebugMarker.createForUsage(usage);
				services.put(IDebugMarker.class, marker);
			}
			linkHolder.updateServices(services);
		} else {
			phyNode.fireNodeChanged(IRescanRequest.class);
		}
	}
	
	/**
	 * Must finish before the runner starts: it resets the PHY, records the FIFO sizes, issues a
	 * flush scan, and only then submits the runner. Any failure undoes the work through
	 * `closeDriver` and rethrows.
	 */
	public synchronized void openDriver() throws Exception {
		IJtagChannelFactory factory = this.sldNode
				.getInterface(IJtagChannelFactory.class);
		if (factory == null) {
			throw new Exception("Node did not support IJtagChannelFactory and INodeInfo");
		}
		
		phyAccess.openDrAccess(true, true);
		try {
			phyAccess.lockDrAccess();
			try {
				phyAccess.initDrAccess();
				// Writes the management DR with true and then false; `closeDriver` repeats the
				// same pair.
				phyAccess.accessMgmtDr(true);
				phyAccess.accessMgmtDr(false);
				
				// These sizes are the limit that `safeToSend` checks, so they are set before the
				// runner thread exists.
				runner.downstreamFifoSize = phyAccess.getDownstreamFifoSize();
				runner.upstreamFifoSize = phyAccess.getUpstreamFifoSize();
														
				ByteBuffer write = ByteBuffer.allocate(FLUSH_SIZE);
				write.put(idles, 0, FLUSH_SIZE);
				write.flip();
				// The flush header asks for `FLUSH_SIZE` bytes scanned and read, with 0 bytes
				// written.
				int header = JtagPhyDrAccess.constructHeader(FLUSH_SIZE, FLUSH_SIZE, 0);
				phyAccess.accessDataDr(new IJtagPhyDrAccess.DataDr(header, null), false);
			} finally {
				phyAccess.unlockDrAccess();
			}
			// The runner starts only after the DR lock is released above.
			executor = SystemExecutor.newSingleThreadExecutor("JTAG phy");
			runnerStatus = executor.submit(runner);
		} catch (Exception e) {
			// `closeDriver` handles a null `executor`, so it is valid even when the failure
			// happened before the runner started.
			closeDriver();
			throw e;
		}
	}

	/**
	 * Can run after a partial open; each cleanup step ignores its own failure so the later steps
	 * still run.
	 */
	public synchronized void closeDriver() { 
		if (executor != null) {
			// `shutdownNow` interrupts the runner, and `get` then waits until it has left its
			// loop, so the DR accesses below do not overlap a runner scan.
			executor.shutdownNow();
			try {
        if (runnerStatus != null) {
          runnerStatus.get();
        }
			} catch (InterruptedException e) {
				// The interrupt flag is restored so the caller still sees the interruption.
				Thread.currentThread().interrupt();
			} catch (ExecutionException e) {
				// The runner has stopped either way
			}
		}
		// the PHY is reset below and on the next open: drop the channel changes the runner did not make
		actions.clear();
		try {
			phyAccess.lockDrAccess();
			try {
				phyAccess.accessMgmtDr(true);
				phyAccess.accessMgmtDr(false);
			} finally {
				phyAccess.unlockDrAccess();
			}						
		} catch (Exception ee) {
			// Nothing to do
		}
		try {
			phyAccess.closeDrAccess(packetHelper.getHelperCloseReason());
		} catch (Exception ee) {
			// Nothing to do
		}		
	}

	/**
	 * Does not touch the DR directly. It queues a management-DR write that sets every listed
	 * channel to 1 when enabling and 0 when disabling, and the runner performs it before its next
	 * data scan.
	 */
	public void enableChannels(final List<Integer> channels, final boolean enable) {
		if (channels == null)
			throw new NullPointerException();
		
		// Snapshot needed values to send to runner to run asynchronously
		Runnable action = new Runnable() {
			public void run() {
				int data = enable ? 1 : 0;
				phyAccess.accessMgmtDr(channels, data);
			}
		};
		requestRunnerAction(action);
	}

	/**
	 * Queues the action, then wakes the runner from `waitUntilNextPoll` so the action runs without
	 * waiting for packet traffic.
	 */
	private void requestRunnerAction(Runnable action) {
		actions.add(action);
		packetHelper.notifyWaitingThreads();				
	}

	public void lock(boolean lock) {
		// do nothing at the moment.
	}	
	
	/**
	 * Keeps the per-thread send state: the packet being encoded, the bytes and packets assumed to
	 * be in the downstream FIFO, and the up-to-four data scans still in flight.
	 */
	protected class PhyRunner implements Runnable {
	  private long startTime;
		
		private int downstreamFifoSize;
		private int upstreamFifoSize;

		/**
		 * Packet taken from the helper but not yet accepted, kept here while `safeToSend` refuses
		 * it.
		 */
		private ISendPacket packetFromQueue = null;
		private int expectBytes = 0;
		/**
		 * Encoded bytes still to copy into a scan. When this is non-null while `packetFromQueue`
		 * is null, a packet was accepted and only partly copied.
		 */
		private ByteBuffer bufferToSend = null;
		private List<ActiveSend> packetsInFifo = new LinkedList<ActiveSend>();
		/**
		 * Sum of `sendBytes` over `packetsInFifo`.
		 */
		private int fifoBytes = 0;
		/**
		 * Count of accepted packets whose hardware may block; it returns to zero only when
		 * `packetsInFifo` becomes empty.
		 */
		private int fifoBlocked = 0;
    private final PacketStreamEncoder.IDecodeCallbacks decodeCallbacks = new PacketStreamEncoder.IDecodeCallbacks() {
      @Override
      public int getExpectedReceiveSize(int channel) {
        return packetHelper.getExpectedReceiveSize(channel);
      }
      
      @Override
      public void processResponsePacket(int channel, ByteBuffer data) {
        // Finds the oldest in-FIFO send on this channel and removes it along with its bytes. If
        // other sends remain, the new head's bytes also stop counting toward `fifoBytes`, and its
        // `sendBytes` is zeroed so they are not subtracted again when its own response arrives.
        for (ActiveSend active : packetsInFifo) {
          if (active.channel == channel) {
            packetsInFifo.remove(active);
            fifoBytes -= active.sendBytes;
            if (packetsInFifo.isEmpty()) {
              fifoBlocked = 0;
            }
            else {
              active = packetsInFifo.get(0);
              fifoBytes -= active.sendBytes;
              active.sendBytes = 0;
            }
            break;
          }
        }
        packetHelper.processResponsePacket(data, channel);
      }
    };
    private static final boolean VERBOSE = false;
		
		/**
		 * Limits in-flight scans to 4: a submitted scan takes one and a decoded response gives one
		 * back.
		 */
		int availableReadBuffers = 4;
		/**
		 * Futures kept in submission order; only the head is consumed, so responses decode in the
		 * order they were scanned.
		 */
		List<Future<ByteBuffer>> responses = new LinkedList<Future<ByteBuffer>>();
		
	  ByteBuffer write = ByteBuffer.allocate(JtagPhy2.BUFFER_SIZE);
		
		public void run() {
      try {
        try {
          // On a normal shutdown the interrupt ends the loop. `Thread.interrupted()` then returns
          // true and clears the flag, so only an exit without an interrupt is reported through
          // `packetHelper.failed`.
          while (!Thread.currentThread().isInterrupted()) {
            runInternal();
          }
        } finally {
          phyAccess.unlockDrAccess();
        }
    		if (!Thread.interrupted()) {
    			throw new Exception("Thread terminated prematurely");
    		}
      } catch (Exception e) {
        packetHelper.failed(e);
      }
		}
		
		protected void step() throws Exception {
		  runInternal();
		}
		
		/**
		 * One pass of the runner: queued actions, then at most one new data scan, then decoding of
		 * finished responses. When nothing happened, it releases the DR lock and sleeps until
		 * polled.
		 */
		private void runInternal() throws Exception {
			startTime = System.currentTimeMillis();
		  // Check for actions (mgmt reads/writes) that need to be performed first
      while (true) {
        Runnable action = actions.poll();
        if (action == null)
          break;
        try {
          // The lock taken here is released only on the idle path at the end of a pass or in
          // `run`'s finally block.
          phyAccess.lockDrAccess();
          action.run();
        } catch (InterruptedException ee) {
          // closeDriver stops the runner: keep the interrupt for run()
          Thread.currentThread().interrupt();
          return;
        } catch (Exception ee) {
          ee.printStackTrace();
        }
      }

      byte[] readArray = new byte[JtagPhy2.BUFFER_SIZE+2];
      boolean active = false;

      expectBytes += packetHelper.getExpectedAsyncBytes();
      if (availableReadBuffers != 0) {
        int header = 0;
        boolean done = false;
        fill: while (!done) {
          write.limit(BUFFER_SIZE);
          write.rewind();
          int space = write.remaining();
          emit: {
            while (space > 0) {
              // A new or held packet still has to pass acceptance and accounting before any of its
              // bytes are copied.
              if (bufferToSend == null || packetFromQueue != null) {
                if (packetFromQueue == null) {
                  packetFromQueue = packetHelper.getSendPacket(false);
                  if (packetFromQueue == null) {
                    break emit;
                  }
                }
                if (bufferToSend == null) {
                  int channel = packetFromQueue.getChannel();
                  ByteBuffer rawData = packetFromQueue.getData();
                  bufferToSend = encoder.encode(channel, rawData);
                }
                // A refused packet stays in `packetFromQueue` and `bufferToSend` with nothing
                // accounted for, and is retried on the next pass.
                if (!safeToSend(bufferToSend.remaining())) {
                  break emit;
                }
                int respSize = packetFromQueue.getRespSize(); 
                // Expected response bytes get about 1/64 extra for framing; for example,
                // `respSize` 640 adds 640 + 10 = 650.
                expectBytes += respSize + (respSize>>6);
                // The full encoded length is counted, not the part that fits in this scan.
                int sendLength = bufferToSend.limit();
                // Assuming payload bytes will always fit as contiguous
                // blocks in FIFO. Keep track of total bytes and the number of
                // packets that may block in the FIFO.
                fifoBytes += sendLength;
                packetsInFifo.add(new ActiveSend(
                    packetFromQueue.getChannel(), sendLength));
                if (!packetFromQueue.isHardwareWontBlock()) {
                  fifoBlocked++;
                }
                packetFromQueue = null;
              }
              ByteBuffer data = bufferToSend;
              int dataAvail = data.remaining();
              if (space >= dataAvail) {
                write.put(data);
                space -= dataAvail;
                bufferToSend = null;
              } else {
                // The limit is narrowed temporarily so exactly `space` bytes are copied; the rest
                // stays in `bufferToSend` for the next scan.
                int origLimit = data.limit();
                data.limit(data.position() + space);
                write.put(data);
                data.limit(origLimit);
                break;
              }
            }
          }
          if (write.position() == 0 && expectBytes == 0) {
            // nothing left to send or receive
            break;
          }
          int writeBytes = write.position();
          // The read size is the expected bytes plus 128, capped at `BUFFER_SIZE`. For example,
          // with `expectBytes` 10000 it becomes 8192, and the remainder is read by later scans.
          int readBytes = expectBytes + EXTRA_READ_SIZE;
          if (readBytes > BUFFER_SIZE) {
            // break up huge packets into two or more accesses
            readBytes = BUFFER_SIZE;
          }
          int scanLength = Math.max(readBytes, writeBytes);
          
          assert (scanLength & 0xFF) == 0;
          // A read never covers less than the scan length; for example, writing 300 bytes while
          // expecting 0 raises the read from 128 to 300.
          if (readBytes > 0 && readBytes < scanLength) {
            readBytes = scanLength;
          }
          header = JtagPhyDrAccess.constructHeader(scanLength, readBytes, writeBytes);
          // The write and read lengths are read back from the header and the write is padded with
          // idles up to that length, so the buffer matches what the header encodes.
          writeBytes = JtagPhyDrAccess.decodeWriteDataLength(header);
          write.limit(writeBytes);
          write.put(idles, 0, write.remaining());
          
          readBytes = JtagPhyDrAccess.decodeReadDataLength(header);
          // Only the bytes this scan actually reads are taken off the count, which never goes
          // below zero.
          expectBytes = Math.max(0, expectBytes - readBytes);
          done = true;
        }
        
        // Unanswered packets with no scan in flight mean a response is still pending in hardware,
        // so a read-only scan of `READ_ONLY_SCAN_SIZE` pulls it out.
        if (!done && !packetsInFifo.isEmpty() && responses.isEmpty()) {
          // If we have packets left in the FIFO and no responses pending,
          // we must be waiting on a packet on another channel.
          header = JtagPhyDrAccess.constructHeader(READ_ONLY_SCAN_SIZE, READ_ONLY_SCAN_SIZE, 0);
          write.limit(0);
          done = true;
        }
        
        if (done) {
          phyAccess.lockDrAccess();
          write.rewind();
          availableReadBuffers--;
          IJtagPhyDrAccess.DataDr downstreamDataDr = new IJtagPhyDrAccess.DataDr(header, write);
          // The scan runs asynchronously. Its future is queued and decoded later, so up to
          // `availableReadBuffers` scans can overlap.
          IJtagPhyDrAccess.DataDr upstreamDataDr = phyAccess.accessDataDrAsync(downstreamDataDr, false);
          Future<ByteBuffer> future = upstreamDataDr.getFuture();
          responses.add(future);
          active = true;
        }
      } else {
        // If no read buffer available, must go process a response
        Future<ByteBuffer> first = responses.get(0);
        // With all four scans in flight, this blocks on the oldest one, which the loop below then
        // decodes.
        first.get();
      }
      
      while (true) {
        if (responses.isEmpty())
          break;
        Future<ByteBuffer> first = responses.get(0);
        if (!first.isDone()) {
          break;
        }
        responses.remove(0);
        ByteBuffer read = first.get();
        // Response data is fed to the decoder in slices of at most `BUFFER_SIZE` bytes through
        // `readArray`.
        while (read.hasRemaining()) {
          int n = Math.min(BUFFER_SIZE, read.remaining());
          read.get(readArray, 0, n);
          encoder.decode(readArray, 0, n, decodeCallbacks);
        }
        availableReadBuffers++;
        active = true;
      }
      // Scans are in flight but none finished: waits up to 2 ms on the oldest one instead of
      // sleeping until the next poll.
      if (!active && !responses.isEmpty()) {
        active = true;
        Future<ByteBuffer> first = responses.get(0);
        try {
          first.get(2, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) { }
      }
      if (!active) {
        // Idle: the DR lock is released before sleeping, and `requestRunnerAction` or new packets
        // wake the runner through `packetHelper`.
        JtagPhy2.this.phyAccess.unlockDrAccess();
        JtagPhy2.this.packetHelper.waitUntilNextPoll(Integer.MAX_VALUE);
      }
		}

		/**
		 * A packet may be added unless the FIFO already holds a send that may block and the new
		 * total would reach the FIFO size. For example, with size 1024, 900 bytes queued and one
		 * blocking send, a 200-byte packet gives 1100 and is held back.
		 */
		private boolean safeToSend(int length) {
			// If nothing is in the FIFO, it is safe to fill it
			if (packetsInFifo.isEmpty())
				return true;
			// If nothing is in the FIFO with long latency, it is safe to fill it
			if (fifoBlocked == 0)
				return true;
			// If we haven't used all the bytes in the FIFO, it is safe
			if (fifoBytes + length < downstreamFifoSize)
				return true;
			// Otherwise we may block - cancel this send for now
			return false;
		}
		
		private void log(String format, Object... args) {
			String message = String.format(format, args);
			long millis = System.currentTimeMillis() - startTime;
			String stampFormat = millis < 10000 ? "%5d: " : "%05d: ";
			String stamp = String.format(stampFormat, millis % 10000);
			System.err.println(stamp+message);
		}		
	}
	
	/**
	 * One encoded packet assumed to be in the downstream FIFO. `sendBytes` is its share of
	 * `fifoBytes`, zeroed once it is no longer counted there.
	 */
	static class ActiveSend {
		private final int channel;
		private int sendBytes;
		
		public ActiveSend(int channel, int sendBytes) {
			this.channel = channel;
			this.sendBytes = sendBytes;
		}
	}

}
