/*
 * Provides a memory master agent that moves reads and writes through the OCI client's Nios2Debug
 * connection instead of a JTAG channel, which is why getChannel returns null. lock takes the debug
 * client's lock and then tries an automatic processor pause. unlock resumes the processor only if
 * that pause succeeded, then releases the client lock. Every native call runs inside a block
 * synchronized on the shared JNILock. Reads and writes complete synchronously and return
 * already-finished futures. Transfers are split at OciMemoryService.MAX_TRANSACTION_SIZE and use
 * 8, 16 and 32-bit sizes.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.oci;

import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IJtagChannel;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.internal.core.SimpleFuture;
import com.torrazo.systemconsole.internal.plugin.jtag.ExecutorMasterAgent;
import com.torrazo.systemconsole.internal.plugin.jtag.JNILock;
import com.torrazo.systemconsole.internal.plugin.jtag.JtagExecutor;

import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.Future;

class Nios2AvalonAgent extends ExecutorMasterAgent {

	private final OciClient oci;
	private IMasterChannelFactory.EndianFlavour endian;
	/**
	 * Records whether the pause in the last lock succeeded, so unlock resumes only a pause this
	 * agent actually made.
	 */
	private boolean autoPause = false;

	Nios2AvalonAgent(OciClient oci) {
		this.oci = oci;
		// Memory is treated as little endian until setEndian changes it.
		this.endian = IMasterChannelFactory.EndianFlavour.LITTLE_ENDIAN;
	}

	void setEndian(IMasterChannelFactory.EndianFlavour endian) {
		this.endian = endian;
	}

	@Override
	protected IMasterChannelFactory.EndianFlavour getEndianFlavour() {
		return endian;
	}

	@Override
	protected Set<IMemoryService.TransferSize> getTransferSizes() {
		return EnumSet.of(IMemoryService.TransferSize.TRANSFER_8, IMemoryService.TransferSize.TRANSFER_16,
				IMemoryService.TransferSize.TRANSFER_32);
	}

	@Override
	protected int getSplitSize() {
		return OciMemoryService.MAX_TRANSACTION_SIZE;
	}

	@Override
	protected IJtagChannel getChannel() {
		return null;
	}

	@Override
	protected void open(boolean forInfo) throws Exception {
		oci.open();
	}

	@Override
	protected void close() {
		oci.close();
	}

	@SuppressWarnings("restriction")
	@Override
	protected void lock(int timeout) throws ChannelException,
			InterruptedException {
		// JNI is a mess. Don't let messages overlap.
		synchronized (JNILock.getInstance()) {
			Nios2Debug client = oci.getClient();
			client.lock();
			try {
				// An automatic pause adds to the client's auto-pause count and enters debug mode
				// only if the processor is not already paused; on failure the client lock is still
				// held.
				client.pauseProcessor(false, true);
				autoPause = true;
			} catch (Exception ignored) {
				autoPause = false;
			}
		}
	}

	@SuppressWarnings("restriction")
	@Override
	protected void unlock() throws ChannelException {
		// JNI is a mess. Don't let messages overlap.
		synchronized (JNILock.getInstance()) {
			Nios2Debug client = oci.getClient();
			if (autoPause) {
				try {
					// Drops one automatic pause and leaves debug mode once no pause remains; a
					// failure here is ignored so that client.unlock still runs.
					client.startProcessor(true);
				} catch (Nios2DebugException ignored) {
				}
			}
			client.unlock();
		}
	}

	@Override
	protected ByteBuffer prepareWriteBuffer(JtagExecutor exec, ByteBuffer data,
			int n) {
		ByteBuffer write = exec.allocateBuffer(n);
		write.put(data);
		// Flip sets the limit to the copied length and the position to zero, so the write starts
		// at the first copied byte.
		write.flip();
		return write;
	}

	@SuppressWarnings("restriction")
	@Override
	protected Future<ByteBuffer> submitWrite(int address, int size,
			ByteBuffer data) throws Exception {
		// JNI is a mess. Don't let messages overlap.
		synchronized (JNILock.getInstance()) {
			oci.getClient().writeMemory(address, data, size);
		}
		// The write has already finished, so the future is complete and carries null.
		return new SimpleFuture<ByteBuffer>(null);
	}

	@SuppressWarnings("restriction")
	@Override
	protected Future<ByteBuffer> submitRead(int address, int size,
			ByteBuffer bounce) throws Exception {
		// JNI is a mess. Don't let messages overlap.
		synchronized (JNILock.getInstance()) {
			int n = oci.getClient().readMemory(address, bounce, size);
			// Nios2Debug.readMemory leaves the buffer position unchanged, so it is advanced here
			// by the byte count it reports.
			bounce.position(bounce.position() + n);
		}
		return new SimpleFuture<ByteBuffer>(bounce);
	}
}
