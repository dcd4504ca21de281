package com.torrazo.systemconsole.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A processor register; values are read and written as bytes in getByteOrder().
 */
public interface IRegister {
    ByteOrder getByteOrder();
    void setValue(ByteBuffer value) throws Exception;
    void getValue(ByteBuffer value) throws Exception;
}
