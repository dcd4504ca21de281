package com.torrazo.systemconsole.internal.plugin.jtag.phy;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.core.services.IJTAGDebug;
import com.torrazo.systemconsole.core.services.ISLDService;
import com.torrazo.systemconsole.internal.core.ChannelService;
import com.torrazo.systemconsole.internal.plugin.jtag.JNILock;

import java.nio.ByteBuffer;
import java.util.logging.Logger;

/**
 * IJTAGDebug channel over the SLD service using the loopback and clock-debug instructions.
 */
public class JTAGDebugService extends ChannelService implements IJTAGDebug {

    private ISLDService sld;

    public JTAGDebugService(ISystemNode node) {
        super(node);
    }

    @Override
    protected void closeService() {
        // sld is assigned in openService, which must have run first.
        if(sld.isOpen()) {
            try {
                sld.close();
            } catch (Exception e) {
                Logger l = sld.getNode().getInterface(Logger.class);
                l.severe(e.getMessage());
            }
        }
    }

    @Override
    protected void openService() throws Exception {
        sld = node.getInterface(ISLDService.class);
        if(sld == null)
            throw new Exception("Unable to obtain ISLDService");
        if(!sld.isOpen())
            sld.open();
    }

    public ByteBuffer loop(ByteBuffer loopPattern) {
        // Room for a leading idle, the pattern and a trailing zero byte. For example, a 4-byte
        // pattern becomes 6 bytes, shifted as 48 bits. Capacity and absolute get are used, so the
        // pattern's position and limit are ignored.
        final byte[] writeData = new byte[loopPattern.capacity() + 2];
        
        // Put a single idle character at the front of the data
        writeData[0] = JTAGPhy.IDLE_CHARACTER;
        
        // Copy the bytes of the buffer into the write array after the idle character
        for(int i = 1; i < (loopPattern.capacity() + 1); i++)
            writeData[i] = loopPattern.get(i - 1);
        
        // Add an extra 0 at the end of the write data to allow round out the first idle character
        // which may be offset due to the single bit serial nature of the JTAG dongle
        writeData[writeData.length - 1] = 0;
        
        try {
            byte[] readData;
            // The JNI lock and then the SLD lock are held, so the IR and DR accesses run back to
            // back with no other access between.
            synchronized (JNILock.getInstance()) {
                sld.lock(5000);
                try {
                    sld.accessIR(JTAGPhy.LOOPBACK_MODE, 0);

                    // Perform the loop back test
                    readData = sld.accessDR(writeData.length * 8, writeData, 0);
                } finally {
                    sld.unlock();
                }
            }

            ByteBuffer readBytes = ByteBuffer.wrap(readData);
            
            // Shift the data one bit at a time until the first idle character is located
            // Single bit shifting occurs in the IN shift direction for the shiftBufferOneBit method.
            for(int i = 0; i < 8; i++) {
                // After a match the position is 1, so the copy below starts just after the idle.
                shiftBufferOneBit(readBytes);
                byte testByte = readBytes.get();
                if(testByte == JTAGPhy.IDLE_CHARACTER)
                    break;
                
                // Return buffer position to the beginning to perform additional shift
                readBytes.rewind();
            }
            
            // Now that the idle position is located, we only want to return the buffer that was written
            ByteBuffer result = ByteBuffer.allocate(readBytes.capacity() - 2);
            for(int i = 0; i < result.capacity(); i++)
                result.put(i, readBytes.get());
            
            return result;
        } catch (Exception e) {
            Logger l = sld.getNode().getInterface(Logger.class);
            l.severe(e.getMessage());
            // Failures are logged and returned as an empty buffer, never thrown.
            return ByteBuffer.allocate(0);
        }
    }
    
    /**
     * Shifts the whole buffer one bit toward higher bit positions of lower indices. Each byte's
     * low bit becomes the top bit of the byte before it, so {0x00, 0x01} becomes {0x80, 0x00}. Bit
     * 7 is always set or cleared explicitly, so sign extension from >> does not leak through.
     * Absolute indices leave the position unchanged.
     */
    private void shiftBufferOneBit(ByteBuffer readData) {
        byte previousLeastSignificantBit = 0;
        for(int i = readData.capacity() - 1; i >= 0; i--) {
            byte value = readData.get(i);
            byte leastSignificantBit = previousLeastSignificantBit;
            previousLeastSignificantBit = (byte) (value & 0x01);
            value = (byte) (value >> 1);
            if(leastSignificantBit == 1)
                value = (byte) (value | (byte) 0x80);
            else
                value = (byte) (value & ~(byte) 0x80);
            readData.put(i, value);
        }
    }

    public int sampleClock() {
        try {
            final int debugData = getClockDebugData(false);
            // Bit 1 of the clock-debug data is the clock sample, bit 0 the reset sample and bit 2
            // the clock sensor.
            final int isolatedClockBit = debugData & 0x02;
            if(isolatedClockBit != 0x02)
                return 0;
            else
                return 1;
        } catch (Exception e) {
            Logger l = sld.getNode().getInterface(Logger.class);
            l.severe(e.getMessage());
            // -1 marks a failed sample, as in sampleReset.
            return -1;
        }
    }

    private byte getClockDebugData(boolean assertResetRequest)
            throws Exception {
        // Reopens the SLD service if it was closed, unlike loop.
        if(!sld.isOpen())
            sld.open();
        // The DR is 3 bits wide. Writing 0x04 sets bit 2, which asserts the reset request.
        byte[] writeData = {0x00};
        if(assertResetRequest)
            writeData = new byte[] {0x04};
        byte[] readData;
        synchronized (JNILock.getInstance()) {
            sld.lock(5000);
            try {
                sld.accessIR(JTAGPhy.CLOCK_DEBUG, 0);
                readData = sld.accessDR(3, writeData, 0);
            } finally {
                sld.unlock();
            }
        }
        if(readData.length != 1)
            return -1;
        return readData[0];
    }

    public int sampleReset() {
        try {
            final int debugData = getClockDebugData(false);
            final int isolatedResetBit = debugData & 0x01;
            if(isolatedResetBit != 0x01)
                return 0;
            else
                return 1;
        } catch (Exception e) {
            Logger l = sld.getNode().getInterface(Logger.class);
            l.severe(e.getMessage());
            return -1;
        }
    }

    @Override
    public Class<? extends IChannelService> getFlavor() {
        return IJTAGDebug.class;
    }

    @Override
    public boolean isClockRunning() throws Exception {
        final int debugData = getClockDebugData(false);
        final int isolatedClockSensorBit = debugData & 0x04;
        return isolatedClockSensorBit == 0x04;
    }

    @Override
    public void resetSystem() {
        try {
            // Asserts the reset request, holds it about 1000 ms, then releases it. Errors are only
            // logged.
            getClockDebugData(true);
            Thread.sleep(1000);
            getClockDebugData(false);
        } catch (Exception e) {
            Logger l = sld.getNode().getInterface(Logger.class);
            l.severe(e.getMessage());
        }
    }   
}
