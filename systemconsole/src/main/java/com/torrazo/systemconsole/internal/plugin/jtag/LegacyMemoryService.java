/*
 * Adapts a node's master channel to the memory service API, so peek, poke and bulk reads and
 * writes all become futures on one IMasterChannel that each call waits on. openService claims the
 * range from getStart for getLength bytes and opens that channel, and closeService releases it;
 * every read and write uses the channel, so those calls need the service to be open. The channel
 * factory is looked up from the node and cached. The inner address space sends region reads and
 * writes back through the same paths, using little-endian byte order.
 */
package com.torrazo.systemconsole.internal.plugin.jtag;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.core.services.IMasterChannel;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.internal.core.AddressSpace32;
import com.torrazo.systemconsole.internal.core.services.MemoryService;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * Memory service that implements the legacy features of this API.
 * <p>
 * LegacyMemoryService uses the MasterChannel interface to implement
 * method calls that may have been supported in older revisions of
 * the System Console.  As a rule, deprecated methods are not supported,
 * one exception being the readMemory(IAddress, ByteBuffer, int) routine,
 * which for many users is more convenient than the peek method.
 */
public class LegacyMemoryService extends MemoryService implements IMemoryService {

    /**
     * Set lazily by getMasterChannelFactory. checkArguments reads this field directly rather than
     * calling that method.
     */
    private IMasterChannelFactory mcf;
    /**
     * Non-null only between a successful openService and closeService.
     */
    private IMasterChannel chan;

    class LegacyAddressSpace extends AddressSpace32 {

        public LegacyAddressSpace() {
            super(null, 0, Integer.MAX_VALUE);
        }

        @Override
        public ByteOrder getByteOrder() {
            return ByteOrder.LITTLE_ENDIAN;
        }

        @Override
        public void read(IAddress addr, ByteBuffer data) throws Exception {
            // Passes the buffer's remaining byte count, so the whole remaining buffer is filled;
            // readMemory restores the position afterwards.
            LegacyMemoryService.this.readMemory(addr, data, data.remaining());
        }

        @Override
        public void write(IAddress addr, ByteBuffer data) throws Exception {
            LegacyMemoryService.this.writeMemory(addr, data, data.remaining());
        }
    }

    public LegacyMemoryService(ISystemNode node) {
        super(node);
        node.putInterface(IMemoryService.class, null);
    }

    @Override
    protected void openService() throws Exception {
        // A single NORMAL-mode claim covers the service's whole range, and the channel is created
        // for that claim only.
        List<IMasterChannelFactory.MasterClaim> claims = Collections.singletonList(new IMasterChannelFactory.MasterClaim(getStart(), BigInteger.valueOf(getLength()), IMasterChannelFactory.MasterClaim.Mode.NORMAL));
        chan = getMasterChannelFactory().create(claims);
    }

    @Override
    protected void closeService() {
        // The null check makes a second close, or a close after a failed open, do nothing.
        if(chan != null) {
            chan.close();
            chan = null;
        }
    }

    @Override
    protected IRegion createRegion() {
        return new LegacyAddressSpace();
    }

    @Override
    public Class<? extends IChannelService> getFlavor() {
        return IMemoryService.class;
    }
    
    @Override
    public TransferSize maximumPeekSize() {
        try {
            // Keeps the largest supported size by byte count; for example, sizes of 1, 2 and 4
            // bytes yield the 4-byte one. An empty set returns null.
            TransferSize max = null;
            Set<TransferSize> supportedSizes = getMasterChannelFactory().getSupportedTransferSizes();
            for (TransferSize ts : supportedSizes) {
                if (max == null || max.getSizeInBytes() < ts.getSizeInBytes()) {
                    max = ts;
                }
            }
            return max;
        }
        catch(Exception x) {
            // Any failure, such as the node having no factory, falls back to 32-bit transfers.
            return TransferSize.TRANSFER_32;
        }
    }
    
    @Override
    public TransferSize maximumPokeSize() {
        // Writes are capped at the same largest size as reads.
        return maximumPeekSize();
    }
    
