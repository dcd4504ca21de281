package com.torrazo.systemconsole.internal.plugin.jtag.phy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Passes bytes written to an output stream on to an input stream through a pool of reusable
 * buffers.
 */
public class ElasticPipe {
    /**
     * The stream where bytes are pushed into.  Flushing this stream will make the bytes available
     * to the sink stream.  Anything not flushed will be included in the next flush.
     */
    private OutputStream source = new SourceStream();

    /**
     * The stream where bytes are taken from.
     */
    private InputStream sink = new SinkStream();
    
    /**
     * Capacity of every buffer from allocateBuffer. A flush may hand over fewer bytes than this.
     */
    private int bufferSize;
    
    /**
     * Upper bound on bufferCount. Once it is reached, writers wait for the sink to return a
     * buffer.
     */
    private int maxBuffers;
    
    /**
     * Creates an ElasticPipe with a limited number of internal buffers of the given bufferSize.
     * @param bufferSize The size of the internal buffers in bytes.
     * @param maxBuffers The number of internal buffers to limit usage of.
     */
    public ElasticPipe(int bufferSize, int maxBuffers) {
        this.bufferSize = bufferSize;
        this.maxBuffers = maxBuffers;
    }
    
    /**
     * The output stream where bytes are pushed into. Flushing this stream, or filling an internal
     * buffer, adds the buffered data as a whole to the available buffers for the sink to consume.
     * 
     * This stream will block if no internal buffers can be allocated.
     * 
     * @return OutputStream to send bytes to.
     */
    public OutputStream getSource() {
        return source;
    }

    /**
     * The input stream where bytes are taken from.  This stream will block in read() when there
     * are no available bytes.  This stream may be used by multiple threads but not concurrently
     * without locking.
     * @return InputStream to get bytes from.
     */
    public InputStream getSink() {
        return sink;
    }

    /**
     * Allocates a new buffer to add to the internal buffer pool.  This may throw OutOfMemoryError
     * if there is not available resources to create internal buffers.
     * @return New instance of an internal buffer to add to the pool.
     * @throws OutOfMemoryError Thrown if no resources are available to create internal buffers.
     */
    protected ByteBuffer allocateBuffer()  {
        return ByteBuffer.allocate(bufferSize);
    }

    /**
     * Get the next available buffer.
     * 
     * This will allocate a buffer if there is not a currently available buffer. If the number of
     * allocated buffers has reached the maximum number of buffers and no previous buffers exist,
     * then this call will block until another buffer becomes available.
     * 
     * @return Empty buffer to write data into.
     * @throws InterruptedException 
     */
    ByteBuffer getBuffer() throws InterruptedException {
        // A returned buffer is reused before a new one is allocated, so bufferCount grows only
        // while the pool is empty.
        if(!discarded.isEmpty()) {
            return discarded.take();
        } else if(bufferCount < maxBuffers) {
            bufferCount++;
            return allocateBuffer();
        } else {
            // All maxBuffers buffers are in use. This blocks until the sink empties one and puts
            // it back.
            return discarded.take();
        }
    }

    /**
     * Make sure the sourceBuffer has space for at least 1 byte.  Will get a new buffer and latch
     * any previous buffer if necessary.
     * @throws IOException Thrown if interrupted while waiting for a buffer.
     */
    void checkSpace() throws IOException {
        try {
            if(sourceBuffer == null || !sourceBuffer.hasRemaining()) {
                // A full buffer is latched whole because its limit is still its capacity.
                if(sourceBuffer != null) {
                    flushBuffer();
                }
                sourceBuffer = getBuffer();
                // rewind drops any old mark, and mark then pins position 0 for flushBuffer's
                // reset. The limit is restored because an earlier flush may have shrunk it.
                sourceBuffer.rewind();
                sourceBuffer.mark();
                sourceBuffer.limit(sourceBuffer.capacity());
            }
        } catch (InterruptedException e) {
            throw new IOException("Interrupted waiting for data");
        }
    }
    
    void flushBuffer() throws IOException {
        try {
            // The position returns to the mark at 0 while the limit stays at the end of the
            // written data, so the sink reads exactly those bytes.
            sourceBuffer.reset();
            // available is unbounded, so this put does not wait for the sink.
            available.put(sourceBuffer);
            // The latched buffer now belongs to the sink. The next write takes a fresh one.
            sourceBuffer = null;
        } catch (InterruptedException e) {
            throw new IOException("Interrupted waiting for data");
        }        
    }
    
    void checkAvailable() throws IOException {
        try {
            if(sinkBuffer == null) {
                sinkBuffer = available.take();
            } else if(!sinkBuffer.hasRemaining()) {
                // An exhausted buffer goes back to the pool before waiting, so a blocked writer
                // can use it.
                discarded.put(sinkBuffer);
                sinkBuffer = available.take();
            }
        } catch (InterruptedException ie) {
            throw new IOException("Interrupted waiting for data");
        }
    }
    
    /**
     * Counts buffers ever allocated. It never decreases because buffers are recycled through
     * discarded.
     */
    private int bufferCount = 0;
    private ByteBuffer sourceBuffer;
    private ByteBuffer sinkBuffer;
    /**
     * Filled buffers wait here for the sink in write order. Emptied buffers come back through
     * discarded.
     */
    private BlockingQueue<ByteBuffer> available = new LinkedBlockingQueue<>();
    private BlockingQueue<ByteBuffer> discarded = new LinkedBlockingQueue<>();

    class SourceStream extends OutputStream {
        /**
         * Appends the given byte to the current buffer, latching it and taking a new one when it
         * is full.
         */
        @Override
        public void write(int b) throws IOException {
            checkSpace();
            sourceBuffer.put((byte)b);
        }

        @Override
        public void flush() throws IOException {
            // An empty buffer is never handed to the sink, where get() would have nothing to
            // return.
            if(sourceBuffer != null && sourceBuffer.position() != 0) {
                // For example, 3 bytes in a 64-byte buffer give limit 3, so the sink reads 3
                // bytes.
                sourceBuffer.limit(sourceBuffer.position());
                flushBuffer();
            }
        }
    }
    
    class SinkStream extends InputStream {
        /**
         * This method does not block.
         */
        @Override
        public int available() throws IOException {
            if(sinkBuffer == null || !sinkBuffer.hasRemaining()) {
                // Checking the queue first keeps checkAvailable's take from blocking here.
                if(available.isEmpty()) {
                    return 0;
                } else {
                    checkAvailable();
                }
            }
            return sinkBuffer.remaining();
        }

        /**
         * This method may block until more data is available.
         */
        @Override
        public int read() throws IOException {
            // Blocks until a buffer with data arrives, so this never returns -1.
            checkAvailable();
            int b = sinkBuffer.get();
            // The buffer is returned as soon as its last byte is read, rather than on the next
            // read.
            if(!sinkBuffer.hasRemaining()) {
                try {
                    discarded.put(sinkBuffer);
                } catch (InterruptedException e) {
                    throw new IOException(e.getMessage());
                }
                sinkBuffer = null;
            }
            // get() yields a signed byte. Masking maps (byte)0xF0, which is -16, to 240, so no
            // data byte looks like -1.
            b &= 0xff;
            return b;
        }
    }
}
