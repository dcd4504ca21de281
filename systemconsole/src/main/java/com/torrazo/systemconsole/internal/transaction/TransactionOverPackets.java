/*
 * Runs transactions over an input and output stream pair, framing each request as a packet. A
 * packet is 0x7a, then 0x7c, then the channel byte, then the header and any payload, with a 0x7b
 * marker placed just before the final byte. Every byte sent through transmitBuffer that equals
 * 0x7a to 0x7d is escaped as 0x7d followed by that byte XOR 0x20. Replies are parsed by
 * receiveBuffer, which strips the framing, undoes the escaping and runs under a 60-second
 * watchdog. fillHeader marks hdrBuffer at position 0, which is what lets each sender reset() back
 * to the start.
 */
package com.torrazo.systemconsole.internal.transaction;

import com.torrazo.systemconsole.internal.core.Watchdog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TransactionOverPackets implements ITransaction
{
    private ByteBuffer hdrBuffer;
    /**
     * Four-byte reply buffer, reused by writeMemory and noTransaction.
     */
    private ByteBuffer writeResponse;
    private InputStream in;
    private OutputStream out;
    private int channel;
    private Watchdog watchdog;

    public TransactionOverPackets(InputStream in, OutputStream out, int channel)
    {
        this.in = in;
        this.out = out;
        this.channel = channel;
        hdrBuffer = ByteBuffer.allocate(8);
        hdrBuffer.order(ByteOrder.BIG_ENDIAN);
        writeResponse = ByteBuffer.allocate(4);
        writeResponse.order(ByteOrder.BIG_ENDIAN);
        watchdog = new Watchdog();
    }

    public int readMemory(TransactionType type, long address, ByteBuffer data) throws Exception
    {

        int size = this.fillHeader(type, address, data);

        // reset() returns to the mark fillHeader set at 0. The limit is cut to 7 so the eighth
        // header byte can be sent after the end marker.
        hdrBuffer.reset();
        this.startOfPacket();
        int oldLimit = hdrBuffer.limit();
        hdrBuffer.limit(oldLimit - 1);
        this.transmitBuffer(hdrBuffer);
        hdrBuffer.limit(oldLimit);
        this.endOfPacket(hdrBuffer.get());
        this.out.flush();

        // Stored bytes go in from data's current position, which advances past each one.
        this.receiveBuffer(data);

        // size was data's remaining space when the header was built, so this is the count stored:
        // 16 - 6 = 10 when 10 of 16 bytes arrive.
        return size - data.remaining();
    }

    public int writeMemory(TransactionType type, long address, ByteBuffer data) throws Exception
    {
        // The size field counts the whole payload, from data's position to its limit.
        this.fillHeader(type, address, data);
        hdrBuffer.reset();
        this.startOfPacket();
        this.transmitBuffer(hdrBuffer);
        int oldLimit = data.limit();
        // Holds back data's last byte so endOfPacket can send it after the marker; data is
        // expected to hold at least one byte.
        data.limit(oldLimit - 1);
        this.transmitBuffer(data);
        data.limit(oldLimit);
        this.endOfPacket(data.get());
        this.out.flush();

        // rewind then mark pins the mark at 0, so reset() after receiving lets the fields be read
        // from the start.
        writeResponse.rewind();
        writeResponse.mark();
        this.receiveBuffer(writeResponse);
        writeResponse.reset();

        // The reply is parsed as a type byte, then a status byte, then a 16-bit count, which is
        // returned.
        TransactionType responseType = TransactionType.fromValue(writeResponse.get());
        byte status = writeResponse.get();
        // we just report back the number of bytes written... ignoring error, etc.
        int written = writeResponse.getChar(); // hack
        return written;
    }

    public void noTransaction() throws Exception
    {
        // An empty request with a zero size field; its 4-byte reply is received but not examined.
        fillHeader(TransactionType.NoTransaction, 0, ByteBuffer.allocate(0));
        hdrBuffer.reset();
        this.startOfPacket();
        int oldLimit = hdrBuffer.limit();
        hdrBuffer.limit(oldLimit - 1);
        this.transmitBuffer(hdrBuffer);
        hdrBuffer.limit(oldLimit);
        this.endOfPacket(hdrBuffer.get());
        this.out.flush();
        writeResponse.rewind();
        writeResponse.mark();
        this.receiveBuffer(writeResponse);
        writeResponse.reset();
        return;
    }

    protected int fillHeader(TransactionType type, long address, ByteBuffer data)
    {
        // Size is limit minus position, truncated to 16 bits. Marking at 0 right after rewind is
        // what lets callers reset() to the header start.
        char size = (char) (data.limit() - data.position());
        hdrBuffer.rewind();
        hdrBuffer.mark();
        hdrBuffer.put((byte) type.getTypeValue());
        hdrBuffer.put((byte) 0);
        hdrBuffer.putChar(size);
        hdrBuffer.putInt((int) address);
        return size;

    }

    protected void startOfPacket() throws IOException
    {
        // Start byte 0x7a and channel marker 0x7c, then the channel number written unescaped;
        // receiveBuffer likewise drops the byte after 0x7c.
        this.out.write(0x7a);
        this.out.write(0x7c);
        this.out.write((byte) channel);
    }

    protected void endOfPacket(int b) throws IOException
    {
        this.out.write(0x7b);
        // we need to pretend that we're sending the last byte with
        // the proper trailing bits on it.
        ByteBuffer lastByte = ByteBuffer.allocate(1);
        // The final byte goes through transmitBuffer so it is escaped like any other, e.g. 0x7d
        // becomes 0x7d 0x5d.
        lastByte.put((byte) (0xff & b));
        lastByte.rewind();
        this.transmitBuffer(lastByte);
    }

    protected void transmitBuffer(ByteBuffer buff) throws IOException
    {
        while (buff.hasRemaining())
        {
            // Masking to 0..255 lets the case labels compare against the unsigned byte value.
            int b = buff.get();
            b = (b & 0xff);
            switch (b)
            {
                case 0x7a: // fall through
                case 0x7b: // fall through
                case 0x7c: // fall through
                case 0x7d:
                    // Escape: 0x7a is sent as 0x7d 0x5a, 0x7c as 0x7d 0x5c.
                    this.out.write(0x7d);
                    this.out.write(b ^ 0x20);
                    break;
                default:
                    this.out.write(b);
                    break;
            }
        }
    }

    /**
     * Reads a packet from the input stream into the buffer, undoing the escaping of special
     * characters. Gives up after a fixed timeout.
     *
     * @param buff buffer receiving the packet payload
     * @throws IOException
     */
    protected void receiveBuffer(ByteBuffer buff) throws IOException
    {
        boolean isEscaped = false;
        boolean capture = false;
        boolean done = false;
        boolean receivedEndOfPacket = false;
        int b;
        long timeoutMs = 60000;
        try
        {
            watchdog.setupWatchdog(Thread.currentThread(),timeoutMs);
            // Stops once the data byte after an end marker has been reached, when buff is full, or
            // at end of stream; data bytes before a start marker are discarded.
            while (done == false && buff.hasRemaining() && (b = in.read()) != -1)
            {
                switch (b)
                {
                    case 0x7a: // start of packet
                        capture = true;
                        break;
                    case 0x7b: // end of packet
                        receivedEndOfPacket = true;
                        break;
                    case 0x7c: // channel
                        // The byte after 0x7c is the channel number and is read and dropped.
                        in.read();
                        break;
                    case 0x7d: // escape
                        isEscaped = true;
                        break;
                    default:
                        if (capture)
                        {
                            if (isEscaped)
                            {
                              // Undo the escape: 0x7d followed by 0x5b yields 0x7b.
                              b = b ^ 0x20;
                                isEscaped = false;
                            }
                            buff.put((byte) b);
                        }
                        // After an end marker, the next data byte is the last one, so the loop
                        // ends right after it.
                        if(receivedEndOfPacket == true)
                        {
                           done = true;
                        }
                        
                        break;
                }
            }
        }
        catch (InterruptedIOException e)
        {
            // An InterruptedIOException from the reads is rethrown unchecked, naming the 60000 ms
            // limit.
            throw new RuntimeException("transaction failed to complete in " + timeoutMs + " ms.", e);
        }        
        finally
        {
            // The watchdog is cancelled on every exit path, normal or exceptional.
            watchdog.cancelWatchdog();
        }
    }
}
