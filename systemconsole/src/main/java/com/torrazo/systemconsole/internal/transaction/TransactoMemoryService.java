/*
 * Provides Transacto memory access for a node by forwarding every read and write to a peer object
 * that openService chooses. If the node offers a debug channel factory, the peer runs over a debug
 * channel on the configured channel number, with timeouts on unless the node's arguments disable
 * them. Otherwise it runs over the input and output streams of a byte stream channel. Peek and
 * poke move single values of up to 32 bits with non-bursting transactions, while the address space
 * region uses bursting sequential transactions for whole buffers.
 */
package com.torrazo.systemconsole.internal.transaction;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IByteStreamChannel;
import com.torrazo.systemconsole.core.services.IByteStreamChannelFactory;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.core.services.IDebugChannel;
import com.torrazo.systemconsole.core.services.IDebugChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.core.services.IPacketChannelFactory;
import com.torrazo.systemconsole.internal.core.AddressSpace32;
import com.torrazo.systemconsole.internal.core.services.MemoryService;
import com.torrazo.systemconsole.internal.utilities.SystemConsoleArguments;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;

public class TransactoMemoryService extends MemoryService implements
        IMemoryService, ITransaction {

    /**
     * Packet port number for the debug-channel path; it is 0 when the service is built with the
     * one-argument constructor.
     */
    private int channel = 0;
    private IByteStreamChannel bytes;
    /**
     * Null until openService runs, so every transaction, peek, poke and region access needs the
     * service opened first.
     */
    private ITransaction transactoPeer;
    private IDebugChannelFactory dcf;
    /**
     * openService sets only one of debugChannel and bytes, depending on which factory the node
     * offers; closeService closes whichever one exists.
     */
    private IDebugChannel debugChannel;


    public TransactoMemoryService(ISystemNode node) {
        this(node, 0);
    }

    public TransactoMemoryService(ISystemNode node, int channel) {
        super(node);
        // Registers this instance on the node under both interfaces, so lookups of either one on
        // the node return it.
        node.putInterface(IMemoryService.class, this);
        node.putInterface(ITransaction.class, this);
        this.channel = channel;
    }

    protected IRegion createRegion() {
        return new TransactoAddressSpace();
    }

    // /////////////////////////////////////////////////////////////////////////
    // ITransaction implementation
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public int readMemory(TransactionType type, long address, ByteBuffer data)
            throws Exception {

        return transactoPeer.readMemory(type, address, data);
    }

    @Override
    public int writeMemory(TransactionType type, long address, ByteBuffer data)
            throws Exception {
        return transactoPeer.writeMemory(type, address, data);
    }

    @Override
    public void noTransaction() throws Exception {
        transactoPeer.noTransaction();
    }

    // /////////////////////////////////////////////////////////////////////////
    // EOF ITransaction implementation
    // /////////////////////////////////////////////////////////////////////////

    protected void closeService() {
        if (this.debugChannel != null) {
            this.debugChannel.close();
        }
        if (this.bytes != null) {
            this.bytes.close();
        }
    }

    protected void openService() throws Exception {
        dcf = node.getInterface(IDebugChannelFactory.class);
        boolean timeoutEnabled = true;
        String[] rawArgs = node.getInterface(String[].class);
        
        // Timeouts stay enabled when the node provides no argument array.
        if (rawArgs != null) {
            SystemConsoleArguments args = new SystemConsoleArguments(rawArgs);
            timeoutEnabled = !args.isTimeoutDisabled();
        }

        if (dcf != null) {
            // The claim names only the port number and lists no address ranges.
            final IPacketChannelFactory.PacketClaim claim = new IPacketChannelFactory.PacketClaim(channel);
            debugChannel = dcf.create(Collections.singletonList(claim));
            transactoPeer = new TransactionOverDebugChannel(this.debugChannel,
                    this.channel, timeoutEnabled);
            return;
        }
        
        IByteStreamChannelFactory factory = node
                .getInterface(IByteStreamChannelFactory.class);
        if (factory == null)
            throw new Exception("No IByteStreamChannelFactory found");

        bytes = factory.create(null);
        InputStream in = bytes.getInput();
        OutputStream out = bytes.getOutput();

        transactoPeer = new TransactionOverPackets(in, out, 0);
    }

    public TransferSize maximumPeekSize() {
        return TransferSize.TRANSFER_32;
    }

    public TransferSize maximumPokeSize() {
        return TransferSize.TRANSFER_32;
    }

    /**
     * Narrows the buffer to size bytes from its position for the read, then restores both position
     * and limit, so the caller reads the value from where it started. Example: position 8, limit
     * 64 and a 32-bit size give limit 12 during the read, then position 8 and limit 64 again.
     */
    public void peek(IAddress address, ByteBuffer data, TransferSize size)
            throws Exception {
        int oldLimit = data.limit();
        int newLimit = data.position() + size.getSizeInBytes();
        data.mark();
        data.limit(newLimit);
        transactoPeer.readMemory(TransactionType.NonBurstingRead,
                address.getLowerValue(), data);
        data.reset();
        data.limit(oldLimit);
    }

    /**
     * Uses the same narrowing as peek; the buffer's position and limit come back unchanged after
     * the write.
     */
    protected void doPoke(IAddress address, ByteBuffer data, TransferSize size)
            throws Exception {
        int oldLimit = data.limit();
        int newLimit = data.position() + size.getSizeInBytes();
        data.mark();
        data.limit(newLimit);
        transactoPeer.writeMemory(TransactionType.NonBurstingWrite,
                address.getLowerValue(), data);
        data.reset();
        data.limit(oldLimit);

    }

    public Class<? extends IChannelService> getFlavor() {
        return IMemoryService.class;
    }

    class TransactoAddressSpace extends AddressSpace32 {

        public TransactoAddressSpace() {
            super(null, 0, Integer.MAX_VALUE);
        }

        /**
         * Matches the little-endian flavour that TransactoMasterChannelFactory reports.
         */
        public ByteOrder getByteOrder() {
            return ByteOrder.LITTLE_ENDIAN;
        }

        /**
         * The whole remaining buffer is passed to the peer as one bursting sequential read at the
         * lower address word.
         */
        public void read(IAddress address, ByteBuffer data) throws Exception {
            TransactoMemoryService.this.transactoPeer.readMemory(
                    TransactionType.BurstingReadSequentialAddress,
                    address.getLowerValue(), data);
        }

        public void write(IAddress address, ByteBuffer data) throws Exception {
            TransactoMemoryService.this.transactoPeer.writeMemory(
                    TransactionType.BurstingWriteSequentialAddress,
                    address.getLowerValue(), data);
        }
    }
}
