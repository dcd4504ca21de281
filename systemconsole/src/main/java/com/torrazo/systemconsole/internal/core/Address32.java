/*
 * Immutable address that compares equal to any IAddress of the same value.
 */
package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.IAddress;
import java.math.BigInteger;

/**
 * An address in a 32-bit address space; values wrap to 32 bits.
 */
public class Address32 implements IAddress {
    private final long address;

    public Address32(long address) {
        // Masking wraps out-of-range input: -1 becomes 0xFFFFFFFF, and 0x100000010 becomes 0x10.
        this.address = address & 0xFFFFFFFFL;
    }

    public long getLowerValue() {
        return address;
    }

    public BigInteger getValue() {
        return BigInteger.valueOf(address);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof IAddress) && ((IAddress) o).getValue().equals(getValue());
    }

    @Override
    public int hashCode() {
        // The cast keeps the low 32 bits, so equal Address32 values hash alike.
        return (int) address;
    }

    @Override
    public String toString() {
        return String.format("0x%08X", address);
    }
}
