package com.torrazo.systemconsole.internal.core.phyhelper;

import com.torrazo.systemconsole.core.services.ChannelClosedException;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IPacketChannel;
import com.torrazo.systemconsole.core.services.IPacketChannelFactory;
import com.torrazo.systemconsole.internal.core.SimpleFuture;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

/**
 * Packet channels over an IPacketDriver (the JTAG PHY).
 * <p>
 * The driver is opened when the first packet channel is created and closed when the last one
 * closes. Packets to send wait in one queue, in the order they were sent; the driver's runner
 * takes them with getSendPacket(). The hardware answers the packets of one channel in order, so
 * a response packet on a channel belongs to the oldest packet taken from the queue on that
 * channel that has no response yet. A channel is enabled in the driver while at least one open
 * packet channel claims it.
 */
public class PhyPacketHelper implements IPacketChannelFactory {

    /** An idle runner with responses outstanding polls again after this many ms. */
    static final int POLL_INTERVAL = 100;

    private final IPacketDriver driver;

    // changed under driverLock (never taken by the runner)
    private final Object driverLock = new Object();
    /**
     * A copy-on-write list, so failed() can copy the list without driverLock.
     */
    private final List<PacketChannel> channels = new CopyOnWriteArrayList<PacketChannel>();
    /**
     * Counts, per channel, the open packet channels that claim it. The driver is enabled at 0 to 1
     * and disabled at 1 to 0.
     */
    private final Map<Integer, Integer> claimCounts = new HashMap<Integer, Integer>();

    // guarded by this
    private final LinkedList<Request> sendQueue = new LinkedList<Request>();
    private final Map<Integer, LinkedList<Request>> awaiting = new HashMap<Integer, LinkedList<Request>>();
    private Exception closeReason;
    private boolean closing;
    private boolean wakeup;
    private boolean pollDue;

    public PhyPacketHelper(IPacketDriver driver) {
        this.driver = driver;
    }

    /**
     * Creates a packet channel that claims no packet channel: it keeps the driver open.
     */
    public IPacketChannel createWithNoClaims() throws Exception {
        return create(Collections.<PacketClaim> emptyList());
    }

    /**
     * Creates a packet channel that may send on the claimed channels.
     */
    public PacketChannel create(List<PacketClaim> claims) throws Exception {
        // Duplicates are removed so each packet channel counts a channel once, which keeps
        // release's decrements matched.
        List<Integer> claimed = new ArrayList<Integer>();
        if (claims != null)
            for (PacketClaim claim : claims)
                if (!claimed.contains(claim.getChannel()))
                    claimed.add(claim.getChannel());

        synchronized (driverLock) {
            // The first channel after a close clears the state of the previous close or failure,
            // so queue() accepts requests again.
            if (channels.isEmpty()) {
                synchronized (this) {
                    closeReason = null;
                    closing = false;
                }
                driver.openDriver();
            }
            PacketChannel channel = new PacketChannel(claimed);
            channels.add(channel);
            List<Integer> enable = new ArrayList<Integer>();
            for (Integer c : claimed) {
                Integer count = claimCounts.get(c);
                claimCounts.put(c, count == null ? 1 : count + 1);
                // Only channels no other packet channel already claimed are enabled.
                if (count == null)
                    enable.add(c);
            }
            if (!enable.isEmpty())
                driver.enableChannels(enable, true);
            return channel;
        }
    }

    private void release(PacketChannel channel) {
        synchronized (driverLock) {
            // A second release of the same channel finds it gone and changes no counts.
            if (!channels.remove(channel))
                return;
            List<Integer> disable = new ArrayList<Integer>();
            for (Integer c : channel.claimed) {
                int count = claimCounts.get(c) - 1;
                if (count == 0) {
                    claimCounts.remove(c);
                    disable.add(c);
                } else {
                    claimCounts.put(c, count);
                }
            }
            if (!disable.isEmpty())
                driver.enableChannels(disable, false);
            // closing is set in the same lock as the queues are emptied, so queue() refuses new
            // requests before the pending ones fail.
            if (channels.isEmpty()) {
                List<Request> dropped;
                synchronized (this) {
                    closing = true;
                    dropped = takeAllRequests();
                }
                fail(dropped, new ChannelClosedException());
                // Lock order is always driverLock then this; the runner takes only this.
                driver.closeDriver();
            }
        }
    }

