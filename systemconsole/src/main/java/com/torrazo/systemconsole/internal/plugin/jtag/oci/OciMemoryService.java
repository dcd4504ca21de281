/*
 * Memory service for a Nios II processor that reads and writes target memory through the shared
 * OciClient. Opening and closing the service forward to the client's counted open and close, and a
 * JTAG freeze forces the service closed. Bulk reads and writes go through a 32-bit address space
 * that splits each transfer into blocks of at most MAX_TRANSACTION_SIZE bytes. Peek and poke
 * perform single 8-, 16- or 32-bit accesses after checking buffer room and alignment. All client
 * calls are made while holding JNILock.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.oci;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.internal.core.AddressSpace32;
import com.torrazo.systemconsole.internal.core.services.MemoryService;
import com.torrazo.systemconsole.internal.plugin.jtag.JNILock;
import com.torrazo.systemconsole.jtag.IJtagDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class OciMemoryService extends MemoryService implements IMemoryService {
    private final OciClient oci;

    OciMemoryService(ISystemNode sldNode, ISystemNode procNode, OciClient oci) {
        super(procNode);
        IJtagDevice device = sldNode.getInterface(IJtagDevice.class);
        if (device != null) {
            IJtagDevice.FreezeListener fl = new IJtagDevice.FreezeListener() {
                @Override
                public void setFrozen(boolean frozen) {
                    // Only a freeze acts; an unfreeze leaves the service as it is.
                    if (frozen)                    	
                        forceClose();
                }
            };

            device.addFreezeListener(fl);
        }
        this.oci = oci;
    }

    protected IRegion createRegion() {
        return new Nios2AddressSpace();
    }
    
    /** override the Service method */
    protected void closeService() {
    	oci.close();
    }

    /** override the Service method - propagate exceptions for the open call */
    protected void openService() throws Exception{
    	oci.open();
    }

    class Nios2AddressSpace extends AddressSpace32 {
        Nios2AddressSpace() {
            super(null, 0, Integer.MAX_VALUE);
        }

        public ByteOrder getByteOrder() {
            synchronized (JNILock.getInstance()) {
                // Endianness is read from the client on every call, so this requires the client to
                // be open.
                return oci.getClient().getBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
            }
        }

        public void read(IAddress a, ByteBuffer b) throws Exception {
            synchronized (JNILock.getInstance()) {
                long addr = a.getLowerValue();
                // For example, a 10000-byte buffer is transferred as blocks of 4096, 4096 and 1808
                // bytes, with the address advancing by the same amounts.
                int nleft = b.remaining();
                while (nleft > 0) {
                    // break up the request into blocks
                    int n = Math.min(nleft, MAX_TRANSACTION_SIZE);
                    oci.getClient().readMemory(addr, b, n);
                    nleft -= n;
                    addr += n;
                    // The buffer position is advanced here after each block, so the next block is
                    // read into the bytes that follow.
                    b.position(b.position() + n);
                }
            }
        }

        /**
         * Mirrors read: the same block splitting, with the buffer position advanced after each
         * block is sent.
         */
        public void write(IAddress a, ByteBuffer b) throws Exception {
            synchronized (JNILock.getInstance()) {
                long addr = a.getLowerValue();
                int nleft = b.remaining();
                while (nleft > 0) {
                    int n = Math.min(nleft, MAX_TRANSACTION_SIZE);
                    oci.getClient().writeMemory(addr, b, n);
                    nleft -= n;
                    addr += n;
                    b.position(b.position() + n);
                }
            }
        }
    }

    /**
     * Largest number of bytes handed to a single client read or write in the block loops.
     */
    static final int MAX_TRANSACTION_SIZE = 4096;

    /**
     * IMemoryService interface
     */
    public TransferSize maximumPeekSize() {
        // Peek and poke are limited to 32-bit transfers at most.
        return IMemoryService.TransferSize.TRANSFER_32;
    }

    public TransferSize maximumPokeSize() {
        return IMemoryService.TransferSize.TRANSFER_32;
    }

    public void peek(IAddress address, ByteBuffer data, TransferSize size) throws Exception {
        synchronized (JNILock.getInstance()) {
            // The argument check runs inside the lock, before any client call.
            long addr = checkMemoryArguments(address, data, size);
            switch (size) {
                case TRANSFER_8:
                    // Each width passes its own third argument: -1 for 8-bit, -2 for 16-bit and 4
                    // for 32-bit, the same values doPoke uses.
                    oci.getClient().readMemory(addr, data, -1);
                    break;
                case TRANSFER_16:
                    oci.getClient().readMemory(addr, data, -2);
                    break;
                case TRANSFER_32:
                    oci.getClient().readMemory(addr, data, 4);
                    break;
            }
        }
    }

    /**
     * Returns the lower address value after checking room and alignment; the room check runs
     * first, for every size. For example, address 0x1002 passes the 16-bit check but fails the
     * 32-bit check, because 0x1002 & 3 is 2. Any size other than the three widths is rejected.
     */
    protected long checkMemoryArguments(IAddress address, ByteBuffer data, TransferSize size) throws IllegalArgumentException {
        long addr = address.getLowerValue();
        if (data.limit() - data.position() < size.getSizeInBytes())
            throw new IllegalArgumentException("Insufficient room in data buffer");
        switch (size) {
            case TRANSFER_8:
                break;
            case TRANSFER_16:
                if ((addr & 1) != 0)
                    throw new IllegalArgumentException("Bad address alignment");
                break;
            case TRANSFER_32:
                if ((addr & 3) != 0)
                    throw new IllegalArgumentException("Bad address alignment");
                break;
            default:
                throw new IllegalArgumentException("Unsupported transfer");
        }
        return addr;
    }

    /**
     * Validates arguments with the same checks as peek, then writes with the matching per-width
     * argument.
     */
    protected void doPoke(IAddress address, ByteBuffer data, TransferSize size) throws Exception {
        synchronized (JNILock.getInstance()) {
            long addr = checkMemoryArguments(address, data, size);
            switch (size) {
                case TRANSFER_8:
                    oci.getClient().writeMemory(addr, data, -1);
                    break;
                case TRANSFER_16:
                    oci.getClient().writeMemory(addr, data, -2);
                    break;
                case TRANSFER_32:
                    oci.getClient().writeMemory(addr, data, 4);
                    break;
            }
        }
    }

}
