/*
 * Carries a node's memory reads, writes and pokes to a 32-bit address space that a subclass
 * supplies through createRegion(). The space is created on the first call that needs it. Each
 * public transfer first checks three things: the service is open, the buffer holds enough bytes,
 * and the region accepts the address range. Reads and writes are cut into region calls of at most
 * MAX_REGION_TRANSFER bytes, each on a duplicate of the caller's buffer. A poke goes whole to the
 * subclass's doPoke().
 */
package com.torrazo.systemconsole.internal.core.services;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.internal.core.Address32;
import com.torrazo.systemconsole.internal.core.AddressSpace32;
import com.torrazo.systemconsole.internal.core.ChannelService;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A memory service over the address space its subclass creates (createRegion()).
 * readMemory/writeMemory transfer n bytes starting at the buffer's position and leave the
 * buffer's position and limit as they were; they are split into region transfers of at most
 * MAX_REGION_TRANSFER bytes.
 */
public abstract class MemoryService extends ChannelService implements IMemoryService {
    /** Largest transfer handed to the region at once (transactions carry a 16-bit size). */
    static final int MAX_REGION_TRANSFER = 0x8000;

    /**
     * Set once by getRegion() and then reused for every check, transfer and start, length or
     * byte-order query.
     */
    private AddressSpace32 region;

    protected MemoryService(ISystemNode node) {
        super(node);
    }

    protected abstract IRegion createRegion();
    protected abstract void doPoke(IAddress address, ByteBuffer data, TransferSize size) throws Exception;

    /**
     * Synchronized so concurrent first calls create the region only once. Because of the cast,
     * createRegion() must return an AddressSpace32, or a ClassCastException follows.
     */
    private synchronized AddressSpace32 getRegion() {
        if (region == null)
            region = (AddressSpace32) createRegion();
        return region;
    }

    /**
     * Checks that n bytes are available from the position and returns a duplicate limited to them,
     * leaving the caller's position and limit alone. Example: position 4, limit 20 and n 8 give a
     * view from 4 to 12, while n 17 throws.
     */
    private ByteBuffer slice(ByteBuffer data, int n) {
        if (n < 0 || n > data.remaining())
            throw new IllegalArgumentException("Insufficient room in data buffer");
        ByteBuffer part = data.duplicate();
        part.limit(part.position() + n);
        return part;
    }

    private void checkOpen() throws Exception {
        if (!isOpen())
            throw new Exception("The memory service of " + node.getName() + " is not open");
    }

    /**
     * Makes no open or range check of its own; writeMemory() makes them before calling it.
     */
    protected void doWrite(IAddress address, ByteBuffer data, int n) throws Exception {
        long a = address.getLowerValue();
        // Example: n = 0x10010 makes three region writes of 0x8000, 0x8000 and 0x10 bytes, at a, a
        // + 0x8000 and a + 0x10000, each from the matching offset in the buffer.
        for (int done = 0; done < n; done += MAX_REGION_TRANSFER) {
            ByteBuffer part = data.duplicate();
            part.position(data.position() + done);
            part.limit(part.position() + Math.min(MAX_REGION_TRANSFER, n - done));
            getRegion().write(createAddress(a + done), part);
        }
    }

    public int readMemory(IAddress address, ByteBuffer data, int n) throws Exception {
        checkOpen();
        // Called only for its size check; the returned view is unused because each chunk below
        // builds its own.
        slice(data, n);
        getRegion().checkAccess(address, n);
        long a = address.getLowerValue();
        for (int done = 0; done < n; done += MAX_REGION_TRANSFER) {
            ByteBuffer part = data.duplicate();
            part.position(data.position() + done);
            part.limit(part.position() + Math.min(MAX_REGION_TRANSFER, n - done));
            getRegion().read(createAddress(a + done), part);
        }
        return n;
    }

    public void writeMemory(IAddress address, ByteBuffer data, int n) throws Exception {
        checkOpen();
        slice(data, n);
        getRegion().checkAccess(address, n);
        doWrite(address, data, n);
    }

    /**
     * Writes one transfer of the given size at an address aligned to it.
     */
    public void poke(IAddress address, ByteBuffer data, TransferSize size) throws Exception {
        checkOpen();
        // The mask tests alignment for a power-of-two size. Example: a 4-byte poke at 0x1002 gives
        // 0x1002 & 3 = 2 and is refused.
        if ((address.getLowerValue() & (size.getSizeInBytes() - 1)) != 0)
            throw new IllegalArgumentException("Bad address alignment");
        getRegion().checkAccess(address, size.getSizeInBytes());
        doPoke(address, slice(data, size.getSizeInBytes()), size);
    }

    public ByteOrder getByteOrder() {
        return getRegion().getByteOrder();
    }

    public IAddress createAddress(long address) {
        return new Address32(address);
    }

    public IAddress getStart() {
        return getRegion().getStart();
    }

    public long getLength() {
        return getRegion().getLength();
    }

    public Class<? extends IChannelService> getFlavor() {
        return IMemoryService.class;
    }
}
