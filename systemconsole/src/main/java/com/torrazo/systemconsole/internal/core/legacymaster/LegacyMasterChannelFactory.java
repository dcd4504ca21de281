/*
 * Builds master channels on top of one IMemoryService. create checks the requested claims against
 * the address space and against every open channel's claims, and the first channel also opens the
 * memory service and starts one worker thread that all channels share. Each read or write checks
 * the channel state, claims, size and alignment on the caller's thread, copies any data to write,
 * then submits the access to the worker. Accesses therefore run one at a time in submission order,
 * and the caller gets a Future. When the last channel closes, closing the memory service is queued
 * behind pending accesses and the worker is shut down. The channel list and worker are guarded by
 * the factory's monitor.
 */
package com.torrazo.systemconsole.internal.core.legacymaster;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.core.services.ChannelBusyException;
import com.torrazo.systemconsole.core.services.ChannelClosedException;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IMasterChannel;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.internal.core.Address32;
import com.torrazo.systemconsole.internal.core.phyhelper.BaseChannel;
import com.torrazo.systemconsole.internal.core.services.MasterChannelHelper;
import com.torrazo.systemconsole.internal.core.services.MemoryService;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Master channels over a memory service that has no master channels of its own (a version 0
 * JTAG PHY). The memory service is open while a channel is open; the accesses of all channels
 * run in order on one worker thread, attached to the system executor.
 */
public class LegacyMasterChannelFactory implements IMasterChannelFactory {
    /**
     * 2^32 = 4294967296 bytes, the span of 32-bit addresses.
     */
    private static final BigInteger ADDRESS_SPACE_SIZE = BigInteger.ONE.shiftLeft(32);

    private final IMemoryService mem;
    private final ISystemExecutor exec;
    private final List<LegacyMasterChannel> channels = new ArrayList<LegacyMasterChannel>();
    /**
     * Non-null only while at least one channel is open. Each channel keeps its own reference to
     * the worker it was created with.
     */
    private ExecutorService worker;

    public LegacyMasterChannelFactory(IMemoryService mem, ISystemExecutor exec) {
        this.mem = mem;
        this.exec = exec;
    }

