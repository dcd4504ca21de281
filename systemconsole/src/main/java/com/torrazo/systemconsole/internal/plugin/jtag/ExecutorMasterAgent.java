package com.torrazo.systemconsole.internal.plugin.jtag;

import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.Future;

public abstract class ExecutorMasterAgent extends JtagAgent {

	/**
	 * Exception reported as a failure of this agent. Cleared on open.
	 */
	private volatile Exception failed;

	abstract protected IMasterChannelFactory.EndianFlavour getEndianFlavour();

	abstract protected Set<IMemoryService.TransferSize> getTransferSizes();

	abstract protected int getSplitSize();

	protected void openAgent(boolean forInfo) throws Exception {
		// Cleared before open so a failure from an earlier session is not carried over, while a
		// failure reported during open is still kept.
		failed = null;
		open(forInfo);
	}

	@Override
	protected void failed(Exception e) {
		// The field is volatile, so other threads see the latest failure. A later failure replaces
		// an earlier one.
		failed = e;
	}

	/**
	 * @param forInfo
	 *            whether the agent is being opened for reading information
	 *            (e.g. version, ID, etc) and won't be used to submit any reads
	 *            or writes.
	 */
	abstract protected void open(boolean forInfo) throws Exception;

	abstract protected void close();

	/**
	 * Submit a read of <tt>n</tt> bytes at <tt>address</tt> into
	 * <tt>buffer</tt>.
	 */
	abstract protected Future<ByteBuffer> submitRead(int address, int n, ByteBuffer buffer) throws Exception;

	/**
	 * Prepare a buffer with the data to write in it. Not to free the provided
	 * buffer.
	 * 
	 * @return the buffer to write, which may be a different one
	 */
	abstract protected ByteBuffer prepareWriteBuffer(JtagExecutor exec, ByteBuffer src, int n);

	/**
	 * Submit a write. The data buffer must be obtained via
	 * {@link #prepareWriteBuffer(JtagExecutor, ByteBuffer, int)}.
	 */
	abstract protected Future<ByteBuffer> submitWrite(int address, int n, ByteBuffer data) throws Exception;

}