    private synchronized Future<ByteBuffer> queue(Request request) throws ChannelException {
        // After an ordinary close, closing is set and closeReason stays null.
        if (closeReason != null || closing)
            throw new ChannelClosedException(closeReason);
        sendQueue.add(request);
        notifyWaitingThreads();
        return request.future;
    }

    /**
     * Wakes the runner waiting in waitUntilNextPoll() or getSendPacket(true).
     */
    public synchronized void notifyWaitingThreads() {
        // The flag keeps a notify that came while the runner was busy, so its next
        // waitUntilNextPoll returns at once.
        wakeup = true;
        notifyAll();
    }

    /**
     * The exception the runner failed with, null if the driver was closed normally.
     */
    public synchronized Exception getHelperCloseReason() {
        return closeReason;
    }

    /**
     * The size of the response packet expected next on channel, 0 if none is expected.
     */
    public synchronized int getExpectedReceiveSize(int channel) {
        LinkedList<Request> q = awaiting.get(channel);
        // Responses come in order, so the oldest awaiting request gives the size of the next
        // response.
        return (q == null || q.isEmpty()) ? 0 : q.getFirst().respSize;
    }

    /**
     * Completes the oldest request awaiting a response on channel. A packet nobody awaits is dropped.
     */
    public void processResponsePacket(ByteBuffer data, int channel) {
        Request request;
        synchronized (this) {
            LinkedList<Request> q = awaiting.get(channel);
            // The oldest request is removed even before its future is set; a channel with nothing
            // awaited yields null.
            request = (q == null) ? null : q.poll();
        }
        if (request != null)
            request.future.set(data);
    }

    /**
     * The runner stopped because of e: every request fails and the packet channels close with e
     * (on another thread, because closing the last channel stops the runner and waits for it).
     */
    public void failed(final Exception e) {
        List<Request> dropped;
        boolean closed;
        synchronized (this) {
            // If release is already closing, this is an ordinary close. The reason is not recorded
            // and no channel is closed again, but the requests still fail with e.
            closed = closing;
            if (!closed)
                closeReason = e;
            dropped = takeAllRequests();
        }
        fail(dropped, e);
        if (closed)
            return;
        // Only the channels open now are closed.
        final List<PacketChannel> open = new ArrayList<PacketChannel>(channels);
        // A daemon thread, so it does not keep the JVM running.
        Thread closer = new Thread("JTAG phy channel close") {
            public void run() {
                for (PacketChannel channel : open)
                    channel.close(e);
            }
        };
        closer.setDaemon(true);
        closer.start();
    }

    private List<Request> takeAllRequests() {
        List<Request> all = new ArrayList<Request>(sendQueue);
        sendQueue.clear();
        for (LinkedList<Request> q : awaiting.values())
            all.addAll(q);
        awaiting.clear();
        return all;
    }

    private static void fail(List<Request> requests, Exception e) {
        for (Request r : requests)
            r.future.setException(e);
    }

    /**
     * Response bytes the runner should read besides those of the packets it sends: after an
     * idle poll interval, the responses still outstanding (once per poll).
     */
    public synchronized int getExpectedAsyncBytes() {
        // pollDue is set only by a wait that ended with no notify, and is cleared here, so the
        // bytes are counted once per poll. For example, two outstanding responses of 8 and 4 bytes
        // give 12.
        if (!pollDue)
            return 0;
        pollDue = false;
        int bytes = 0;
        for (LinkedList<Request> q : awaiting.values())
            for (Request r : q)
                bytes += r.respSize;
        return bytes;
    }

