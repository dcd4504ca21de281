/*
 * Carries transactions as commands on a numbered channel of an IDebugChannel. Each command is an
 * 8-byte big-endian header, followed by the payload for writes. Every call waits on the returned
 * Future in two stages. The first wait is 10 seconds; on timeout it logs a warning and waits again
 * for 50 seconds, or Integer.MAX_VALUE milliseconds when timeouts are disabled. If that second
 * wait also times out, it logs a severe error and throws. noTransaction and readMemory share one
 * header buffer, which each call overwrites and rewinds before sending.
 */
package com.torrazo.systemconsole.internal.transaction;

import com.torrazo.systemconsole.core.services.IDebugChannel;
import com.torrazo.systemconsole.internal.core.SystemConsole;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TransactionOverDebugChannel implements ITransaction
{
    private final IDebugChannel dbg;
    private final int channel;
    /**
     * Header buffer reused by noTransaction and readMemory; writeMemory builds its own packet
     * instead.
     */
    private ByteBuffer hdrBuffer;
    private final int initialTimeOutInMilliseconds = 10 * 1000;
    /**
     * Second wait after the first 10 seconds: 50 000 ms normally, or Integer.MAX_VALUE ms (about
     * 24.8 days) when timeouts are disabled.
     */
    private final int secondaryTimeOutInMilliseconds;
    private final String INIITIAL_TIMEOUT_WARNING="This transaction has not completed in "+initialTimeOutInMilliseconds / 1000 + " seconds.  System Console will keep trying for 50 more seconds.";
    private final String FINAL_TIMEOUT_ERROR="This transaction did not complete in 60 seconds.  System Console is giving up.";
    public TransactionOverDebugChannel(IDebugChannel debugChannel, int channelNumber, boolean timeoutEnabled)
    {
      this.channel = channelNumber;
      this.dbg = debugChannel;
      hdrBuffer = ByteBuffer.allocate(8);
      hdrBuffer.order(ByteOrder.BIG_ENDIAN);
      if(timeoutEnabled)
      {
        secondaryTimeOutInMilliseconds = 50*1000;
      }
      else
      {
        secondaryTimeOutInMilliseconds = Integer.MAX_VALUE;  
      }
    }

    public TransactionOverDebugChannel(IDebugChannel debugChannel, int channelNumber)
    {
        this(debugChannel, channelNumber, true);
    }

    @Override
    public void noTransaction() throws Exception
    {
        // The empty buffer gives a size field of zero, so the header carries just the type and a
        // zero address.
        fillHeader(TransactionType.NoTransaction, 0, ByteBuffer.allocate(0));
        hdrBuffer.rewind();
        // Four bytes of response are expected; the result is only waited on, never inspected.
        Future<ByteBuffer> response = this.dbg.executeCommand(hdrBuffer, this.channel, true,
                                                              4  /*expected size of transaction response*/);
        try
        {
          response.get(initialTimeOutInMilliseconds, TimeUnit.MILLISECONDS);
        }
        catch(TimeoutException timeout)
        {
          SystemConsole.logWarning(INIITIAL_TIMEOUT_WARNING);
          try
            {
              // A TimeoutException here ends the call; other failures from Future.get, such as
              // ExecutionException or InterruptedException, propagate unchanged.
              response.get(secondaryTimeOutInMilliseconds, TimeUnit.MILLISECONDS);
            }
           catch(TimeoutException to)
           {
              SystemConsole.logSevere(FINAL_TIMEOUT_ERROR, to);
              throw new Exception(FINAL_TIMEOUT_ERROR);
           }
         }
    }

    @Override
    public int readMemory(TransactionType type, long address, ByteBuffer data) throws Exception
    {

        // The header's size field is data.remaining(), and the same value is passed as the
        // expected response size.
        int size = this.fillHeader(type, address, data);
        hdrBuffer.rewind();
        Future<ByteBuffer> respFuture = this.dbg.executeCommand(hdrBuffer, this.channel, false, size);
        ByteBuffer response = null;

        try
        {
          response = respFuture.get(initialTimeOutInMilliseconds, TimeUnit.MILLISECONDS);
        }
        catch(TimeoutException timeout)
        {
          SystemConsole.logWarning(INIITIAL_TIMEOUT_WARNING);
          try
            {
              response = respFuture.get(secondaryTimeOutInMilliseconds, TimeUnit.MILLISECONDS);
            }
           catch(TimeoutException to)
           {
              SystemConsole.logSevere(FINAL_TIMEOUT_ERROR, to);
              throw new Exception(FINAL_TIMEOUT_ERROR);
           }
         }
      
        // The whole response must fit in the caller's remaining space, otherwise nothing is copied
        // and the call throws.
        if (response.remaining() > data.remaining())
        {
            throw new Exception("Received more data than expected.");
        }
        // After copying, data is narrowed to exactly the received bytes: with position 0, limit 16
        // and 10 bytes received, data ends at position 0, limit 10, and 10 is returned.
        int position = data.position();
        int received = response.remaining();
        data.put(response);
        data.limit(data.position());
        data.position(position);
        return received;
    }

    @Override
    public int writeMemory(TransactionType type, long start_address, ByteBuffer src) throws Exception
    {
        int dataSize = src.remaining();
        // Packet is header plus payload, so 4 bytes of src give a 12-byte packet.
        ByteBuffer writePacket = ByteBuffer.allocate(8+dataSize);
        writePacket.order(ByteOrder.BIG_ENDIAN);
        // fillHeader rewinds writePacket and fills bytes 0 to 7; the put that follows appends src
        // and consumes it.
        fillHeader(type, start_address, src, writePacket);
        writePacket.put(src);
        writePacket.rewind();
        // Only a 4-byte acknowledgement is awaited, its contents are not checked, and the count
        // returned is the payload size taken before sending.
        Future<ByteBuffer> b = dbg.executeCommand(writePacket, this.channel, false, 4);
        try
        {
          b.get(initialTimeOutInMilliseconds, TimeUnit.MILLISECONDS);
        }
        catch(TimeoutException timeout)
        {
          SystemConsole.logWarning(INIITIAL_TIMEOUT_WARNING);
          try
          {
            b.get(secondaryTimeOutInMilliseconds, TimeUnit.MILLISECONDS);
          }
          catch(TimeoutException to)
          {
            SystemConsole.logSevere(FINAL_TIMEOUT_ERROR, to);
            throw new Exception(FINAL_TIMEOUT_ERROR);
          }
        }
        return dataSize;
    }

    /**
     * Writes the 8-byte header as a type byte, a zero byte, a 16-bit size and a 32-bit address, in
     * the target's byte order. Size keeps only the low 16 bits of remaining() and address only the
     * low 32 bits. Example: NonBurstingRead of 4 bytes at 0x20 gives 10 00 00 04 00 00 00 20.
     */
    protected int fillHeader(TransactionType type, long address, ByteBuffer data, ByteBuffer target)
    {
        char size = (char) data.remaining();
        target.rewind();
        target.put((byte) type.getTypeValue());
        target.put((byte) 0);
        target.putChar(size);
        target.putInt((int) address);
        return size;

    }
    
    /**
     * Same header, written into the shared hdrBuffer.
     */
    protected int fillHeader(TransactionType type, long address, ByteBuffer data)
    {
        return fillHeader(type, address, data, hdrBuffer);

    }
}
