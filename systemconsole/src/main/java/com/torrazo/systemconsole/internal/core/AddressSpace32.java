package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegion;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A region of a 32-bit address space: size bytes from base. read/write transfer the bytes
 * between the position and the limit of the buffer.
 */
public abstract class AddressSpace32 implements IRegion {
    private final long base;
    private final long size;

    /**
     * @param parent not kept (the memory services pass null)
     */
    protected AddressSpace32(Object parent, long base, long size) {
        // The region may end exactly at the top of the space: base 0xFFFFF000 with size 0x1000 is
        // accepted; one more byte is rejected.
        if (base < 0 || size < 0 || base + size > 0x100000000L)
            throw new IllegalArgumentException("Region does not fit in a 32-bit address space");
        this.base = base;
        this.size = size;
    }

    public abstract ByteOrder getByteOrder();
    public abstract void read(IAddress address, ByteBuffer data) throws Exception;
    public abstract void write(IAddress address, ByteBuffer data) throws Exception;

    public IAddress getStart() {
        return new Address32(base);
    }

    public long getLength() {
        return size;
    }

    /**
     * @throws IllegalArgumentException if the n bytes at address are not all in the region
     */
    public void checkAccess(IAddress address, long n) {
        long a = address.getValue().longValue();
        // A zero-byte access at the region's end passes; a negative count always fails.
        if (n < 0 || a < base || a + n > base + size)
            throw new IllegalArgumentException(String.format(
                    "Access of %d bytes at 0x%X is outside the region 0x%X..0x%X", n, a, base, base + size - 1));
    }
}
