/*
 * Transaction codes carried as the first header byte. The high nibble classifies them, 0x0 for
 * writes and 0x1 for reads. A response code is the request code with bit 7 flipped, with
 * NoTransaction as the exception.
 */
package com.torrazo.systemconsole.internal.transaction;

public enum TransactionType
{
    NonBurstingWrite(0x00),
    BurstingWriteSequentialAddress(0x04),
    BurstingWriteFixedAddress(0x05),
    BurstingWriteLineWrapped4(0x08),
    BurstingWriteLineWrapped8(0x09),
    BurstingWriteLineWrapped16(0x0a),
    NonBurstingRead(0x10),
    BurstingReadSequentialAddress(0x14),
    BurstingReadFixedAddress(0x15),
    BurstingReadLineWrapped4(0x18),
    BurstingReadLineWrapped8(0x19),
    BurstingReadLineWrapped16(0x1a),
    NoTransaction(0x7f),
    NonBurstingWriteResponse(0x80),
    BurstingWriteResponseSequentialAddress(0x84),
    BurstingWriteResponseFixedAddress(0x85),
    BurstingWriteResponseLineWrapped4(0x88),
    BurstingWriteResponseLineWrapped8(0x89),
    BurstingWriteResponseLineWrapped16(0x8a),
    NoTransactionResponse(0x1f);
    
    private final int typeValue;

    private TransactionType(int typeValue)
    {
        this.typeValue = typeValue;
    }

    /**
     * Masks off the low nibble, so every line-wrapped write such as 0x0a also counts as a write.
     */
    public boolean isWriteTransaction()
    {
        return (this.typeValue & 0xf0) == 0x00;
    }

    public boolean isReadTransaction()
    {
        return (this.typeValue & 0xf0) == 0x10;
    }

    public int getTypeValue()
    {
        return this.typeValue;
    }

    /**
     * Write 0x04 maps to 0x84. NoTransaction is special-cased to 0x1f because 0x7f ^ 0x80 would be
     * 0xff.
     */
    public int getResponseValue()
    {
        if (this == NoTransaction)
        {
            return NoTransactionResponse.typeValue;
        }
        return this.typeValue ^ 0x80;
    }

    /**
     * Linear search over all constants. A value with no constant, such as the read response 0x94,
     * gives null.
     */
    public static TransactionType fromValue(int value)
    {
        for (TransactionType t : values())
        {
            if (value == t.getTypeValue())
            {
                return t;
            }
        }
        return null;

    }
};