    public IMasterChannel create(List<MasterClaim> claims) throws Exception {
        // No claims means one NORMAL claim from address 0 covering the whole 2^32 space.
        if (claims == null || claims.isEmpty())
            claims = Collections.singletonList(new MasterClaim(new Address32(0), ADDRESS_SPACE_SIZE, MasterClaim.Mode.NORMAL));
        MasterClaim[] claimArray = claims.toArray(new MasterClaim[claims.size()]);
        MasterChannelHelper.checkClaims(claimArray, ADDRESS_SPACE_SIZE);

        synchronized (this) {
            // Every claim of the new channel is compared with every claim of each open channel.
            // One incompatible pair rejects the request before the memory service is opened or a
            // channel is made.
            for (LegacyMasterChannel other : channels)
                for (MasterClaim claim : claimArray)
                    for (MasterClaim otherClaim : other.claims)
                        if (!claim.isCompatible(otherClaim))
                            throw new ChannelBusyException("Another channel holds a conflicting claim");
            // If mem.open throws, no worker or channel is created and the exception reaches the
            // caller.
            if (channels.isEmpty()) {
                mem.open();
                worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "Legacy master channel");
                        t.setDaemon(true);
                        // When exec is null, the worker thread is not registered with any system
                        // executor.
                        if (exec != null)
                            exec.attachThread(t);
                        return t;
                    }
                });
            }
            LegacyMasterChannel channel = new LegacyMasterChannel(claimArray, worker);
            channels.add(channel);
            return channel;
        }
    }

    /** The transfer sizes up to the memory service's largest peek. */
    public Set<IMemoryService.TransferSize> getSupportedTransferSizes() {
        Set<IMemoryService.TransferSize> sizes = EnumSet.noneOf(IMemoryService.TransferSize.class);
        // For example, with a largest peek of 4 bytes, every transfer size of at most 4 bytes is
        // included.
        int max = mem.maximumPeekSize().getSizeInBytes();
        for (IMemoryService.TransferSize size : IMemoryService.TransferSize.values())
            if (size.getSizeInBytes() <= max)
                sizes.add(size);
        return sizes;
    }

    public IAddress createAddress(long addr) {
        return new Address32(addr);
    }

    public EndianFlavour getEndianFlavour() {
        // Any byte order other than big-endian is reported as little-endian.
        return mem.getByteOrder() == ByteOrder.BIG_ENDIAN ? EndianFlavour.BIG_ENDIAN : EndianFlavour.LITTLE_ENDIAN;
    }

    private void closeChannel(LegacyMasterChannel channel) {
        synchronized (this) {
            // A channel that was already removed is ignored, so closing twice does nothing. The
            // memory service stays open while other channels remain.
            if (!channels.remove(channel) || !channels.isEmpty())
                return;
            // close the memory service after the accesses still queued
            worker.execute(new Runnable() {
                public void run() {
                    try {
                        // Runs on the single worker after every access queued before it. A failure
                        // to close is ignored.
                        mem.close();
                    } catch (Exception e) {
                        // already closed
                    }
                }
            });
            // shutdown lets the queued accesses and the close finish but rejects new work.
            // Clearing the field makes the next create start a fresh worker.
            worker.shutdown();
            worker = null;
        }
    }

    class LegacyMasterChannel extends BaseChannel implements IMasterChannel {
        private final MasterClaim[] claims;
        private final ExecutorService worker;

        LegacyMasterChannel(MasterClaim[] claims, ExecutorService worker) {
            super(null);
            this.claims = claims;
            this.worker = worker;
        }

        protected void doClose(Exception exception) {
            closeChannel(this);
        }

        private void checkAccess(IAddress address, int n, boolean write) throws ChannelException {
            if (!isOpen())
                throw new ChannelClosedException();
            // Validates the access against this channel's own claims only.
            MasterChannelHelper.checkValidAccess(address, n, write, claims, 1);
        }

        private void checkSize(IAddress address, IMemoryService.TransferSize size) {
            if (!getSupportedTransferSizes().contains(size))
                throw new UnsupportedOperationException(size.getSizeInBytes() * 8 + "-bit is not a supported transfer size");
            // The mask relies on sizes being powers of two. A 4-byte access at 0x1002 gives 0x1002
            // & 3 = 2 and is rejected, while 0x1004 gives 0 and is accepted.
            if ((address.getLowerValue() & (size.getSizeInBytes() - 1)) != 0)
                throw new IllegalArgumentException("Address is not aligned for " + size.getSizeInBytes() * 8 + "-bit access");
        }

        private <T> Future<T> submit(Callable<T> access) throws ChannelException {
            // Takes the same lock that closeChannel holds while shutting down the worker, so the
            // open check and the submit happen together with respect to that shutdown.
            synchronized (LegacyMasterChannelFactory.this) {
                if (!isOpen())
                    throw new ChannelClosedException();
                return worker.submit(access);
            }
        }

        private ByteBuffer result(ByteBuffer data) {
            // Multi-byte values read from the returned buffer follow the memory service's byte
            // order.
            data.order(mem.getByteOrder());
            return data;
        }

        public Future<ByteBuffer> readMemory(final IAddress address, final int n) throws ChannelException {
            checkAccess(address, n, false);
            return submit(new Callable<ByteBuffer>() {
                public ByteBuffer call() throws Exception {
                    ByteBuffer data = ByteBuffer.allocate(n);
                    mem.readMemory(address, data, n);
                    return result(data);
                }
            });
        }

        public Future<ByteBuffer> readMemory(final IAddress address, final IMemoryService.TransferSize size) throws ChannelException {
            // Size and alignment are checked before the claims, so an unsupported size fails
            // first.
            checkSize(address, size);
            checkAccess(address, size.getSizeInBytes(), false);
            return submit(new Callable<ByteBuffer>() {
                public ByteBuffer call() throws Exception {
                    ByteBuffer data = ByteBuffer.allocate(size.getSizeInBytes());
                    mem.peek(address, data, size);
                    return result(data);
                }
            });
        }

        public Future<Void> writeMemory(final IAddress address, ByteBuffer data) throws ChannelException {
            // The whole remaining part of the caller's buffer is written.
            final int n = data.remaining();
            checkAccess(address, n, true);
            // Copied on the caller's thread, so the caller may reuse its buffer as soon as this
            // returns. The caller's position moves past the written bytes.
            final ByteBuffer copy = copyOf(data, n);
            return submit(new Callable<Void>() {
                public Void call() throws Exception {
                    mem.writeMemory(address, copy, n);
                    return null;
                }
            });
        }

        public Future<Void> writeMemory(final IAddress address, ByteBuffer data, final IMemoryService.TransferSize size) throws ChannelException {
            checkSize(address, size);
            checkAccess(address, size.getSizeInBytes(), true);
            // Extra bytes beyond the transfer size are neither written nor consumed.
            if (data.remaining() < size.getSizeInBytes())
                throw new ChannelException("Buffer does not contain enough data to be written");
            final ByteBuffer copy = copyOf(data, size.getSizeInBytes());
            return submit(new Callable<Void>() {
                public Void call() throws Exception {
                    // poke is used only when the memory service is a MemoryService. Other
                    // implementations get a plain write of the same bytes.
                    if (mem instanceof MemoryService)
                        ((MemoryService) mem).poke(address, copy, size);
                    else
                        mem.writeMemory(address, copy, size.getSizeInBytes());
                    return null;
                }
            });
        }

        private ByteBuffer copyOf(ByteBuffer data, int n) {
            ByteBuffer copy = ByteBuffer.allocate(n);
            // The duplicate shares the contents but has its own position and limit, so limiting it
            // leaves the caller's limit intact. For example, with position 2 and n 4, bytes 2 to 5
            // are copied and the caller's position becomes 6. flip then makes the copy readable
            // from 0 to n.
            ByteBuffer src = data.duplicate();
            src.limit(src.position() + n);
            copy.put(src);
            copy.flip();
            data.position(data.position() + n);
            return copy;
        }
    }
}
