package com.torrazo.systemconsole.internal.plugin.jtag.phy;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IJtagDebugChannel;
import com.torrazo.systemconsole.internal.core.phyhelper.BaseChannel;

import java.nio.ByteBuffer;

/**
 * Provides a raw JTAG debug channel. Requires JTAG DR access to the device.
 */
public class JtagDebugChannel extends BaseChannel implements IJtagDebugChannel {

	private final ISystemNode node;
	private final boolean allowReset;
	private final JtagPhyDrAccess phyDrAccess;

	/**
	 * The DR access is opened here, so the channel is usable once constructed. allowReset also
	 * decides whether resetSystem may act.
	 */
	JtagDebugChannel(ISystemNode node, boolean allowReset) throws Exception {
		super(null);
		this.node = node;
		this.allowReset = allowReset;
		phyDrAccess = new JtagPhyDrAccess(node);
		phyDrAccess.openDrAccess(allowReset, false);
	}

	@Override
	protected void doClose(Exception exception) {
		// Close failures are swallowed, so closing a channel never throws.
		try {
			phyDrAccess.closeDrAccess(exception);
		} catch (Exception e) {
			// Ignore
		}
	}

	/* (non-Javadoc)
	 * @see com.torrazo.systemconsole.core.services.IJtagDebugChannel#isClockRunning()
	 */
	@Override
	public boolean isClockRunning() throws Exception {
		phyDrAccess.lockDrAccess();
		try {
			IJtagPhyDrAccess.DebugDr debugDr = phyDrAccess.accessDebugDr();
			return debugDr.getClockSense();
		} finally {
			phyDrAccess.unlockDrAccess();
		}
	}

	/* (non-Javadoc)
	 * @see com.torrazo.systemconsole.core.services.IJtagDebugChannel#sampleClock()
	 */
	@Override
	public boolean sampleClock() throws Exception {
		phyDrAccess.lockDrAccess();
		try {
			IJtagPhyDrAccess.DebugDr debugDr = phyDrAccess.accessDebugDr();
			return debugDr.getClockToSample();
		} finally {
			phyDrAccess.unlockDrAccess();
		}
	}

	/* (non-Javadoc)
	 * @see com.torrazo.systemconsole.core.services.IJtagDebugChannel#sampleReset()
	 */
	@Override
	public boolean sampleReset() throws Exception {
		phyDrAccess.lockDrAccess();
		try {
			IJtagPhyDrAccess.DebugDr debugDr = phyDrAccess.accessDebugDr();
			return debugDr.getResetToSample();
		} finally {
			phyDrAccess.unlockDrAccess();
		}
	}

	/* (non-Javadoc)
	 * @see com.torrazo.systemconsole.core.services.IJtagDebugChannel#loop(java.nio.ByteBuffer)
	 */
	@Override
	public ByteBuffer loop(ByteBuffer loopPattern) throws Exception {
		phyDrAccess.lockDrAccess();
		try {
			// Length of the caller's pattern, taken before the access; the result is trimmed to
			// this length.
			int size = loopPattern.remaining();
			// Offset and loopback scan run under the same lock. The offset sets how many one-bit
			// shifts are skipped, e.g. offset 3 means 4 shifts.
			int offset = phyDrAccess.accessLoopbackDrForOffset();
			ByteBuffer read = phyDrAccess.accessLoopbackDr(loopPattern, offset);
			read.flip(); // Set the limit to the position
			// Skip the bits shifted in ahead of the first bit of the pattern.
			for (int i = 0; i < offset + 1; ++i)
				JtagPhyDrAccess.shiftBufferOneBit(read);
			// Rewind to the start of the valid buffer data and set the limit to the
			// size of the data.
			read.rewind();
			read.limit(size);
			return read;
		} finally {
			phyDrAccess.unlockDrAccess();
		}
	}

	/* (non-Javadoc)
	 * @see com.torrazo.systemconsole.core.services.IJtagDebugChannel#resetSystem()
	 */
	@Override
	public void resetSystem() throws Exception {
		// Without allowReset this throws and the device is not touched.
		if (allowReset) {
			phyDrAccess.lockDrAccess();
			try {
				// The control DR is written with the offset just read from the loopback DR.
				int offset = phyDrAccess.accessLoopbackDrForOffset();
				phyDrAccess.accessControlDr(new IJtagPhyDrAccess.ControlDr(offset, true, true));
			} finally {
				phyDrAccess.unlockDrAccess();
			}
		} else {
			throw new Exception("The channel is not allowed to request reset"); //$NON-NLS$
		}
	}

}
