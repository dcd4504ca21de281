/*
 * Offers the same pair of idle-encoded byte streams as JTAGPhy, but each buffer is exchanged
 * through a JtagPhyDrAccess data-register transfer rather than direct SLD IR and DR calls.
 * openDriver opens and initializes the DR access and records the offset and FIFO sizes it reports.
 * It then starts a spinner thread that loops round trips until close, and closeDriver stops the
 * spinner before closing the access. The spinner reuses JTAGPhy's encoder and decoder pipes, with
 * the encoder in its non-version0 layout so data starts at the first buffer byte.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.phy;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.ChannelBusyException;
import com.torrazo.systemconsole.core.services.IByteStreamChannelFactory;
import com.torrazo.systemconsole.internal.utilities.BaseByteStreamChannelFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides a byte stream channel over a JTAG PHY node. Uses JTAG DR access to
 * the device to exchange idle-encoded data.
 */
public class JtagByteStreamService extends BaseByteStreamChannelFactory
	implements IByteStreamChannelFactory {

	private final ISystemNode sldNode;
	private final ISystemNode phyNode;
	private final JtagPhyDrAccess phyAccess;
	/**
	 * Round-trip buffer size in bytes, also passed to both pipes as their size.
	 */
	static final int MIN_JTAG_ROUNDTRIP_LENGTH = 1024;
	/**
	 * Busy results are tolerated while the consecutive count stays below this value, so the fourth
	 * busy result in a row fails the spinner.
	 */
	static final int MAX_CONSECUTIVE_CHANNEL_BUSY_EXCEPTION = 4;
	static final int DEFAULT_POLL_RATE = 0;
	private Spinner spinner;

	/** Offset reported by the PHY DR access. */
	private int offset;
	/** Size of downstream DR access FIFO. */
	private int downstreamFifoSize;
	/** Size of upstream DR access FIFO. */
	private int upstreamFifoSize;

	public JtagByteStreamService(ISystemNode sldNode, ISystemNode phyNode) {
		this.phyNode = phyNode;
		this.sldNode = sldNode;
		phyAccess = new JtagPhyDrAccess(sldNode);
	}

	/**
	 * Uses one node as both SLD and PHY node and takes a supplied DR access instead of building
	 * one.
	 */
	protected JtagByteStreamService(ISystemNode node,
		JtagPhyDrAccess phyAccess) {
		this.phyNode = node;
		this.sldNode = node;
		this.phyAccess = phyAccess;
	}

	protected Spinner createSpinner() throws Exception {
		return new Spinner(MIN_JTAG_ROUNDTRIP_LENGTH, 250);
	}

	@Override
	protected void openDriver() throws Exception {
		// Initialization runs under the DR lock. If lock, init or unlock throws, the access is
		// closed with that exception and the error is rethrown, so no spinner is started.
		phyAccess.openDrAccess(false, true);
		try {
			phyAccess.lockDrAccess();
			phyAccess.initDrAccess();
			phyAccess.unlockDrAccess();
		} catch (Exception e) {
			phyAccess.closeDrAccess(e);
			throw e;
		}
		// These values are read only after initDrAccess has succeeded.
		setOffset(phyAccess.getOffset());
		downstreamFifoSize = phyAccess.getDownstreamFifoSize();
		upstreamFifoSize = phyAccess.getUpstreamFifoSize();

		this.spinner = createSpinner();
		this.spinner.start();

		Logger logger = Logger.getLogger("com.torrazo.debug.core"); //$NON-NLS$
		logger.log(Level.INFO,"JTAG PHY: " + phyNode.getName() + " opened. Thread: " + Thread.currentThread().getId()); //$NON-NLS$
	}

	@Override
	protected void closeDriver() {
		// Stops the spinner before closing the DR access with no error; a close failure goes to
		// the SLD node's logger.
		this.spinner.shutdown();
		this.spinner = null;
		try {
			phyAccess.closeDrAccess(null);
		} catch (Exception e) {
			Logger l = sldNode.getInterface(Logger.class);
			l.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	public OutputStream getOutput() throws Exception {
		if (spinner == null)
			throw new Exception("JTAG bytestream service is closed"); //$NON-NLS$
		return spinner.getOutput();
	}

	public InputStream getInput() throws Exception {
		if (spinner == null)
			throw new Exception("JTAG bytestream service is closed"); //$NON-NLS$
		return spinner.getInput();
	}

	/**
	 * Sets the offset.
	 * 
	 * @param offset The offset to set.
	 */
	public void setOffset(int offset) {
		this.offset = offset;
	}

	/**
	 * Returns the offset.
	 * 
	 * @return Returns the offset.
	 */
	public int getOffset() {
		return offset;
	}

	protected class Spinner extends Thread {

		private byte[] buff;
		private JTAGPhy.IdleDecoderPipe inbound;
		private JTAGPhy.IdleEncoderPipe outbound;

		public Spinner(int buffSize, int maxBuff) throws IOException {
			setName("JTAG Bytestream Service Spinner"); //$NON-NLS$
			this.buff = new byte[buffSize];
			this.outbound = new JTAGPhy.IdleEncoderPipe(buffSize, maxBuff, false);
			this.inbound = new JTAGPhy.IdleDecoderPipe(buffSize, maxBuff);
		}

		public OutputStream getOutput() throws Exception {
			return outbound.getSource();
		}

		public InputStream getInput() throws Exception {
			return inbound.getSink();
		}

		JTAGPhy.IdleEncoderPipe getIdleEncoder() {
			return outbound;
		}

		@Override
		public void run() {
			int remaining = 0;
			// Keeps running after quit while outbound bytes remain, so queued output is sent
			// before the thread ends.
			while (!quit || (remaining > 0)) {
				try {
					int xfer = doJtagRoundtrip();
					remaining = outbound.getSink().available();
					int pollDelay = getPollRate(xfer);
					if (pollDelay > 0)
						Thread.sleep(pollDelay);
				} catch (InterruptedException ie) {
					break;
				} catch (Throwable e) {
					// The same IOException is injected into both pipes before the forced close, so
					// users of both streams see the failure.
					Logger l = phyNode.getInterface(Logger.class);
					if (l == null)
						l = Logger.getAnonymousLogger();
					String msg = e.getLocalizedMessage();
					l.log(Level.SEVERE, msg, e);
					IOException ioe = new IOException(msg);
					inbound.injectException(ioe);
					outbound.injectException(ioe);
					forceClose();
				}
			}
		}

		protected int getPollRate(int xferSize) {
			return xferSize == 0 ? DEFAULT_POLL_RATE : DEFAULT_POLL_RATE;
		}

		public void shutdown() {
			quit = true;
			try {
				join(1000);
				if (isAlive())
					interrupt();
			} catch (InterruptedException ie) {
				this.interrupt();
			}
		}

		/**
		 * Returns payload bytes sent plus non-idle bytes received, or 0 for a tolerated busy
		 * channel.
		 */
		protected int doJtagRoundtrip() throws IOException {
			int encodedDataBytes = 0;
			// Refills only after a successful exchange; after a busy error the unchanged buffer is
			// sent again.
			if (bufferConsumed) {
				encodedDataBytes = outbound.fillOutboundBuffer(buff);
				bufferConsumed = false;
			}
			byte[] loopCaptureData = null;
			try {
				phyAccess.lockDrAccess();
				try {
					ByteBuffer write = ByteBuffer.wrap(buff);
					int length = write.remaining();
					// The header carries the full buffer length in all three positions, which is
					// 1024 with the default spinner.
					int header = JtagPhyDrAccess.constructHeader(length, length, length);
					IJtagPhyDrAccess.DataDr downstreamDataDr = new IJtagPhyDrAccess.DataDr(header, write);
					IJtagPhyDrAccess.DataDr upstreamDataDr = phyAccess.accessDataDr(downstreamDataDr, false);
					ByteBuffer read = upstreamDataDr.getData();
					// The upstream data is copied out of its ByteBuffer into a new array sized to
					// its remaining bytes.
					loopCaptureData = new byte[read.remaining()];
					read.get(loopCaptureData);
					bufferConsumed = true;
					// Only a successful exchange resets the busy streak.
					consecutiveChannelBusyCount = 0;
				} finally {
					phyAccess.unlockDrAccess();
				}
			} catch (ChannelBusyException e) {
				// Tolerate a few consecutive busy errors before failing.
				consecutiveChannelBusyCount++;
				// Trace: the first, second and third consecutive busy results bring the count to
				// 1, 2 and 3 and return 0. The fourth reaches 4 and throws, and run then
				// force-closes the channel.
				if (consecutiveChannelBusyCount < MAX_CONSECUTIVE_CHANNEL_BUSY_EXCEPTION) {
					return 0;
				}
				throw new IOException("JTAG Phy DR access failure: " + e.getMessage());
			} catch (Exception e) {
				// Any other failure is wrapped as an IOException for run to handle.
				throw new IOException("JTAG Phy DR access failure: " + e.getMessage());
			}
			encodedDataBytes += inbound.receiveInboundBuffer(loopCaptureData);
			return encodedDataBytes;
		}

		private volatile boolean quit = false;
		private boolean bufferConsumed = true;
		/**
		 * Counts busy results since the last successful exchange; only the spinner thread touches
		 * it.
		 */
		private int consecutiveChannelBusyCount;
	}

}
