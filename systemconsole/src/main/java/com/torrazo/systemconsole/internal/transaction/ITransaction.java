/*
 * Contract for transactions sent over a link: an empty round trip, plus reads and writes of a
 * buffer at a start address that return a byte count.
 */
package com.torrazo.systemconsole.internal.transaction;

import java.nio.ByteBuffer;

public interface ITransaction
{
  void noTransaction() throws Exception;
  int readMemory(TransactionType tx_type, long start_address, ByteBuffer memory_contents) throws Exception;
  int writeMemory(TransactionType tx_type, long start_address, ByteBuffer memory_contents) throws Exception;
  
}