    private IMasterChannelFactory getMasterChannelFactory() throws Exception {
        // Once a lookup succeeds, the result is kept. A failed lookup throws and is tried again on
        // the next call.
        if (mcf == null) {
            mcf = node.getInterface(IMasterChannelFactory.class);
            if (mcf == null) {
                throw new Exception("No IMasterChannelFactory found");
            }
        }
        return mcf;
    }


    /*
     * Peek/Poke methods
     */

    @Override
    public void peek(IAddress address, ByteBuffer data, TransferSize size) throws Exception {
        // A peek reads exactly one transfer's worth of bytes at that transfer width.
        readMemory(address, data, size.getSizeInBytes(), size);
    }    

    @Override
    public int readMemory(IAddress address, ByteBuffer data, int n) throws Exception {
        return readMemory(address, data, n, null);
    }

    /**
     * Returns n on success. The buffer's position and limit are always restored, so the bytes land
     * at the caller's original position without advancing it.
     */
    private int readMemory(IAddress address, ByteBuffer data, int n, TransferSize transferSize) throws Exception {
        checkArguments(address, data, n, transferSize);
        int origPosition = data.position();
        int origLimit = data.limit();
        int result = 0;
        try {
            Future<ByteBuffer> future;
            if (transferSize == null) {
                // An untyped read asks for n bytes. A sized read passes only the width, whose byte
                // count equals n when the call comes from peek.
                future = chan.readMemory(address, n);
            }
            else {
                future = chan.readMemory(address, transferSize);
            }
            // Blocks until the channel completes, and any failure from the future propagates to
            // the caller.
            ByteBuffer d = future.get();
            data.put(d); // Overflows if more bytes come back than fit in data
            result = n;
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            // This runs on failure too, so a partly filled buffer keeps its original position and
            // limit.
            data.limit(origLimit);
            data.position(origPosition);
        }
        return result;
    }

    @Override
    protected void doPoke(IAddress address, ByteBuffer data, TransferSize size) throws Exception {
        // Same pattern as peek: one transfer at the given width.
        writeMemory(address, data, size.getSizeInBytes(), size);
    }

    @Override
    protected void doWrite(IAddress address, ByteBuffer data, int n) throws Exception {
        writeMemory(address, data, n, null);
    }

    private void writeMemory(IAddress address, ByteBuffer data, int n, TransferSize transferSize) throws Exception {
        checkArguments(address, data, n, transferSize);

        int origLimit = data.limit();
        int origPosition = data.position();

        try {
            // Narrows the buffer so the channel sees exactly n bytes from the current position;
            // for example, position 8 with n 4 exposes bytes 8 to 11.
            data.limit(data.position()+n);
            Future<Void> future;
            if (transferSize == null) {
                future = chan.writeMemory(address, data);
            }
            else {
                future = chan.writeMemory(address, data, transferSize);
            }
            // Waiting makes the write synchronous and lets its failure surface here before the
            // limit and position are put back.
            future.get();
        } catch (Exception e) {
            throw e;
        }
        finally {
            data.limit(origLimit);
            data.position(origPosition);
        }
    }

    private void checkArguments(IAddress address, ByteBuffer data, int n, TransferSize size) throws IllegalArgumentException {
        // These checks run before the channel is used. The buffer must hold at least n bytes
        // between its position and limit.
        if (data.limit() - data.position() < n) {
            throw new IllegalArgumentException("Insufficient room in data buffer");
        }
        if (size != null) {
            // Size minus one masks the low address bits. For a 4-byte size the mask is 3: address
            // 0x1002 gives 2 and is rejected, and so is n of 6.
            int alignMask = size.getSizeInBytes() - 1;
            if ((address.getLowerValue() & alignMask) != 0) {
                throw new IllegalArgumentException("Bad address alignment");
            }
            if ((n & alignMask) != 0) {
                throw new IllegalArgumentException("Size must be a multiple of the transfer size");
            }
            if (! mcf.getSupportedTransferSizes().contains(size)) {
                throw new IllegalArgumentException("Unsupported transfer size");
            }
        }
    }

}