    /**
     * The next packet to send, or null if none is queued and wait is false (or the waiting
     * thread is interrupted). The packet then awaits its response.
     */
    public synchronized ISendPacket getSendPacket(boolean wait) {
        while (true) {
            Request r = sendQueue.poll();
            if (r != null) {
                // The request is not sent and does not await a response.
                if (r.future.isDone())
                    continue; // cancelled before it was sent
                // With no response expected, the future completes with an empty buffer as soon as
                // the packet is taken.
                if (r.respSize == 0) {
                    r.future.set(ByteBuffer.allocate(0));
                } else {
                    // One FIFO per channel, matching the order in which the hardware answers.
                    LinkedList<Request> q = awaiting.get(r.channel);
                    if (q == null) {
                        q = new LinkedList<Request>();
                        awaiting.put(r.channel, q);
                    }
                    q.add(r);
                }
                return r;
            }
            if (!wait)
                return null;
            try {
                // There is no timeout here: only queue() or notifyWaitingThreads() wakes the
                // runner, and any other wakeup loops back to the queue.
                wait();
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the runner's loop sees it and ends.
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    /**
     * Blocks the idle runner until it is notified or timeout ms pass; with responses outstanding
     * it waits at most POLL_INTERVAL and then asks for them (getExpectedAsyncBytes). An interrupt
     * ends the wait with the thread's interrupt flag set, so the runner's loop ends.
     */
    public synchronized void waitUntilNextPoll(int timeout) throws InterruptedException {
        // A pending wakeup, or a timeout of 0 or less, returns at once. Either way wakeup is
        // cleared.
        if (!wakeup && timeout > 0) {
            boolean outstanding = false;
            for (LinkedList<Request> q : awaiting.values())
                outstanding |= !q.isEmpty();
            // For example, a timeout of 1000 with responses outstanding waits 100 ms.
            long wait = outstanding ? Math.min(timeout, POLL_INTERVAL) : timeout;
            try {
                wait(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            if (!wakeup && outstanding)
                pollDue = true;
        }
        wakeup = false;
    }

    /**
     * A packet channel of this helper; it sends on the channels it claims.
     */
    public class PacketChannel extends BaseChannel implements IPacketChannel {
        private final List<Integer> claimed;

        PacketChannel(List<Integer> claimed) {
            // No parent: this closes only through close() or failed().
            super(null);
            this.claimed = claimed;
        }

        /**
         * Queues a packet to send on channel (the data is copied).
         *
         * @param hardwareWontBlock true if the hardware consumes the packet without waiting for
         *            anything else (it cannot stall the downstream FIFO)
         * @param respSize the size of the response packet, 0 if there is none
         * @return the response packet
         */
        public Future<ByteBuffer> send(ByteBuffer data, int channel, boolean hardwareWontBlock, int respSize)
                throws ChannelException {
            if (!isOpen())
                throw closedException();
            // Only the channels claimed at create may be used.
            if (!claimed.contains(channel))
                throw new ChannelException("Packet channel " + channel + " is not claimed");
            if (respSize < 0)
                throw new IllegalArgumentException("Negative response size");
            // The bytes from position to limit are copied through a duplicate. The caller's
            // position is unchanged, and later changes to data do not reach the queued packet.
            ByteBuffer copy = ByteBuffer.allocate(data.remaining());
            copy.put(data.duplicate());
            copy.flip();
            return queue(new Request(channel, copy, respSize, hardwareWontBlock));
        }

        protected void doClose(Exception exception) {
            // BaseChannel runs doClose once, so the claims are released once.
            release(this);
        }
    }

    /**
     * Its future completes with the response, with an empty buffer when respSize is 0, or with the
     * exception of a close or failure.
     */
    static class Request implements ISendPacket {
        private final int channel;
        private final ByteBuffer data;
        private final int respSize;
        private final boolean hardwareWontBlock;
        private final SimpleFuture<ByteBuffer> future = new SimpleFuture<ByteBuffer>();

        Request(int channel, ByteBuffer data, int respSize, boolean hardwareWontBlock) {
            this.channel = channel;
            this.data = data;
            this.respSize = respSize;
            this.hardwareWontBlock = hardwareWontBlock;
        }

        public int getChannel() {
            return channel;
        }

        public ByteBuffer getData() {
            // Each call returns a fresh view from the packet start; reading it does not move this
            // buffer.
            return data.duplicate();
        }

        public int getRespSize() {
            return respSize;
        }

        public boolean isHardwareWontBlock() {
            return hardwareWontBlock;
        }
    }
}
