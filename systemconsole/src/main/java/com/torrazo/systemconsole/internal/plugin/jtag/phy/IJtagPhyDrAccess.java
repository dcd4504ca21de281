/*
 * Declares operations that open, lock and close access to the data registers of a JTAG physical
 * layer and read or write its data, info, debug, control, management and loopback registers. The
 * nested classes are value holders that these calls take or return; their fields are set only in
 * the constructors and exposed through getters. DataDr holds either a header and a buffer supplied
 * up front or a Future for a buffer still being produced, and its getters answer according to
 * which constructor built it.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.phy;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public interface IJtagPhyDrAccess {
    void initDrAccess() throws Exception;
    void openDrAccess(boolean claimDebugMode, boolean claimDataMode) throws Exception;
    void closeDrAccess(Exception reason) throws Exception;
    void lockDrAccess() throws Exception;
    void unlockDrAccess() throws Exception;
    
    DataDr accessDataDr(DataDr data, boolean allowPartialRead) throws Exception;
    DataDr accessDataDrAsync(DataDr data, boolean allowPartialRead) throws Exception;
    
    InfoDr accessInfoDr() throws Exception;
    DebugDr accessDebugDr() throws Exception;
    void accessControlDr(ControlDr ctrl) throws Exception;
    void accessMgmtDr(boolean reset);
    void accessMgmtDr(List<Integer> boxes, int newData);
    void accessLoopbackDr(LoopbackDr loop) throws Exception;
    public int accessLoopbackDrForOffset() throws Exception;
    ByteBuffer accessLoopbackDr(ByteBuffer pattern, int offset) throws Exception;
    
    public final class DataDr {
        int header;
        ByteBuffer data;
        Future<ByteBuffer> future;
        /**
         * isAsync picks which of the two groups of constructor-set fields the getters read; the
         * other group keeps its default value.
         */
        boolean isAsync;
        
        public DataDr(int header, ByteBuffer data) {
            this.header = header;
            this.data = data;
            isAsync = false;
        }

        public DataDr(Future<ByteBuffer> future) {
            this.future = future;
            isAsync = true;
        }
        public int getHeader() {
            // An asynchronous instance has no header, so 0 is returned in that case rather than
            // the unset field.
            return isAsync? 0 : header;
        }
        public ByteBuffer getData() throws InterruptedException, ExecutionException {
            // For an asynchronous instance this blocks in Future.get until the buffer is ready,
            // and an interruption or a failure of the producing task surfaces as the declared
            // exceptions.
            return isAsync? future.get() : data;
        }
        public Future<ByteBuffer> getFuture() {
            // Null tells a caller that the data was supplied directly and getData will not block.
            return isAsync? future : null;
        }
    }
    public final class InfoDr {
        int purpose;
        int downstreamFifoSize;
        int upstreamFifoSize;
        
        public InfoDr(int purpose, int downstreamFifoSize, int upstreamFifoSize) {
            this.purpose = purpose;
            this.downstreamFifoSize = downstreamFifoSize;
            this.upstreamFifoSize = upstreamFifoSize;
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
    }
    public final class ControlDr {
        boolean requestDebugReset;
        boolean clearResetOccured;
        int offset;
        
        public ControlDr(int offset, boolean requestDebugReset, boolean clearResetOccured) {
            this.offset = offset;
            this.requestDebugReset = requestDebugReset;
            this.clearResetOccured = clearResetOccured;
        }

        public int getOffset() {
            return offset;
        }
        public boolean getRequestDebugReset() {
            return requestDebugReset;
        }
        public boolean getClearResetOccured() {
            return clearResetOccured;
        }
    }
    public final class DebugDr {
        boolean resetToSample;
        boolean clockToSample;
        boolean clockSense;
        
        /**
         * Arguments arrive in clock-sense, clock, reset order, the reverse of the field
         * declarations, so callers must follow this parameter order.
         */
        public DebugDr(boolean clockSense, boolean clockToSample, boolean resetToSample) {
            this.clockSense = clockSense;
            this.clockToSample = clockToSample;
            this.resetToSample = resetToSample;
        }

        public boolean getResetToSample() {
            return resetToSample;
        }
        public boolean getClockToSample() {
            return clockToSample;
        }
        public boolean getClockSense() {
            return clockSense;
        }
    }
    public final class LoopbackDr {
        int bypass;
        
        public LoopbackDr(int bypass) {
            this.bypass = bypass;
        }
        
        public int getBypass() {
            return bypass;
        }
    }
}
