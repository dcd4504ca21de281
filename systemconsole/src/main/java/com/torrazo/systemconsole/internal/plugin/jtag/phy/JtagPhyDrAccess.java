/*
 * Drives a JTAG PHY by selecting one overlay instruction (data, debug, loopback, info, control or
 * management) on an IJtagChannel and shifting that mode's data register. Calls must come in order:
 * openDrAccess claims the modes and creates the channel, then initDrAccess reads the info DR,
 * measures the loopback delay, writes it to the control DR and sizes the management DR; only then
 * does accessDataDr work. The instance keeps the open, lock and initialized flags, the measured
 * offset, the FIFO sizes and which overlay was last selected, and every DR access updates this
 * shared state through accessOverlay. lockDrAccess and unlockDrAccess bracket transfers, and
 * unlock may first run one test-idle cycle owed by management writes.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.phy;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.ChannelClosedException;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IJtagChannel;
import com.torrazo.systemconsole.core.services.IJtagChannelFactory;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class JtagPhyDrAccess implements IJtagPhyDrAccess {

    /**
     * Filled with 'J' by the static block below, and used as payload when a DataDr carries no data
     * of its own.
     */
    private static final byte[] idleBytes = new byte[4096];
    /**
     * Set by openDrAccess and cleared by closeDrAccess; every DR access checks it first and throws
     * ChannelClosedException carrying closeReason when it is false.
     */
    private boolean isChannelOpened = false;
    private Exception closeReason;
    /**
     * Lets lockDrAccess and unlockDrAccess be called repeatedly without locking or unlocking the
     * channel twice.
     */
    private boolean isChannelLocked = false;
    private boolean isInitialized = false;
    /**
     * accessDataDr skips reselecting the overlay while this is true, so any other DR access clears
     * it and forces the next data access to switch back.
     */
    private boolean lastAccessIsDataMode = false;
    /**
     * Set only after management box writes; unlockDrAccess then runs one test-idle cycle, and any
     * later overlay change or data access clears it.
     */
    private boolean needRunTestIdle;


    private ISystemNode node;

    private IJtagChannel jtagChannel;

    /**
     * Loopback delay in bits; paddedBytes rounds it up to whole bytes, e.g. offset 10 gives
     * (10+7)/8 = 2 padding bytes ahead of each data scan.
     */
    private int offset;
    private int paddedBytes;
    private int purpose;
    private int downstreamFifoSize;
    private int upstreamFifoSize;
    /**
     * Bit length of the management DR found by calculateMgmtDrSize; 0 makes both public
     * accessMgmtDr methods return at once.
     */
    private int mgmtDrSize;


    // Pattern shifted through the loopback DR to detect the offset.
    private static final byte MAGIC_CHARACTER = 'N';//0100'1110

    /**
     * 262144, the largest length the 10-bit scan field can hold: encodeScanLength(262144) = 262143
     * >> 8 = 1023, and decodeScanLength gives (1023+1)*256 back.
     */
    public static final int MAX_SCAN_LENGTH = 256 * 1024;

    static {
        // Initialize idle bytes pattern
        for (int i = 0; i < idleBytes.length; i++)
            idleBytes[i] = 'J';
    }

    public JtagPhyDrAccess(ISystemNode node) {
        this.node = node;
    }

    public IJtagChannel getJtagChannel() {
        return jtagChannel;
    }

    /**
     * Needs an open channel, since each step below checks isChannelOpened; the order matters
     * because the control DR is written with the offset measured by the loopback step.
     */
    public void initDrAccess() throws Exception {
        InfoDr idr = accessInfoDr();
        purpose = idr.getPurpose();
        downstreamFifoSize = idr.getDownstreamFifoSize();
        upstreamFifoSize = idr.getUpstreamFifoSize();

        offset = accessLoopbackDrForOffset();
        paddedBytes = (offset + 7) / 8;

        // Sends the measured offset with both reset flags cleared.
        ControlDr ctlDr = new ControlDr(offset, false, false);
        accessControlDr(ctlDr);

        // Runs last, leaving the management overlay selected, so the next data access reselects
        // data mode.
        mgmtDrSize = calculateMgmtDrSize();

        isInitialized = true;
    }

    /**
     * The data and management claims are added only when claimDataMode is set, while loopback,
     * info and control are always claimed; calling this a second time without closeDrAccess throws
     * ChannelException.
     */
    public void openDrAccess(boolean claimDebugMode, boolean claimDataMode) throws Exception {
        if (!isChannelOpened) {
            IJtagChannelFactory channelFactory = node.getInterface(IJtagChannelFactory.class);
            List<IJtagChannelFactory.JtagClaim> claims = new ArrayList<IJtagChannelFactory.JtagClaim>(8);
            if (claimDataMode) {
                // data access
                claims.add(new IJtagChannelFactory.JtagClaim(JtagPhy2.DATA_MODE, false));
            }
            if (claimDebugMode) {
                // debug
                claims.add(new IJtagChannelFactory.JtagClaim(JtagPhy2.DEBUG_MODE, true));
            }
            // loopback, info, control
            claims.add(new IJtagChannelFactory.JtagClaim(JtagPhy2.LOOPBACK_MODE, true));
            claims.add(new IJtagChannelFactory.JtagClaim(JtagPhy2.INFO_MODE, true));
            claims.add(new IJtagChannelFactory.JtagClaim(JtagPhy2.CONTROL_MODE, true));
            if (claimDataMode) {
                // management
                claims.add(new IJtagChannelFactory.JtagClaim(JtagPhy2.MGMT_MODE, false));
            }
            jtagChannel = channelFactory.create(claims);
            isChannelOpened = true;
        } else {
            throw new ChannelException("Channel is opened");
        }

    }

    public void closeDrAccess(Exception reason) throws Exception {
        if (isChannelOpened) {
            // The channel is closed and the flags reset in finally, so a failing unlock still
            // leaves this object closed with the reason recorded.
            try {
                unlockDrAccess();
            } finally {
                jtagChannel.close();
                isChannelOpened = false;
                isChannelLocked = false;
                closeReason = reason;
            }
        }
    }

    public void lockDrAccess() throws Exception {
        if (!isChannelOpened) {
            throw new ChannelClosedException(closeReason);
        }
        if (!isChannelLocked) {
            // Waits with a timeout of 5000 for the channel lock; the same value is used when
            // accessControlDr relocks.
            jtagChannel.lock(5000);
            isChannelLocked = true;
        }
    }

    public void unlockDrAccess() throws Exception {
        if (isChannelLocked) {
            // Pays the test-idle cycle owed by accessMgmtDr(boxes, newData) before the lock is
            // released.
            if (needRunTestIdle) {
                needRunTestIdle = false;
                jtagChannel.runTestIdle(1);
            }
            jtagChannel.unlock();
            isChannelLocked = false;
        }
    }

    public DataDr accessDataDr(DataDr ddr, boolean allowPartialRead) throws Exception {
        return accessDataDr(ddr, allowPartialRead, false);
    }

    public DataDr accessDataDrAsync(DataDr ddr, boolean allowPartialRead) throws Exception {
        return accessDataDr(ddr, allowPartialRead, true);
    }

    /**
     * Lengths decoded from the header are byte counts here; the scan is header plus padding plus
     * scanLength bytes, and all positions are multiplied by 8 for the channel.
     */
    DataDr accessDataDr(DataDr downstreamDdr, boolean allowPartialRead, boolean async) throws Exception {
        if (!isInitialized) {
            throw new ChannelException("Channel is not initialized");
        }
        if (!isChannelOpened) {
            throw new ChannelClosedException(closeReason);
        }
        int header = downstreamDdr.getHeader();
        int scanLength = decodeScanLength(header);
        int readDataLength = decodeReadDataLength(header);
        int writeDataLength = decodeWriteDataLength(header);
        // 2-byte header + padded offset bytes + scan.
        int totalLength = JtagPhy2.HEADER_SIZE + paddedBytes + scanLength;
        // With partial reads only the last readDataLength bytes are captured. For example, with
        // header 2, padding 2, scan 512 and read 256, totalLength is 516 and readOffset is 260;
        // otherwise reading starts at byte 4, right after the padding.
        int readOffset = allowPartialRead ? totalLength - readDataLength : JtagPhy2.HEADER_SIZE + paddedBytes;

        if ((readDataLength > scanLength) || (writeDataLength > scanLength)) {
            throw new Exception("Length of data to read or write should not be more than scan length");
        }

        // A new buffer is created for each transfer so that access is consistent
        // with and without asynchronous mode.
        ByteBuffer write = ByteBuffer.allocateDirect(JtagPhy2.HEADER_SIZE + writeDataLength);
        // The header is stored little-endian in the first two bytes; data must not have more
        // remaining bytes than writeDataLength, or put throws BufferOverflowException.
        write.order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer data = downstreamDdr.getData();
        write.putShort((short) header);
        if (write.hasRemaining()) {
            if (data != null) {
                write.put(data);
            } else {
                // Fills the whole write payload with idle bytes in chunks of at most 4096, so
                // payloads longer than idleBytes are still covered.
                while (write.hasRemaining()) {
                    write.put(idleBytes, 0, Math.min(write.remaining(), idleBytes.length));
                }
            }
        }
        write.flip();
        // No read buffer is allocated when the header asks for no read data.
        ByteBuffer read = readDataLength == 0 ? null : ByteBuffer.allocateDirect(readDataLength);

        // Switching overlay also resets needRunTestIdle and the scan flags, so it is done only
        // when another mode was used last.
        if (!lastAccessIsDataMode) {
            accessOverlay(JtagPhy2.DATA_MODE);
        }

        needRunTestIdle = false;
        // The ZERO flag is turned on only for this scan and turned off again after it, so other
        // modes are not affected.
        jtagChannel.setScanFlags(IJtagChannel.UnusedBits.ZERO, true);

        DataDr ret;
        // In async mode the caller receives a DataDr wrapping the channel's Future; in sync mode
        // the DataDr holds the filled read buffer.
        if (async) {
            Future<ByteBuffer> future;
            future = jtagChannel.accessDrAsync(totalLength * 8, 0, write, readOffset * 8, read, 1);
            ret = new DataDr(future);
        } else {
            jtagChannel.accessDr(totalLength * 8, 0, write, readOffset * 8, read);
            ret = new DataDr(0, read);
        }
        if (read != null) {
            read.flip();
        }

        jtagChannel.setScanFlags(IJtagChannel.UnusedBits.ZERO, false);

        return ret;
    }

    /**
     * Reads a 16-bit little-endian word holding a 3-bit purpose field and two 4-bit FIFO-size
     * exponents.
     */
    public InfoDr accessInfoDr() throws Exception {
        if (!isChannelOpened) {
            throw new ChannelClosedException(closeReason);
        }
        int ist = 0;
        int dfs = 0;
        int ufs = 0;
        accessOverlay(JtagPhy2.INFO_MODE);
        ByteBuffer read = ByteBuffer.allocateDirect(2);
        jtagChannel.accessDr(JtagPhy2.INFO_MODE_DR_LENGTH, null, read);
        read.flip();
        read.order(ByteOrder.LITTLE_ENDIAN);
        int info = read.getShort();
        ist = (info >>> JtagPhy2.PURPOSE_OFFSET) & 0x7;
        dfs = (info >>> JtagPhy2.DOWNSTREAM_FIFO_SIZE_OFFSET) & 0xf;
        // A nonzero exponent e gives a size of 1 << e, e.g. 5 gives 32; 0 stays 0.
        if (dfs > 0) {
            dfs = 1 << dfs;
        }
        ufs = (info >>> JtagPhy2.UPSTREAM_FIFO_SIZE_OFFSET) & 0xf;
        if (ufs > 0) {
            ufs = 1 << ufs;
        }
        return new InfoDr(ist, dfs, ufs);
    }

    /**
     * Reads one byte and takes three single-bit flags from it; note that DebugDr receives them in
     * the order clock sensor, clock-to-sample, reset-to-sample.
     */
    public DebugDr accessDebugDr() throws Exception {
        if (!isChannelOpened) {
            throw new ChannelClosedException(closeReason);
        }
        int rts = 0;
        int cts = 0;
        int cks = 0;
        accessOverlay(JtagPhy2.DEBUG_MODE);
        ByteBuffer read = ByteBuffer.allocateDirect(1);
        jtagChannel.accessDr(JtagPhy2.DEBUG_MODE_DR_LENGTH, null, read);
        read.flip();
        read.order(ByteOrder.LITTLE_ENDIAN);
        int debug = read.get();
        rts = (debug >>> JtagPhy2.RESET_TO_SAMPLE_OFFSET) & 0x1;
        cts = (debug >>> JtagPhy2.CLOCK_TO_SAMPLE_OFFSET) & 0x1;
        cks = (debug >>> JtagPhy2.CLOCK_SENSOR_OFFSET) & 0x1;
        return new DebugDr(cks == 1, cts == 1, rts == 1);
    }

    public void accessControlDr(ControlDr cdr) throws Exception {
        if (!isChannelOpened) {
            throw new ChannelClosedException(closeReason);
        }
        // The offset is truncated to one byte; byte 1 holds bit 0 for the debug-reset request and
        // bit 1 for clearing the reset-occurred flag.
        byte offset = (byte) cdr.getOffset();
        boolean drr = cdr.getRequestDebugReset();
        boolean cro = cdr.getClearResetOccured();
        accessOverlay(JtagPhy2.CONTROL_MODE);
        ByteBuffer write = ByteBuffer.allocateDirect(2);
        write.put(offset);
        write.put((byte) ((drr ? 1 : 0) | (cro ? 2 : 0)));
        write.flip();
        jtagChannel.accessDr(JtagPhy2.CONTROL_MODE_DR_LENGTH, write, null);
        // The unlock and lock pairs go straight to the channel and leave isChannelLocked as it
        // was.
        if (drr) {
            // delay resets, then clear the reset-occurred flag
            jtagChannel.delay(1000000);
            jtagChannel.unlock();
            jtagChannel.lock(5000);
            jtagChannel.delay(1000000);
            write.clear();
            write.put(offset);
            // The second write carries only the clear-reset-occurred bit, so the reset is not
            // requested again.
            write.put((byte) 2);
            write.flip();
            jtagChannel.accessDr(JtagPhy2.CONTROL_MODE_DR_LENGTH, write, null);
            jtagChannel.unlock();
            jtagChannel.lock(5000);
        }
    }

    public void accessLoopbackDr(LoopbackDr ldr) throws Exception {
        if (!isChannelOpened) {
            throw new ChannelClosedException(closeReason);
        }
    }

    /**
     * Scans put's bytes plus offset + 1 extra bits so the data comes back out of the loopback
     * delay. For example, 2 bytes with offset 10 give 27 bits and a 4-byte result buffer.
     */
    public ByteBuffer accessLoopbackDr(ByteBuffer put, int offset) throws Exception {
        if (!isChannelOpened) {
            throw new ChannelClosedException(closeReason);
        }
        accessOverlay(JtagPhy2.LOOPBACK_MODE);
        jtagChannel.setScanFlags(IJtagChannel.UnusedBits.ZERO, true);
        int length = (put.remaining()*8) + offset + 1;
        ByteBuffer get = ByteBuffer.allocateDirect((length+7)/8);
        jtagChannel.accessDr(length, put, get);
        jtagChannel.setScanFlags(IJtagChannel.UnusedBits.ZERO, false);
        return get;
    }

    /**
     * Shifts the whole buffer right by one bit as one little-endian number: the low bit of byte
     * i+1 moves into the high bit of byte i. For example, {0x00, 0x03} becomes {0x80, 0x01}. The
     * copy in scratch serves only to fix the index range, and putting into it moves bb's position
     * to its limit before the final flip.
     */
    static void shiftBufferOneBit(ByteBuffer bb) {
        byte prevBit = 0;

        // Copy of data:
        ByteBuffer scratch = ByteBuffer.allocateDirect(bb.remaining());
        scratch.put(bb);
        scratch.flip();

        for (int i = scratch.remaining()-1; i >= scratch.position(); i--) {
            byte b = bb.get(i);
            byte prevBit_n_1 = prevBit;
            prevBit = (byte)(b & 0x1);
            b >>= 1;
            // The byte shift in Java sign-extends, so the high bit is set or cleared explicitly
            // here.
            if (prevBit_n_1 == 0x1) {
                b |= 0x80;
            } else {
                b &= 0x7f;
            }
            bb.put(i, b);
        }
        bb.flip();
    }

    public int accessLoopbackDrForOffset() throws Exception {
        if (!isChannelOpened) {
            throw new ChannelClosedException(closeReason);
        }
        int offset = 0;
        accessOverlay(JtagPhy2.LOOPBACK_MODE);
        jtagChannel.setScanFlags(IJtagChannel.UnusedBits.ZERO, true);
        // One magic byte goes into a 513-bit scan and 65 bytes (520 bits) are read back, enough to
        // find the byte after a delay of up to about 500 bits.
        int drlen = 513;
        ByteBuffer write = ByteBuffer.allocateDirect(1);
        write.put(MAGIC_CHARACTER);
        write.flip();
        ByteBuffer read = ByteBuffer.allocateDirect(65);
        jtagChannel.accessDr(drlen, write, read);
        jtagChannel.setScanFlags(IJtagChannel.UnusedBits.ZERO, false);
        read.flip();

        // The bit position found is one more than the offset, matching the offset + 1 extra bits
        // that accessLoopbackDr scans; if no match is found, calculateOffset returns 0 and the
        // result is -1.
        offset = calculateOffset(read) - 1;

        return offset;
    }

    // Finds the bit position at which the magic character comes back
    // out of the phy loopback DR.
    private int calculateOffset(ByteBuffer read) {
        byte[] readByte = new byte[read.limit()];
        read.get(readByte);
        // Takes an 8-bit window starting at each bit position i, reading bits LSB first: the low
        // part is byte i/8 shifted right by i%8 and the high part is the next byte shifted left by
        // 8-i%8. The search stops one byte early so byteIndex+1 stays in range, and starting at 1
        // means 0 can stand for "not found".
        for (int i = 1; i < (readByte.length - 1) * 8; i++) {
            int all = 0;
            int digit = i & 0x7;
            int byteIndex = i / 8;
            for (int j = 0; j < 2; j++) {
                int mask = (readByte[byteIndex + j] & 0xFF);
                if (j == 0) {
                    mask = mask >> digit;
                } else {
                    mask = mask << (8 - digit);
                }
                all = all & 0xFF;
                all = mask | all;
            }
            // Only the low 8 bits count; when i%8 is 0 the next byte is shifted fully above them,
            // so the window is byte i/8 alone.
            if ((all & 0xFF) == MAGIC_CHARACTER) {
                return i;
            }
        }
        return 0;
    }

    public int getOffset() {
        return offset;
    }

    public int getPurpose() {
        return purpose;
    }

    public int getDownstreamFifoSize() {
        return downstreamFifoSize;
    }

    public int getUpstreamFifoSize() {
        return upstreamFifoSize;
    }

    /**
     * Lengths are first raised to the largest requested length. A data length that falls in the
     * same size bucket as the scan length is replaced by -1, which encodes as 7, meaning "same as
     * scan length". For example, scan 300 with read 400 both fall in (256, 512], so read is
     * encoded 7 and decodes back to 512.
     */
    public static int constructHeader(int scanLength, int readDataLength, int writeDataLength) throws Exception {
        // Emulate request that scan length is as long as the longest data length:
        scanLength = Math.max(scanLength, Math.max(readDataLength, writeDataLength));

        // Emulate request that read data length is equal to scan length if it would otherwise
        // be encoded a different way:
        if (readDataLength != 0) {
            // Buckets are (0, 256], (256, 512], (512, 1024] and so on up to MAX_SCAN_LENGTH; once
            // a length is set to -1 it matches no later bucket.
            for (int i = 256; i <= MAX_SCAN_LENGTH; i <<= 1) {
                if (scanLength > (i == 256 ? 0 : (i >> 1)) &&
                    scanLength <= i &&
                    readDataLength > (i == 256 ? 0 : (i >> 1)) &&
                    readDataLength <= i) {
                    readDataLength = -1;
                }
            }
        }

        if (writeDataLength != 0) {
            for (int i = 256; i <= MAX_SCAN_LENGTH; i <<= 1) {
                if (scanLength > (i == 256 ? 0 : (i >> 1)) &&
                    scanLength <= i &&
                    writeDataLength > (i == 256 ? 0 : (i >> 1)) &&
                    writeDataLength <= i) {
                    writeDataLength = -1;
                }
            }
        }

        // Replace with encoding:
        scanLength = encodeScanLength(scanLength);
        readDataLength = encodeDataLength(readDataLength);
        writeDataLength = encodeDataLength(writeDataLength);

        // The three encoded fields are moved to their header positions and ORed together;
        // scanLength must not exceed MAX_SCAN_LENGTH to fit the 10-bit field.
        scanLength <<= JtagPhy2.SCAN_LENGTH_OFFSET;
        readDataLength <<= JtagPhy2.READ_DATA_LENGTH_OFFSET;
        writeDataLength <<= JtagPhy2.WRITE_DATA_LENGTH_OFFSET;

        return scanLength | readDataLength | writeDataLength;
    }

    /**
     * Rounds up to a whole number of 256-blocks: 256 or less gives 0, 257 gives 1, and 300 gives
     * (299 >> 8) = 1, which decodes to 512.
     */
    static int encodeScanLength(int scanLength) {
        // Encode scan length as the number of 256-bit blocks beyond the first
        if (scanLength <= 256) {
            scanLength = 0;
        } else {
            scanLength =
                    ((scanLength - 1) >> 8);
        }

        return scanLength;
    }

    /**
     * Codes 1 to 6 cover power-of-two buckets up to 8192; 0 means no data, and every other value,
     * including the -1 marker and anything over 8192, gives 7.
     */
    static int encodeDataLength(int dataLength) {
        int value;
        if (dataLength == 0) value = 0;
        else if (dataLength > 0 && dataLength <= 256) value = 1;
        else if (dataLength > 256 && dataLength <= 512) value = 2;
        else if (dataLength > 512 && dataLength <= 1024) value = 3;
        else if (dataLength > 1024 && dataLength <= 2048) value = 4;
        else if (dataLength > 2048 && dataLength <= 4096) value = 5;
        else if (dataLength > 4096 && dataLength <= 8192) value = 6;
            // Same as scan length:
        else value = 7;

        return value;
    }

    /**
     * A 10-bit field n stands for (n+1)*256, so the decoded scan length is never below 256.
     */
    static int decodeScanLength(int header) {
        header = (header >>> JtagPhy2.SCAN_LENGTH_OFFSET) & 0x3ff;
        return (header + 1) * 256;
    }

    /**
     * The 3-bit code maps to 0 or a power of two, and code 7 takes the full decoded scan length;
     * the mask leaves only 0 to 7, so every value has its own case.
     */
    static int decodeReadDataLength(int header) {
        int shiftedValue = (header >>> JtagPhy2.READ_DATA_LENGTH_OFFSET) & 0x7;
        int ret;

        switch (shiftedValue) {
            case 0:
                ret = 0;
                break;
            case 1:
                ret = 256;
                break;
            case 2:
                ret = 512;
                break;
            case 3:
                ret = 1024;
                break;
            case 4:
                ret = 2048;
                break;
            case 5:
                ret = 4096;
                break;
            case 6:
                ret = 8192;
                break;
            case 7:
                ret = decodeScanLength(header);
                break;
            default:
                ret = 0;
                break;
        }

        return ret;
    }

    /**
     * Same mapping as decodeReadDataLength, applied to the write-length field.
     */
    static int decodeWriteDataLength(int header) {
        int shiftedValue = (header >>> JtagPhy2.WRITE_DATA_LENGTH_OFFSET) & 0x7;
        int ret;

        switch (shiftedValue) {
            case 0:
                ret = 0;
                break;
            case 1:
                ret = 256;
                break;
            case 2:
                ret = 512;
                break;
            case 3:
                ret = 1024;
                break;
            case 4:
                ret = 2048;
                break;
            case 5:
                ret = 4096;
                break;
            case 6:
                ret = 8192;
                break;
            case 7:
                ret = decodeScanLength(header);
                break;
            default:
                ret = 0;
                break;
        }

        return ret;
    }

    // Reads 64 bytes from the management DR; the size of the DR is taken
    // from the position of the highest set bit.
    private int calculateMgmtDrSize() throws Exception {
        accessOverlay(JtagPhy2.MGMT_MODE);
        int mgmtDrReadSize = 64;
        ByteBuffer get = ByteBuffer.allocateDirect(mgmtDrReadSize);
        // Shifts 512 bits with nothing written and takes the DR length from the highest 1 bit read
        // back.
        jtagChannel.accessDr(mgmtDrReadSize * 8, null, get);
        get.flip();
        byte[] bytes = new byte[mgmtDrReadSize];
        get.get(bytes);
        // MSB-to-LSB bitwise search for the highest set bit:
        int dataLength = 0;
        for (int i = bytes.length - 1; i >= 0; i--) {
            if (bytes[i] == 0) continue;
            int mask = 0x80;
            for (int bit = 7; bit >= 0; bit--, mask >>= 1) {
                if ((bytes[i] & mask) != 0) {
                    // For example, if the highest set bit is bit 3 of byte 2, the length is 2*8 +
                    // 3 + 1 = 20.
                    dataLength = (i * 8) + bit + 1;
                    return dataLength;
                }
            }
        }
        // An all-zero read gives 0, which turns off later management accesses.
        return dataLength;
    }

    /**
     * Sends a management word carrying only the reset bit when reset is true; ChannelException is
     * printed, not thrown.
     */
    public void accessMgmtDr(boolean reset) {
        if (mgmtDrSize == 0) {
            return;
        }
        try {
            accessOverlay(JtagPhy2.MGMT_MODE);
            accessMgmtDr(reset, -1, 0);
        } catch (ChannelException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one management word per box with the same NewData value, then marks a test-idle cycle
     * as due; this is set after the loop because accessOverlay clears it.
     */
    public void accessMgmtDr(List<Integer> boxes, int newData) {
        if (mgmtDrSize == 0) {
            return;
        }
        try {
            accessOverlay(JtagPhy2.MGMT_MODE);
            for (int b : boxes) {
                accessMgmtDr(false, b, newData);
            }
            needRunTestIdle = true;
        } catch (ChannelException e) {
            e.printStackTrace();
        }
    }

    /**
     * Word layout: the top bit (mgmtDrSize-1) is reset, the next bit is valid, the box number sits
     * from bit 1 upward and bit 0 is NewData. For example, with size 20, box 3 and NewData 1, the
     * value is 0x40007.
     */
    private void accessMgmtDr(boolean reset, int box, int newData) throws ChannelException {
        BigInteger bi = BigInteger.ZERO;
        if (reset) {
            bi = bi.setBit(mgmtDrSize - 1); // reset
        }
        if (box >= 0) {
            // We are setting newData
            bi = bi.setBit(mgmtDrSize - 2); // Valid
            bi = bi.or(BigInteger.valueOf(box).shiftLeft(1)); // Box
            if (newData != 0) {
                bi = bi.setBit(0); // NewData
            }
        }

        int byteLength = (mgmtDrSize + 7) / 8;

        // Set a bit just above the data so toByteArray() yields a fixed byteLength + 1 bytes:
        bi = bi.setBit(byteLength * 8);

        // Because bit byteLength*8 is set, the big-endian array is exactly byteLength+1 bytes with
        // that marker in byte 0. In the example, bit 24 gives {0x01, 0x04, 0x00, 0x07}.
        byte[] bytes = bi.toByteArray();

        // Skip the extra leading byte and swap to little-endian order:
        for (int i = 1, j = byteLength; i < j; i++, j--) {
            // Reverses bytes 1 to byteLength in place, so the example becomes 07 00 04, the
            // little-endian value without the marker byte.
            byte t = bytes[i];
            bytes[i] = bytes[j];
            bytes[j] = t;
        }

        ByteBuffer put = ByteBuffer.allocateDirect(byteLength);
        put.put(bytes, 1, byteLength);
        put.flip();
        // Queued asynchronously with no read buffer; the returned result is not kept.
        jtagChannel.accessDrAsync(mgmtDrSize, put, null);
    }

    /**
     * Every mode switch goes through here, which keeps lastAccessIsDataMode, the ZERO scan flag
     * and needRunTestIdle in step with the selected instruction.
     */
    private void accessOverlay(int instruction) throws ChannelException {
        jtagChannel.accessOverlay(instruction, false);
        // instruction 0 is the data access mode
        lastAccessIsDataMode = (instruction == JtagPhy2.DATA_MODE);
        // The ZERO unused-bits flag is on only while data mode is selected.
        jtagChannel.setScanFlags(IJtagChannel.UnusedBits.ZERO, lastAccessIsDataMode);
        needRunTestIdle = false;
    }
}
