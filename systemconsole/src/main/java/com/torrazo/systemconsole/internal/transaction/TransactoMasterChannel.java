/*
 * Turns memory reads and writes on 32-bit addresses into Transacto request packets, sends them
 * over one packet port of a debug channel, and gathers the replies into futures. Each access is
 * first checked against the channel's claims. splitTransaction then cuts it into bursts that fit
 * the 16-bit size field and that neither start at an address with low bits 01 nor end at one with
 * low bits 10. fillHeader gives each burst an 8-byte header. A PendingRead or PendingWrite wraps
 * the per-burst futures and checks every reply's length on completion.
 */
package com.torrazo.systemconsole.internal.transaction;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IDebugChannel;
import com.torrazo.systemconsole.core.services.IMasterChannel;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.internal.core.MultiFuture;
import com.torrazo.systemconsole.internal.core.SimpleFuture;
import com.torrazo.systemconsole.internal.core.phyhelper.BaseChannel;
import com.torrazo.systemconsole.internal.core.services.MasterChannelHelper;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The claims and the debug channel are fixed for the channel's life. The two multi-byte read and
 * write methods are synchronized, so the burst-issuing loops of two such calls on one channel
 * never interleave.
 */
public class TransactoMasterChannel extends BaseChannel implements
        IMasterChannel {
    /**
     * Request format: [0:0] Transaction code [1:1] Reserved: must be 0x00 [3:2]
     * Transaction size [7:4] Transaction address, unsigned 32-bit integer, set
     * to the lowest address targeted by the transaction. [n:8] 0 bytes to many
     * bytes write data if transaction is a write
     */
    public static final int REQUEST_PACKET_HEADER_SIZE = 8;
    /**
     * Response format: [0:0] Transaction code [1:1] Transaction status [3:2]
     * Transaction size [n:4] 0 bytes to many read data bytes if transaction is
     * a read, otherwise this packet is extremely similar to the request packet
     * with the transaction data fields omitted
     */
    public static final int RESPONSE_PACKET_HEADER_SIZE = 4;

    /**
     * Largest value the 16-bit size field written by fillHeader can hold.
     */
    public static final int MAX_TRANSACTION_SIZE = 0x0000FFFF;
    /**
     * Largest multiple of 4 that is not above MAX_TRANSACTION_SIZE. splitTransaction uses it as
     * the size of full middle bursts and as the cutoff between its short and long cases.
     */
    public static final int MAX_TRANSACTION_SIZE_ALIGNED = 0x0000FFFC;

    /**
     * Top of the 32-bit address space. splitTransaction rejects any span whose first or last byte
     * lies above it.
     */
    public static final long BIGGEST_ADDRESS = 0x00000000FFFFFFFFL;

    private final TransactoMasterChannelFactory factory;
    private final IDebugChannel debugChannel;
    /**
     * Address ranges this channel may touch; every access is checked against them before any
     * packet is built.
     */
    private final IMasterChannelFactory.MasterClaim[] claims;
    /**
     * Flips to false on the first doClose, so the debug channel is closed at most once.
     */
    private final AtomicBoolean open = new AtomicBoolean(true);

    /**
     * The number of the packet port over which Transacto is being communicated
     * Should be fixed for the lifetime of the channel
     */
    private final int CHANNEL_NUMBER;

    public TransactoMasterChannel(TransactoMasterChannelFactory factory,
            IMasterChannelFactory.MasterClaim[] claims, IDebugChannel debugChannel, int channelNumber) {
        // The same debug channel is handed to BaseChannel and kept here for issuing commands.
        super(debugChannel);
        this.factory = factory;
        this.debugChannel = debugChannel;
        this.claims = claims;
        this.CHANNEL_NUMBER = channelNumber;
    }

    /**
     * Issues a single header-only read burst of size.getSizeInBytes() bytes. The debug channel is
     * told to expect that many reply bytes, and PendingRead rejects a reply of any other length.
     * Example: a 32-bit read at 0x2004 sends the code, 0, size 4 and address 0x2004.
     */
    @Override
    public Future<ByteBuffer> readMemory(IAddress address, IMemoryService.TransferSize size)
            throws ChannelException {
        checkTransferSizeAndAddressAlignment(address, size);
        checkValidAccess(address, size.getSizeInBytes(), false);

        final ByteBuffer readRequest = ByteBuffer
                .allocate(TransactoMasterChannel.REQUEST_PACKET_HEADER_SIZE);

        fillHeader(readRequest, TransactionType.BurstingReadSequentialAddress,
                size.getSizeInBytes(), address);
        // flip sets the limit to the 8 written bytes and the position back to 0, so the whole
        // header is sent.
        readRequest.flip();

        final Future<ByteBuffer> future = debugChannel.executeCommand(
                readRequest, CHANNEL_NUMBER, false, size.getSizeInBytes());

        final List<Future<ByteBuffer>> futures = new LinkedList<Future<ByteBuffer>>();
        futures.add(future);

        return new PendingRead(futures, size.getSizeInBytes());
    }

    /**
     * Checks the claims first, then returns an already-completed empty buffer for n of 0 without
     * any traffic. Otherwise it issues one read per split burst, advancing the address by each
     * burst's size. PendingRead checks each reply against its own burst size. Example: 6 bytes at
     * 0x1001 become reads of 1, 4 and 1 bytes at 0x1001, 0x1002 and 0x1006.
     */
    @Override
    public synchronized Future<ByteBuffer> readMemory(IAddress address, int n)
            throws ChannelException {
        checkValidAccess(address, n, false);
        if (n == 0)
            return new SimpleFuture<ByteBuffer>(ByteBuffer.allocate(0));
        BigInteger baseAddress = address.getValue();
        // Throws ChannelException if the span runs past the 32-bit address space.
        int transactionSizes[] = splitTransaction(baseAddress, n);
        final List<Future<ByteBuffer>> futures = new LinkedList<Future<ByteBuffer>>();

        for (int i = 0; i < transactionSizes.length; i++) {
            final ByteBuffer readRequest = ByteBuffer
                    .allocate(TransactoMasterChannel.REQUEST_PACKET_HEADER_SIZE);

            fillHeader(readRequest,
                    TransactionType.BurstingReadSequentialAddress,
                    transactionSizes[i],
                    factory.createAddress(baseAddress.longValue()));
            readRequest.flip();

            final Future<ByteBuffer> future = debugChannel.executeCommand(
                    readRequest, CHANNEL_NUMBER, false, transactionSizes[i]);
            futures.add(future);
            baseAddress = baseAddress
                    .add(BigInteger.valueOf(transactionSizes[i]));
        }
        return new PendingRead(futures, transactionSizes);
    }

    /**
     * Sends the header plus exactly size bytes taken from data's position, which leaves data's
     * position advanced by that many bytes. Throws before sending if fewer bytes remain. The reply
     * must be a bare 4-byte response header.
     */
    @Override
    public Future<Void> writeMemory(IAddress address, ByteBuffer data,
            IMemoryService.TransferSize size) throws ChannelException {
        checkTransferSizeAndAddressAlignment(address, size);
        checkValidAccess(address, size.getSizeInBytes(), true);
        if (data.remaining() < size.getSizeInBytes()) {
            throw new ChannelException(
                    "Buffer does not contain enough data to be written");
        }

        // remaining() guaranteed to be at least size.getSizeInBytes()
        final ByteBuffer writeRequest = ByteBuffer
                .allocate(TransactoMasterChannel.REQUEST_PACKET_HEADER_SIZE
                        + size.getSizeInBytes());

        fillHeader(writeRequest, TransactionType.BurstingWriteSequentialAddress,
                size.getSizeInBytes(), address);

        // The request was sized to header plus size bytes, so filling it until full copies exactly
        // size bytes. The remaining() check above keeps data.get() from underflowing.
        while (writeRequest.hasRemaining()) {
            writeRequest.put(data.get());
        }
        writeRequest.flip();

        final Future<ByteBuffer> future = debugChannel.executeCommand(
                writeRequest, CHANNEL_NUMBER, false,
                TransactoMasterChannel.RESPONSE_PACKET_HEADER_SIZE);

        final List<Future<ByteBuffer>> futures = new LinkedList<Future<ByteBuffer>>();
        futures.add(future);

        return new PendingWrite(futures);
    }

    /**
     * Splits the write into transactions and issues them in address order.
     */
    @Override
    public synchronized Future<Void> writeMemory(IAddress address,
            ByteBuffer data) throws ChannelException {
        final int n = data.remaining();
        checkValidAccess(address, n, true);
        // An empty buffer still goes through the claim check above but sends nothing.
        if (n == 0)
            return new SimpleFuture<Void>(null);
        BigInteger baseAddress = address.getValue();
        int transactionSizes[] = splitTransaction(baseAddress, n);
        final List<Future<ByteBuffer>> futures = new LinkedList<Future<ByteBuffer>>();
        for (int i = 0; i < transactionSizes.length; i++) {
            // Narrowing the limit makes put(data) copy only this burst's bytes and advance data
            // past them. Because the sizes sum to n, the limit is back at its original value after
            // the last burst and the position equals it. Example: position 0, limit 6 and sizes 1,
            // 4, 1 give limits 1, 5, 6.
            data.limit(data.position() + transactionSizes[i]);

            final ByteBuffer writeRequest = ByteBuffer
                    .allocate(TransactoMasterChannel.REQUEST_PACKET_HEADER_SIZE
                            + transactionSizes[i]);

            fillHeader(writeRequest,
                    TransactionType.BurstingWriteSequentialAddress,
                    transactionSizes[i],
                    factory.createAddress(baseAddress.longValue()));

            writeRequest.put(data);
            writeRequest.flip();

            final Future<ByteBuffer> future = debugChannel.executeCommand(
                    writeRequest, CHANNEL_NUMBER, false,
                    TransactoMasterChannel.RESPONSE_PACKET_HEADER_SIZE);

            futures.add(future);
            baseAddress = baseAddress
                    .add(BigInteger.valueOf(transactionSizes[i]));
        }
        return new PendingWrite(futures);
    }

    protected void doClose(Exception e) {
        // compareAndSet lets only the first call close the debug channel, even among concurrent
        // calls; later calls do nothing.
        if (open.compareAndSet(true, false)) {
            debugChannel.close();
        }
    }

    /**
     * Check that mode of byte access is supported by Transaco, as well as
     * making sure that the address is aligned appropriately for that mode
     * 
     * @param address
     *            the address to access
     * @param size
     *            the mode of the access
     */
    void checkTransferSizeAndAddressAlignment(IAddress address,
            IMemoryService.TransferSize size) {
        if (!factory.getSupportedTransferSizes().contains(size)) {
            throw new UnsupportedOperationException(
                    size.getSizeInBytes() * 8
                            + "-bit is not a supported transfer size");
        }

        // Only the low 8 bits of the lower address word are needed for the 2- and 4-byte alignment
        // tests.
        int addr = (int) (0xffL & address.getLowerValue());
        boolean ok = false;

        // 8-bit access fits any address. 16-bit access needs bit 0 clear and 32-bit access needs
        // bits 1:0 clear. Example: 0x1006 passes for 16-bit but fails for 32-bit.
        if (size == IMemoryService.TransferSize.TRANSFER_8) {
            ok = true;
        } else if (size == IMemoryService.TransferSize.TRANSFER_16) {
            ok = (addr & 1) == 0;
        } else if (size == IMemoryService.TransferSize.TRANSFER_32) {
            ok = (addr & 3) == 0;
        }

        if (!ok) {
            throw new IllegalArgumentException("Address is not aligned for "
                    + size.getSizeInBytes() * 8 + "-bit access");
        }
    }

    void checkValidAccess(IAddress address, int n, boolean write)
            throws ChannelException {
        // The access rules live in MasterChannelHelper; this method only supplies the claims and
        // the write flag.
        MasterChannelHelper
                .checkValidAccess(address, n, write, claims, 1);
    }

    /**
     * Fill a buffer with a valid Transacto header
     * 
     * @param buffer
     *            Buffer in which to place the header
     * @param type
     *            Transaction type to request
     * @param size
     *            The size of the transaction, for a write this will be the
     *            length of the data content; for a read this will be the length
     *            of response data requests. In both cases this is limited to
     *            16-bit unsigned integers.
     * @param address
     *            The address at which the transaction operates.
     */
    static void fillHeader(ByteBuffer buffer, TransactionType type, int size,
            IAddress address) {
        // The casts keep only the low bits. A size of 0xFFFF becomes short -1 but still writes
        // bytes FF FF, and the address keeps its low 32 bits, which is enough for any address up
        // to BIGGEST_ADDRESS.
        final byte transactionCode = (byte) type.getTypeValue();
        final short transactionSize = (short) size;
        final int transactionAddress = address.getValue().intValue();

        // Header fields are big-endian whatever the byte order of the memory data, and the buffer
        // keeps this order after return. Example: a 4-byte read at 0x00001000 yields the code, 00,
        // 00 04, 00 00 10 00.
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.put(transactionCode);
        buffer.put((byte) 0);
        buffer.putShort(transactionSize);
        buffer.putInt(transactionAddress);
    }

    /**
     * Split transactions by processing the address space and outputting the
     * required separate bursts
     */
    static int[] splitTransaction(BigInteger baseAddress, long size)
            throws ChannelException {
        // The first byte address, and for a non-empty span the last one, must fit in 32 bits.
        // Example: 8 bytes at 0xFFFFFFFC fail because the last byte would be at 0x100000003.
        if (baseAddress.compareTo(BigInteger.valueOf(BIGGEST_ADDRESS)) > 0) {
            throw new ChannelException("Base address is out of range");
        }
        if (size < 0) {
            throw new ChannelException("Size cannot be a negative number");
        }
        if (size > 0) {
            BigInteger endAddress = baseAddress.add(BigInteger
                    .valueOf(size - 1));
            if (endAddress.compareTo(BigInteger.valueOf(BIGGEST_ADDRESS)) > 0) {
                throw new ChannelException("Address span is out of range");
            }
        }

        int transactionSizes[];
        if (size == 0) {
            transactionSizes = new int[0];
        } else if (size == 1) {
            transactionSizes = new int[1];
            transactionSizes[0] = 1;
        } else {
            // A start address with low bits 01, such as 0x1001, is peeled off as a 1-byte burst.
            final boolean firstAddressCausesInvalidByteenable = (baseAddress
                    .intValue() & 3) == 1;
            // Short case, with at most three pieces. Example: 6 bytes at 0x1001 start at low bits
            // 01 and end at 0x1006 (low bits 10), giving 1, 4, 1. 3 bytes at 0x1000 end at 0x1002
            // and give 2, 1. 4 bytes at 0x1001 give 1, 3.
            if (size <= MAX_TRANSACTION_SIZE_ALIGNED) {
                BigInteger lastAddress = baseAddress.add(BigInteger
                        .valueOf(size - 1));
                // An end address with low bits 10 gets its last byte split off as a separate
                // 1-byte burst.
                final boolean lastAddressCausesInvalidByteenable = (lastAddress
                        .intValue() & 3) == 2;
                if (lastAddressCausesInvalidByteenable) {
                    if (size == 2) {
                        // 1-1
                        transactionSizes = new int[2];
                        transactionSizes[0] = 1;
                        transactionSizes[1] = 1;
                    } else if (firstAddressCausesInvalidByteenable) {
                        // 1-(size-2)-1
                        transactionSizes = new int[3];
                        transactionSizes[0] = 1;
                        transactionSizes[1] = (int) size - 2;
                        transactionSizes[2] = 1;
                    } else {
                        // (size-1)-1
                        transactionSizes = new int[2];
                        transactionSizes[0] = (int) size - 1;
                        transactionSizes[1] = 1;
                    }
                } else {
                    if (firstAddressCausesInvalidByteenable) {
                        // 1-(size-1)
                        transactionSizes = new int[2];
                        transactionSizes[0] = 1;
                        transactionSizes[1] = (int) size - 1;
                    } else {
                        // size
                        transactionSizes = new int[1];
                        transactionSizes[0] = (int) size;
                    }
                }
            } else {
                // Long case. After any 01 start byte is skipped, the first big burst runs to the
                // end of a 0xFFFC-byte window that starts at the address rounded down to a
                // multiple of 4, so the bursts after it start 4-byte aligned. Example: base 0x1000
                // and size 0x10000 give a first burst of 0xFFFC with 4 bytes remaining.
                if (firstAddressCausesInvalidByteenable) {
                    baseAddress = baseAddress.add(BigInteger.ONE);
                }
                BigInteger roundedBaseAddress = baseAddress
                        .and(BigInteger.valueOf(0xffffffffL - 3));
                BigInteger lastAddress = roundedBaseAddress.add(BigInteger
                        .valueOf(MAX_TRANSACTION_SIZE_ALIGNED - 1));
                int firstBigTransactionSize = lastAddress.subtract(baseAddress)
                        .intValue() + 1;

                long remainingSize = size - firstBigTransactionSize
                        - (firstAddressCausesInvalidByteenable ? 1 : 0);

                // Three leftover bytes would end at an address with low bits 10. So they are
                // folded into the first burst and its last byte is split off. Example: 0xFFFF
                // bytes at 0x1000 give 0xFFFE and 1, the last byte being at 0x10FFE.
                if (remainingSize == 3) {
                    firstBigTransactionSize = (int) (firstBigTransactionSize + remainingSize);
                    if (firstAddressCausesInvalidByteenable) {
                        transactionSizes = new int[3];
                        // 1-(firstBigTransactionSize-1)-1
                        transactionSizes[0] = 1;
                        transactionSizes[1] = firstBigTransactionSize - 1;
                        transactionSizes[2] = 1;
                    } else {
                        transactionSizes = new int[2];
                        // (firstBigTransactionSize-1)-1
                        transactionSizes[0] = firstBigTransactionSize - 1;
                        transactionSizes[1] = 1;
                    }
                } else if (firstBigTransactionSize + remainingSize <= MAX_TRANSACTION_SIZE) {
                    firstBigTransactionSize = (int) (firstBigTransactionSize + remainingSize);
                    if (firstAddressCausesInvalidByteenable) {
                        transactionSizes = new int[2];
                        transactionSizes[0] = 1;
                        transactionSizes[1] = firstBigTransactionSize;
                    } else {
                        transactionSizes = new int[1];
                        transactionSizes[0] = firstBigTransactionSize;
                    }
                } else {
                    // A first burst that began unaligned takes 4 more bytes if that keeps it
                    // within 0xFFFF. The rest is then counted in full 0xFFFC-byte bursts.
                    if (firstBigTransactionSize + 4 <= MAX_TRANSACTION_SIZE) {
                        firstBigTransactionSize += 4;
                        remainingSize -= 4;
                    }
                    int numTransactions = 2;
                    // numTransactions starts at 2 to count the first burst and the tail; each full
                    // 0xFFFC-byte burst still left adds one.
                    while (remainingSize > MAX_TRANSACTION_SIZE_ALIGNED) {
                        numTransactions++;
                        remainingSize -= MAX_TRANSACTION_SIZE_ALIGNED;
                    }
                    // A tail of 3 bytes or fewer is merged back with the last full burst. The
                    // merged tail, up to 0xFFFF bytes, is split again below.
                    if (numTransactions > 2 && remainingSize <= 3) {
                        numTransactions--;
                        remainingSize = remainingSize
                                + MAX_TRANSACTION_SIZE_ALIGNED;
                    }
                    // Moves baseAddress past the first burst and each full burst, so the recursive
                    // call splits the tail at its real address.
                    for (int i = 0; i < numTransactions - 1; i++) {
                        baseAddress = baseAddress
                                .add(BigInteger
                                        .valueOf(i == 0 ? firstBigTransactionSize
                                                : MAX_TRANSACTION_SIZE_ALIGNED));
                    }
                    // Example: 0x30000 bytes at 0x0 count two full bursts after the first and
                    // leave a 12-byte tail at 0x2FFF4, yielding 0xFFFC, 0xFFFC, 0xFFFC, 0xC.
                    int lastSizes[] = splitTransaction(baseAddress,
                            remainingSize);
                    // The tail was counted as one slot; a tail split into two pieces needs one
                    // more.
                    numTransactions += lastSizes.length == 2 ? 1 : 0;
                    // A peeled 01 start byte takes the leading slot, which shifts the first big
                    // burst to index 1. Full bursts fill the slots up to the tail, and the tail is
                    // copied to the end.
                    if (firstAddressCausesInvalidByteenable) {
                        numTransactions++;
                        transactionSizes = new int[numTransactions];
                        transactionSizes[0] = 1;
                        transactionSizes[1] = firstBigTransactionSize;
                        for (int i = 2; i < numTransactions - lastSizes.length; i++) {
                            transactionSizes[i] = MAX_TRANSACTION_SIZE_ALIGNED;
                        }
                    } else {
                        transactionSizes = new int[numTransactions];
                        transactionSizes[0] = firstBigTransactionSize;
                        for (int i = 1; i < numTransactions - lastSizes.length; i++) {
                            transactionSizes[i] = MAX_TRANSACTION_SIZE_ALIGNED;
                        }
                    }
                    System.arraycopy(lastSizes, 0, transactionSizes,
                            numTransactions - lastSizes.length,
                            lastSizes.length);
                }
            }
        }

        return transactionSizes;
    }

    /**
     * Future implementation for a read operation
     */
    class PendingRead extends MultiFuture<ByteBuffer, ByteBuffer> {
        /**
         * Kept only so tests can inspect the per-burst futures.
         */
        private final List<Future<ByteBuffer>> futures;
        /**
         * One expected reply length per future, in the same order as futures.
         */
        private final int expectedSizes[];

        PendingRead(List<Future<ByteBuffer>> futures, int... expectSizes) {
            super(futures);
            this.futures = futures;
            this.expectedSizes = expectSizes;
        }

        /**
         * Pairs the i-th reply with the i-th expected size and fails the whole read if any length
         * differs. It then copies every reply, in list order, into one buffer whose byte order is
         * the factory's endian flavour rather than the big-endian header order.
         */
        @Override
        protected ByteBuffer mergeResults(List<ByteBuffer> results)
                throws Exception {
            int totalSize = 0;
            int expectedSize;
            int i = 0;
            for (ByteBuffer result : results) {
                final int size = result.remaining();

                expectedSize = expectedSizes[i++];
                if (size != expectedSize) {
                    throw new Exception(
                            String.format(
                                    "The read response is malformed, expected %d bytes but got %d bytes",
                                    expectedSize, size));
                }
                totalSize += size;
            }

            // Allocated only after every reply length has been checked, and sized to their sum.
            final ByteBuffer completeResult = ByteBuffer.allocate(totalSize);

            for (ByteBuffer result : results) {
                completeResult.put(result);
            }
            completeResult.flip();
            completeResult.order(factory.getEndianFlavour().order());
            return completeResult;
        }

        /**
         * @category test
         * @return the future list from debug channel
         */
        List<Future<ByteBuffer>> getFutureListFromDebugChannelForTest() {
            return futures;
        }
    }

    /**
     * Future implementation for a write operation
     */
    class PendingWrite extends MultiFuture<Void, ByteBuffer> {
        private final List<Future<ByteBuffer>> futures;

        PendingWrite(List<Future<ByteBuffer>> futures) {
            super(futures);
            this.futures = futures;
        }

        /**
         * A write reply carries no data, so each reply must be exactly the 4-byte response header;
         * only its length is checked here.
         */
        @Override
        protected Void mergeResults(List<ByteBuffer> results) throws Exception {
            for (ByteBuffer result : results) {
                if (result.remaining() != TransactoMasterChannel.RESPONSE_PACKET_HEADER_SIZE) {
                    throw new Exception(
                            String.format(
                                    "The write response is malformed, expected %d bytes but got %d bytes",
                                    TransactoMasterChannel.RESPONSE_PACKET_HEADER_SIZE,
                                    result.remaining()));
                }
            }
            return null;
        }

        /**
         * @category test
         * @return the future list from debug channel
         */
        List<Future<ByteBuffer>> getFutureListFromDebugChannelForTest() {
            return futures;
        }

    }
}
