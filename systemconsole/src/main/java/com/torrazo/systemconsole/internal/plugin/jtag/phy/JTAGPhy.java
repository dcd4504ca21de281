/*
 * Turns a JTAG SLD node into a pair of byte streams by running a background thread that repeatedly
 * shifts a fixed-size buffer through the node's data register. Bytes written to the output stream
 * queue in an encoder pipe. Each round trip drains them into the buffer and pads unused space with
 * the idle character. Bytes captured back from the device have idle characters dropped before they
 * reach the input stream's pipe. The spinner exists only between openDriver and closeDriver, and
 * both stream getters throw while it is null.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.phy;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IByteStreamChannelFactory;
import com.torrazo.systemconsole.core.services.ISLDService;
import com.torrazo.systemconsole.internal.plugin.jtag.JNILock;
import com.torrazo.systemconsole.internal.utilities.BaseByteStreamChannelFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JTAGPhy extends BaseByteStreamChannelFactory implements IByteStreamChannelFactory {
	/**
	 * Filler byte sent when no data is queued; captured bytes equal to it are discarded on the way
	 * in.
	 */
	public static final Byte IDLE_CHARACTER = 0x4a;
	/**
	 * When the last copied data byte equals this value, the byte after it is read into a reserved
	 * slot so both go out in the same buffer.
	 */
	public static final Byte ESCAPE_CHARACTER = 0x4d;
	public static final int JTAG_PHY_ID = 0x84;
	public static final int ALTERA_MFG_ID = 0x6E;
	public static final int NODE_VERSION = 0;

	public static final int NORMAL_MODE = 0;
	public static final int LOOPBACK_MODE = 1;
	public static final int CLOCK_DEBUG = 2;
	public static final int DISCOVERY_MODE = 3;

	/**
	 * Zero, so getPollRate gives no delay and the spinner runs round trips back to back.
	 */
	static final int DEFAULT_POLL_RATE = 0;

	private final ISystemNode sldNode;
	private final ISystemNode phyNode;
	private Spinner spinner;
	private ISLDService sld;

	public JTAGPhy(ISystemNode sldNode, ISystemNode phyNode) {
		this.sldNode = sldNode;
		this.phyNode = phyNode;
	}

	/**
	 * Overridable hook. The default spinner uses 1024-byte buffers, so each round trip shifts 8192
	 * bits, and it passes 250 as the pipes' maxbuffers value.
	 */
	protected Spinner createSpinner() throws Exception {
		return new Spinner(1024, 250);
	}
	
	@Override
	protected void openDriver() throws Exception {
		// The SLD service is looked up at open time; a node without one makes open fail before any
		// thread starts.
		sld = sldNode.getInterface(ISLDService.class);
		if (sld == null)
			throw new Exception("Unable to obtain ISLDService");
		sld.open();
		
		// The spinner is started only after the SLD is open, because its first round trip uses sld
		// straight away.
		this.spinner = createSpinner();
		this.spinner.start();

		Logger logger = Logger.getLogger("com.torrazo.debug.core"); //$NON-NLS$
		logger.log(Level.INFO,"JTAG PHY: " + phyNode.getName() + " opened. Thread: " + Thread.currentThread().getId()); //$NON-NLS$
	}

	@Override
	protected void closeDriver() {
		// Stops the spinner, waiting up to one second and then interrupting it, before closing the
		// SLD; a close failure is logged, not thrown.
		this.spinner.shutdown();
		this.spinner = null;
		try {
			this.sld.close();
		} catch (Exception e) {
			Logger l = phyNode.getInterface(Logger.class);
			l.log(Level.SEVERE,e.getMessage(),e);
		}
	}

	public OutputStream getOutput() throws Exception {
		// spinner is null both before open and after close, so this check rejects both states.
		if (spinner == null)
			throw new Exception("JTAG Phy is closed"); //$NON-NLS$
		return spinner.getOutput();
	}

	public InputStream getInput() throws Exception {
		if (spinner == null)
			throw new Exception("JTAG Phy is closed"); //$NON-NLS$
		return spinner.getInput();
	}

	/**
	 * Background thread that owns the shift buffer and both pipes, performing round trips until
	 * shutdown is requested and the outbound queue is empty.
	 */
	protected class Spinner extends Thread {

		private byte[] buff;
		private IdleDecoderPipe inbound;
		private IdleEncoderPipe outbound;

		public Spinner(int jtagBuffSize, int maxBuff) throws IOException {
			setName("JTAGPhy Spinner"); //$NON-NLS$

			this.buff = new byte[jtagBuffSize];
			this.outbound = new IdleEncoderPipe(jtagBuffSize, maxBuff,true);
			this.inbound = new IdleDecoderPipe(jtagBuffSize, maxBuff);
		}

		public OutputStream getOutput() throws Exception {
			return outbound.getSource();
		}

		public InputStream getInput() throws Exception {
			return inbound.getSink();
		}

		IdleEncoderPipe getIdleEncoder() {
			return outbound;
		}

		@Override
		public void run() {
			int remaining = 0;
			// After quit is set the loop keeps running while bytes remain queued for output, so
			// data written just before close is still shifted out.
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
					// On any other failure the same IOException is injected into both pipes'
					// streams, so users of either stream see the error, and the channel is
					// force-closed.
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

		/**
		 * Both branches return DEFAULT_POLL_RATE, so the delay does not depend on whether data
		 * moved.
		 */
		protected int getPollRate(int xferSize) {
			return xferSize == 0 ? DEFAULT_POLL_RATE : DEFAULT_POLL_RATE;
		}

		public void shutdown() {
			quit = true;
			try {
				// Waits at most one second for run to finish draining, then interrupts the thread
				// if it is still alive.
				join(1000);
				if (isAlive())
					interrupt();
			} catch (InterruptedException ie) {
				this.interrupt();
			}
		}

		/**
		 * Performs one exchange and returns the bytes moved: payload bytes taken from the outbound
		 * queue plus non-idle bytes captured back, or 0 when the chain was busy.
		 */
		protected int doJtagRoundtrip() throws IOException {
			int encodedDataBytes = 0;
			// The buffer is refilled only after the previous one was shifted. After a busy-chain
			// failure bufferConsumed stays false, so the same bytes are resent rather than lost.
			if (bufferConsumed) {
				encodedDataBytes = outbound.fillOutboundBuffer(buff);
				bufferConsumed = false;
			}
			byte[] loopCaptureData = null;
			try {
				// The global JNI lock is taken before the SLD lock, and the SLD lock is released
				// in finally, so this IR and DR pair is not interleaved with other code
				// synchronizing on that lock.
				synchronized (JNILock.getInstance()) {
					sld.lock(5000);
					try {
						sld.accessIR(NORMAL_MODE, 0);
						// The length is given in bits: 1024 bytes gives 8192 bits. The captured
						// bytes come back as the returned array.
						loopCaptureData = sld.accessDR(buff.length * 8, buff, 0);
						bufferConsumed = true;
					} finally {
						sld.unlock();
					}
				}
			} catch (Exception e) {
				// A busy chain is not an error here. Returning 0 skips this round trip, and the
				// next call retries with the unchanged buffer; any other exception becomes an
				// IOException for run.
				if ("SLD_CHAIN_IN_USE".equals(e.getMessage())) {
					return 0;
				}
				throw new IOException("SLD accessDR failure: " + e.getMessage());
			}
			encodedDataBytes += inbound.receiveInboundBuffer(loopCaptureData);
			return encodedDataBytes;
		}

		/**
		 * Written by shutdown on the caller's thread and read by run, hence volatile.
		 */
		private volatile boolean quit = false;
		private boolean bufferConsumed = true;

	}

	/**
	 * Outbound pipe: writers use the encoded source stream, and the spinner drains the raw sink
	 * into fixed-size JTAG buffers.
	 */
	static class IdleEncoderPipe extends ElasticPipe {

		private ExceptionalOutputStream encoder = new ExceptionalOutputStream(
			new IdleEncoder(super.getSource()));
		/**
		 * Chooses the buffer layout: true puts a zero-and-idle prefix before the data, false
		 * starts data at byte 0.
		 */
		private final boolean version0;

		IdleEncoderPipe(int size, int maxbuffers, boolean version0) throws IOException {
			super(size, maxbuffers);
			this.version0 = version0;
		}

		@Override
		public OutputStream getSource() {
			return encoder;
		}

		public void injectException(IOException ioe) {
			encoder.injectException(ioe);
		}

		/**
		 * Fills the whole buffer and returns how many queued bytes were copied in. With version0
		 * and 1024 bytes, indices 0-3 are zero and 4 is idle. Indices 5-1021 hold up to 1017 data
		 * bytes or idle padding, 1022 holds the escape partner or idle, and 1023 is always idle.
		 * Without version0, data runs from 0 to 1021.
		 */
		public int fillOutboundBuffer(byte[] buff) throws IOException {
			int i, nleft;
			if (version0) {
				int zeroPadding = 4;
				int surroundingIdles = 2;
				int matchingEscapeSpace = 1;
				buff[0] = 0x00;
				buff[1] = 0x00;
				buff[2] = 0x00;
				buff[3] = 0x00;
				buff[4] = IDLE_CHARACTER;
				nleft = buff.length - zeroPadding - surroundingIdles
						- matchingEscapeSpace;
			} else {
				int endingIdles = 1;
				int matchingEscapeSpace = 1;
				nleft = buff.length - endingIdles - matchingEscapeSpace;
			}
			InputStream sink = getSink();
			int xfer = 0;
			byte lastCharacter = IDLE_CHARACTER;
			if (version0)
				i = 5;
			else
				i = 0;
			while (nleft > 0) {
				// Takes only bytes already available. Once none are left the rest is padded with
				// idles and nleft ends at -1, which exits the loop.
				int xferSize = Math.min(nleft, sink.available());
				xfer += xferSize;
				if (xferSize > 0) {
					sink.read(buff, i, xferSize);
					i += xferSize;
					lastCharacter = buff[i - 1];
					nleft -= xferSize;
					Thread.yield();
				} else {
					// Pad the rest of the buffer with idles
					while (nleft-- > 0)
						buff[i++] = IDLE_CHARACTER;
				}
			}
			// Uses the slot kept by matchingEscapeSpace. If the data ended on an escape character,
			// the next queued byte is read into it so the pair is not split across buffers.
			if (lastCharacter == ESCAPE_CHARACTER)
				buff[buff.length - 2] = (byte) (0xff & sink.read());
			else
				buff[buff.length - 2] = (byte) (0xff & IDLE_CHARACTER);
			buff[buff.length - 1] = IDLE_CHARACTER;
			return xfer;
		}

	}

	/**
	 * Inbound pipe: the spinner writes captured bytes into the raw source, and readers consume
	 * them through the IdleDecoder-wrapped sink.
	 */
	static class IdleDecoderPipe extends ElasticPipe {

		private ExceptionalInputStream decoder = new ExceptionalInputStream(
			new IdleDecoder(super.getSink()));

		public IdleDecoderPipe(int size, int maxbuffers) throws IOException {
			super(size, maxbuffers);
		}

		@Override
		public InputStream getSink() {
			return decoder;
		}

		public void injectException(IOException ioe) {
			decoder.injectException(ioe);
		}

		/**
		 * Writes every captured byte except the idle character and flushes once at the end. The
		 * return value counts the bytes kept; for example, a 1024-byte capture holding 1000 idles
		 * yields 24.
		 */
		public int receiveInboundBuffer(byte[] buff) throws IOException {
			OutputStream source = this.getSource();
			int xferCount = 0;
			for (int i = 0; i < buff.length; ++i) {
				int b = 0xff & buff[i];
				if (b != IDLE_CHARACTER) {
					source.write(b);
					xferCount++;
				}
			}
			source.flush();
			return xferCount;
		}

	}

}
