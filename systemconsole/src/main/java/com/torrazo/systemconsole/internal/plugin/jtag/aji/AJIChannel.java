package com.torrazo.systemconsole.internal.plugin.jtag.aji;

import com.torrazo.systemconsole.core.services.ChannelBusyException;
import com.torrazo.systemconsole.core.services.ChannelClosedException;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IChannel;
import com.torrazo.systemconsole.core.services.IJtagChannel;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * JTAG channel backed by a native handle (openId). All channels on one server share a ServerState,
 * which holds the single cable lock and the queue of pending async transfers.
 */
public class AJIChannel implements IJtagChannel {

   // The java side state
   private final List<IChannel.Listener> listeners = new ArrayList<Listener>();
   /**
    * This weak reference is the lock-owner token that ServerState compares by identity, so the
    * shared state never holds the channel strongly.
    */
   private final WeakReference<AJIChannel> ref = new WeakReference<AJIChannel>(
         this);
   private final AtomicBoolean open = new AtomicBoolean(false);
   private long openId;

   // State for AJI objects
   /** Reason we've closed, if it's bad */
   private ChannelException fail;
   private final AJIDevice device; // The devices on the chain for this channel
   private final boolean nodeStyle;
   private String cableName;

   /** Cable this device is on */
   private final ServerState cable;

   /** In progress watchDr */
   private WatchFuture watchResult;

   //Consistent with definitions on the native side
   static final int JTAG_USR0 = 0xc;
   static final int JTAG_USR1 = 0xe;

   /**
    * Locks the cable associated w/ the given server and runs the given task.
    *
    * This is to be used for commands that need exclusive access to JTAG but do
    * not require a chain object as they issue commands directly to the
    * hardware.
    *
    * @param server The server whose cable lock is acquired
    * @param timeout Time to wait for lock
    * @param callable The task to run
    *
    * @return The result of calling the task, or null if the lock could not be acquired
    *
    * @throws Exception If the task fails
    */
   static <T> T callWithLockHeld(String server, int timeout, Callable<T> callable) throws Exception {
      // Throwaway channel used only to reach the server's ServerState. It is never opened and has
      // no device.
      AJIChannel chan = new AJIChannel(server);
      if (!chan.cable.lock(chan, timeout)) {
         //Unable to lock
         return null;
      }
      try {
         return callable.call();
      } finally {
         chan.cable.unlock();
      }
   }

   /**
    * Create a new Channel object. This is used by AJIDevice to get the object
    * to pass to users.
    */
   static AJIChannel create(AJIDevice device, int instance, long[] chain,
         int timeout) throws ChannelException, InterruptedException {
      // A nonzero instance selects node-style overlay access.
      AJIChannel on = new AJIChannel(device, device.getCable(), instance != 0, chain);
      on.open(device.getTapPosition(), instance, chain, timeout);
      return on;
   }

   private AJIChannel(AJIDevice device, AJICable cable, boolean nodeStyle, long[] chain) {
      this.device = device;
      this.nodeStyle = nodeStyle;
      cableName = cable.getCableName();
      this.cable = ServerState.get(cable.getServerName()); // Reuse of cable
                                                      // devices MUST return a
                                                      // locker for the same
                                                      // cable
   }

   /** Cheat c-tor for callWithLockHeld() */
   private AJIChannel(String server) {
      device = null;
      nodeStyle = false;
      cableName = null;
      // A null server maps to "localhost", the same default AJICable uses for names without " on
      // ".
      cable = ServerState.get(server != null ? server : "localhost");
   }

   /**
    * Get the ref to this channel
    *
    * This is mainly here so that the device job can have something weakly
    * referenced for later call to finalize()
    */
   WeakReference<AJIChannel> getRef() {
      return ref;
   }

   private void open(int position, int instance, long[] chain, int timeout)
         throws ChannelException, InterruptedException {
      // Note: open() is always called immediately after c-tor, no need to
      // worry about unlocking if we can't lock.
      if (!cable.lock(this, timeout)) {
         throw new ChannelBusyException();
      }
      try {
         openId = open0(cableName, position, instance, chain);
         // open is set only after open0 succeeds, so a failed open0 leaves the channel closed with
         // openId 0.
         open.set(true);
      } finally {
         cable.unlock();
      }
   }

   /**
    * Invoke the JTAG to open the channel
    *
    * @param cable Name of the cable
    * @param position Tap position of the device
    * @param instance Selects the node, 0 for a non-node channel
    * @param chain Selects the channel chain
    * @return Pointer to the native C structure
    * @throws JtagException
    */
   private native long open0(String cable, int position, int instance,
         long[] chain) throws JtagException;

   @Override
   public void finalize() {
      close();
   }

   @Override
   public void close() {
      doClose(null);
   }

   /**
    * Called to close with an abnormal status related to an exception object
    * 
    * @param e the state up to which the channel closed
    */
   void closeWithException(Exception e) {
      doClose(e);
   }

   private void doClose(Exception ee) {
      // compareAndSet lets only the first close proceed. Later close, closeWithException or
      // finalize calls do nothing.
      if (open.compareAndSet(true, false)) {
         // If this channel still holds the lock, it is released first. Otherwise the lock call
         // below would throw from the same thread, or wait on its own permit. Errors from that
         // release are ignored.
         try {
            //If it's locked by this channel at close, just mark unsynch and proceed
            if (cable.lockingChannel == ref) {
               try {
                  unlockInternal();
               } catch (Exception e) {
               }
            }
            
            //We don't own the lock, so we _do_ need to block
            boolean locked = false;
            try {
               // Waits up to 60 s. close0 runs whether or not the lock was obtained, and unlock
               // runs only if it was.
               locked = cable.lock(this, 60000); // TODO: Unchecked exception on
                                          // fail?
            } catch (InterruptedException e) {
               // Honestly, what can the caller do?
               Thread.currentThread().interrupt();
            }
            try {
               close0(openId);
            } finally {
               if (locked) {
                  cable.unlock();
               }
            }
         } catch (JtagException e) {
            // Not much we can do
         }
         // The device and the listeners are notified even when close0 threw; listeners receive the
         // triggering exception, or null for a normal close.
         if (device != null) {
            device.channelClosed(this);
         }
         for (IChannel.Listener l : listeners) {
            l.channelClosed(this, ee);
         }
         openId = 0;
      }
   }

   private native void close0(long openId) throws JtagException;

   @Override
   public boolean isOpen() {
      return open.get();
   }

   public void addListener(Listener l) {
      listeners.add(l);
   }

   public void removeListener(Listener l) {
      listeners.remove(l);
   }

   @Override
   public void lock(int timeout) throws ChannelException, InterruptedException {
      if (!isOpen()) {
         throw new ChannelClosedException();
      }

      long start = System.currentTimeMillis();
      // The deadline is taken before waiting for the cable lock. lock0 receives what remains, but
      // never less than 1000 ms. For example, timeout 5000 with 4500 ms spent waiting gives 1000,
      // not 500.
      long end = start + timeout;

      if (!cable.lock(this, timeout)) {
         throw new ChannelBusyException("Unable to lock chain");
      }

      cancelWatch(); //If we're in internal watch, cancel it...
      timeout = Math.max(1000, (int)(end - System.currentTimeMillis())); //Just in case, we need some minimum time to lock
      try {
         lock0(openId, timeout);
      } catch (JtagException e) {
         throw processJtagException(e);
      }
   }

   private native void lock0(long openId, int timeout) throws JtagException;

   @Override
   public void unlock() throws ChannelException {
      if (!isOpen()) {
         throw new ChannelClosedException();
      }

      // prepareUnlock returns false when no one holds the lock, making unlock a no-op. It throws
      // when another channel or thread holds it.
      if (!cable.prepareUnlock(this)) {
         return;
      }

      //We take responsibility for unlocking from here on
      unlockInternal();
   }
   
   /** Calls unlock0() and then does the java-side cleanup */
   private void unlockInternal() throws ChannelException {
      // Pending futures are completed and the cable lock is released before any unlock0 error is
      // thrown, so a failure here cannot leave the lock held.
      ChannelException ee = null;
      try {
         unlock0(openId);
      } catch (JtagException e) {
         ee = processJtagException(e);
      }
      cable.markAllCompleted(null);
      cable.unlock();

      // We can throw AFTER we've unlocked
      if (ee != null) {
         throw ee;
      }
   }

   private native void unlock0(long openId) throws JtagException;

   private native void unlockLock0(long openId, long l2, int timeout)
         throws JtagException;

   /**
    * Flushes queued native work, waiting up to timeout_ms, and retires futures up to the returned
    * checkpoint. A JtagException is routed to processJtagException, which fails the pending
    * futures; nothing is thrown to the caller.
    */
   void push(int timeout_ms) {
      cable.checkLocked(this);
      try {
         int checkpoint = push0(openId, timeout_ms);
         cable.markCompleted(checkpoint);
      } catch (JtagException e) {
         processJtagException(e);
      }
   }

   private native int push0(long openId, int timeout_ms) throws JtagException;

   public void accessIr(int instruction) throws ChannelException {
      if (!isOpen()) {
         throw new ChannelClosedException();
      }
      cable.checkLocked(this);
      if (fail != null) {
         throw fail;
      }
      try {
         accessIr0(openId, instruction, false);
      } catch (JtagException e) {
         throw processJtagException(e);
      }
   }

   private native int accessIr0(long openId, int instruction, boolean capture)
         throws JtagException;

   @Override
   public int accessOverlay(int instruction, boolean capture)
      throws ChannelException {
      if (!isOpen()) {
         throw new ChannelClosedException();
      }
      cable.checkLocked(this);
      if (fail != null) {
         throw fail;
      }

      try {
         if (nodeStyle) {
            return accessOverlay0(openId, instruction, capture);
         }

         // First set the select to be the USER1 register
         accessIr(JTAG_USR1);

         // Non-node path: the hub instruction is shifted little-endian into the USER1 register, so
         // the low bits go first.
         ByteBuffer write = ByteBuffer.allocate(4);
         write.order(ByteOrder.LITTLE_ENDIAN);
         write.putInt(instruction);
         write.flip();

         // A zero instruction is shifted as a full 32 bits
         int width = instruction == 0 ? 32 : device.getHubIrLength();
         // Bytes are rounded up from bits. For example, a hub IR length of 10 bits gives a limit
         // of 2 bytes, and a zero instruction gives 4 bytes.
         write.limit((width + 7) / 8);
         // Sent asynchronously with no read buffer, then USER0 is reselected for later data scans.
         accessDrAsync(width, write, null);
         accessIr(JTAG_USR0); // Back to the USER0 data register

         //There are no bits in java to return
         return 0;
      } catch (JtagException e) {
         throw processJtagException(e);
      }
   }

   private native int accessOverlay0(long openId, int instruction,
         boolean captureDr) throws JtagException;

   @Override
   public void accessDr(int count, ByteBuffer tdi, ByteBuffer tdo)
         throws ChannelException {
      accessDr(count, 0, tdi, 0, tdo);
   }

   @Override
   public void accessDr(int count, int wOffset, ByteBuffer tdi, int rOffset,
         ByteBuffer tdo) throws ChannelException {
      if (!isOpen()) {
         throw new ChannelClosedException();
      }
      cable.checkLocked(this);
      if (fail != null) {
         throw fail;
      }
      try {
         accessDr0(openId, count, drScanFlags, wOffset, tdi, rOffset, tdo, 1, 0);
      } catch (JtagException e) {
         throw processJtagException(e);
      }
   }

   @Override
   public Future<ByteBuffer> accessDrAsync(int count, ByteBuffer tdi,
         ByteBuffer tdo) throws ChannelException {
      return accessDrAsync(count, 0, tdi, 0, tdo, 1);
   }

   @Override
   public Future<ByteBuffer> accessDrAsync(int count, int wOffset,
         ByteBuffer tdi, int rOffset, ByteBuffer tdo, int repeatCount)
         throws ChannelException {

      // The native side fills tdo after this call returns, so tdo must be a direct buffer.
      if (tdo != null && !tdo.isDirect()) {
         throw new IllegalArgumentException(
               "Read buffer must be direct for async access");
      }

      if (repeatCount < 1) {
         throw new IllegalArgumentException();
      }
      // A buffer with fewer remaining bytes than repeatCount is dropped silently and treated as
      // absent.
      if (tdi != null && tdi.remaining() < repeatCount) {
         tdi = null;
      }
      if (tdo != null && tdo.remaining() < repeatCount) {
         tdo = null;
      }

      if (!isOpen()) {
         throw new ChannelClosedException();
      }
      cable.checkLocked(this);

      // Split into two steps so that synch overhead isn't incurred during
      // AJI call

      AjiDrFuture future;
      // Taking the checkpoint and enqueueing both happen under the cable monitor, so pending stays
      // in checkpoint order for markCompleted. A failed channel gets a future that is already done
      // with the stored failure and is never queued.
      synchronized (cable) {
         future = new AjiDrFuture(cable.getNextCheckpoint(), tdo);
         if (fail == null) {
            cable.pending.add(future);
         }
      }

      if (fail != null) {
         future.markDone(fail);
      } else {
         try {
            // The native call is tagged with the future's checkpoint. The checkpoint it returns as
            // completed retires every queued future up to it.
            int checkpoint = accessDr0(openId, count, drScanFlags, wOffset, tdi, rOffset,
                  tdo, repeatCount, future.checkpoint);
            cable.markCompleted(checkpoint);
         } catch (JtagException e) {
            throw processJtagException(e);
         }
      }

      return future;
   }

   /**
    * The default 1 equals DR_UNUSED_0, the same value setScanFlags chooses for its default branch.
    */
   private int drScanFlags = 1;

   // keep synchronized with the definitions on the native side
   private static final int DR_UNUSED_0 = 0x1;
   private static final int DR_UNUSED_X = 0xF;
   private static final int DR_NO_SHORT = 0x10;

   @Override
   public void setScanFlags(UnusedBits bits, boolean reportExactLength) {
      //Convert bits to ints
      int unused_flags;
      // DONTCARE maps to 0xF, CAPTURE to 0, and anything else to 0x1. reportExactLength adds 0x10,
      // so DONTCARE with an exact length gives 0x1F.
      switch(bits) {
         case DONTCARE:
            unused_flags = DR_UNUSED_X;
            break;
         case CAPTURE:
            unused_flags = 0x0;
            break;
         default:
            unused_flags = DR_UNUSED_0;
      }

      // convert exactLength
      if (reportExactLength) {
         unused_flags |= DR_NO_SHORT;
      }

      //Store the value (native will get this value directly)
      drScanFlags = unused_flags;
   }

   private native int accessDr0(long openId, int count, int drScanFlags, int wOffset,
         ByteBuffer tdi, int rOffset, ByteBuffer tdo, int repeatCount,
         int checkpoint) throws JtagException;

   @Override
   public void runTestIdle(int cycles) throws ChannelException {
      if (!isOpen()) {
         throw new ChannelClosedException();
      }
      cable.checkLocked(this);
      if (fail != null) {
         throw fail;
      }
      try {
         runTestIdle0(openId, cycles);
      } catch (JtagException e) {
         throw processJtagException(e);
      }
   }

   private native void runTestIdle0(long openId, int cycles)
         throws JtagException;

   @Override
   public void delay(int microseconds) throws ChannelException {
      if (!isOpen()) {
         throw new ChannelClosedException();
      }
      cable.checkLocked(this);
      if (fail != null) {
         throw fail;
      }
      try {
         delay0(openId, microseconds);
      } catch (JtagException e) {
         throw processJtagException(e);
      }
   }

   private native void delay0(long openId, int microseconds)
         throws JtagException;

   /**
    * Marks the channel as always failed
    * 
    * @param e Exception that failed us, not null
    */
   private synchronized ChannelException processJtagException(JtagException e) {
      Exception failure = e;

      // The native checkpoint is read first, so transfers that completed before the error are
      // marked successful. Only the remaining pending futures receive the failure below.
      int completed = getCheckpoint0(openId);
      cable.markCompleted(completed);

      // CHAIN_IN_USE while this channel holds the lock becomes a non-fatal ChannelBusyException,
      // and the channel stays open. Every other code stores the failure and closes the channel.
      // The casts require JtagException to be a ChannelException.
      boolean fatal = true;
      switch (e.getCode()) {
        case CHAIN_IN_USE:
           //This is NOT fatal if you're locked, just bad because you can't do anything
           if (cable.isLocked(this)) {
              fatal = false;
              failure = new ChannelBusyException();
           }
           break;
        default:
           //Keep going
      }

      cable.markAllCompleted(failure);

      if(fatal) {
         fail = (ChannelException) failure;
         doClose(failure);
      }

      //Crit: Only proceed if locked
      if (cable.isLocked(this)) {
         // Note: Calling unlock here would result in another AJI call, which may not be what we want
         cable.unlock();
      }
      return (ChannelException) failure;
   }

   private native int getCheckpoint0(long openId);

   /**
    * The Future we return on accessDrAsync
    */
   class AjiDrFuture implements Future<ByteBuffer> {

      /**
       * Checkpoints come from getNextCheckpoint, so they are always odd.
       */
      private final int checkpoint;
      private final ByteBuffer read;

      private boolean done = false; //locked to this
      private ExecutionException ee;//locked to this

      AjiDrFuture(int checkpoint, ByteBuffer read) {
         this.checkpoint = checkpoint;
         this.read = read;
      }

      /** Should be called only by cable.markxxx */
      synchronized void markDone(Exception e) {
         done = true;
         if (e != null) {
            ee = new ExecutionException(e);
         }
      }

      @Override
      public boolean cancel(boolean mayInterruptIfRunning) {
         return false;
      }

      @Override
      public boolean isCancelled() {
         return false;
      }

      @Override
      public synchronized boolean isDone() {
         return done;
      }

      @Override
      public synchronized ByteBuffer get() throws InterruptedException,
            ExecutionException {
         // Holds this future's monitor while push takes the cable monitor. markDone on this future
         // then re-enters from the same thread. push calls checkLocked, so get must run on the
         // thread that holds the lock.
         while (!done) {
            push(100);
            // Interruption is checked only while still not done, and Thread.interrupted clears the
            // flag.
            if (!done && Thread.interrupted()) {
               throw new InterruptedException();
            }
         }
         if (ee != null) {
            throw ee;
         }
         return read;
      }

      @Override
      public synchronized ByteBuffer get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
         if (!done) {
            long target = System.currentTimeMillis() + unit.toMillis(timeout);

            // Note that we want AJI to try to decide whether it's needs to do
            // something
            // to finish this up, so push before the first timeout check
            push(0);
            while (!done) {
               long remain = target - System.currentTimeMillis();
               if (remain <= 0) {
                  // Caller gets to decide if it's worth it to proceed
                  throw new TimeoutException();
               }
               // Note: 100ms is my arbitrary "this seems reasonable" lower
               // limit
               int delay = (int) Math.max(remain, 100);
               // push waits at least 100 ms, so the call can overrun the deadline by up to that
               // much. For example, 30 ms remaining still pushes for 100 ms.
               push(delay);
               if (!done && Thread.interrupted()) {
                  throw new InterruptedException();
               }
            }
         }

         if (ee != null) {
            throw ee;
         }
         return read;
      }

      @Override
      public String toString() {
         String status = done ? "done" : "active";
         if (read == null) {
            return String.format("%s: no read", status);
         }
         return String.format("%s: read limit=%d", status, read.limit());

      }
   }

   /**
    * Counts the bits of the mask up to its highest set bit.
    *
    * @return The number of bits covered by the mask, or 0 if nothing
    */
   static int maskBits(ByteBuffer mask) {
     // Bytes are read by absolute index, so the mask's position does not move. Example: remaining
     // bytes {0xFF, 0x03}; the last nonzero byte is at index 1 and has 2 bits, giving 2+8 = 10.
     if (mask == null) {
        return 0;
     }
     for (int i=mask.remaining()-1;i>=0;i--) {
         byte m = mask.get(i+mask.position());
         if (m!=0) {
             int mb = 32-Integer.numberOfLeadingZeros(m&0xff);
             //NB: Assumes that we broke on first non-zero
             mb = mb+i*8;
             return mb;
         }
     }
     return 0;
  }

   public Future<Void> watchDr(int count, int wOffset, ByteBuffer tdi, int drMaskOffset,
         ByteBuffer compare, ByteBuffer mask, int intervalMs)
         throws ChannelException, InterruptedException {

      //Assert and normalize args
      int scanLength = (tdi == null ? 0 : 8 * tdi.remaining());
      // tdi may overrun count-wOffset by at most 7 bits and is then clamped. With count 12 and
      // wOffset 0, 2 bytes (16 bits) is clamped to 12, while 3 bytes (24 bits, 17 > 12) is
      // rejected.
      if (scanLength > count - wOffset) {
         //Allow extra bits written beyond the length as long as they fit within the last byte
         if(scanLength <= 0 || scanLength - 7 > count - wOffset) {
            throw new IllegalArgumentException();
         }
         scanLength = count - wOffset;
      }

      if (compare == null || mask == null) {
         throw new NullPointerException();
      }

      if (compare.remaining() != mask.remaining()) {
         throw new IllegalArgumentException();
      }
      int drMaskLength = maskBits(mask);

      if (drMaskLength > count - drMaskOffset) {
         throw new IllegalArgumentException();
      }

      if (!isOpen()) {
         throw new ChannelClosedException();
      }

      // With interval 0, internalWatchDr treats the call as a cancel and creates no WatchFuture.
      // watchDr then returns null, or the existing watch if the early return is taken.
      if (drMaskLength == 0) {
         intervalMs = 0; //Can't trigger
      }
      internalWatchDr(count, wOffset, scanLength, tdi, drMaskOffset, drMaskLength,
            compare, mask, intervalMs);

      return watchResult;
   }

   private void internalWatchDr(int count, int wOffset, int scanLength, ByteBuffer tdi,
         int drMaskOffset, int drMaskLength, ByteBuffer compare,
         ByteBuffer mask, int intervalMs) throws JtagException, InterruptedException {

      // A zero interval is a cancel. When this channel already holds the lock, taking it again
      // below would throw on the locking thread, so the call returns without touching the watch.
      if (intervalMs == 0 && cable.isLocked(this)) {
         //Already locked by this channel and this is a cancel; leave the lock alone
         return;
      }

      // Integer.MAX_VALUE ms makes the wait effectively unbounded.
      this.cable.lock(this, Integer.MAX_VALUE);

      // Cancel in-progress watch
      cancelWatch();
      if (intervalMs > 0) {
         //ANY future is a watch now...
         watchResult = new WatchFuture(intervalMs);
      }

      try {
         //Convert the byte buffers to arrays to reduce JNI overhead
         byte[] tdiArray = null;
         // get copies the bytes and advances the positions of the caller's tdi, compare and mask
         // buffers.
         if(tdi != null) {
            tdiArray = new byte[tdi.remaining()];
            tdi.get(tdiArray);
         }
         byte[] compareArray = null;
         if(compare != null) {
            compareArray = new byte[compare.remaining()];
            compare.get(compareArray);
         }
         byte[] maskArray = null;
         if(mask != null) {
            maskArray = new byte[mask.remaining()];
            mask.get(maskArray);
         }

         watchDr0(openId, count, drScanFlags, wOffset, scanLength, tdiArray, drMaskOffset, drMaskLength,
               compareArray, maskArray, intervalMs);
      } finally {
         this.cable.unlock();
      }
   }

   /**
    * Cancel an active watch
    *
    * @return True if a watch was cancelled, false if there was none
    */
   private boolean cancelWatch() {
      // Marks only the Java future. The native watch is replaced by the next watchDr0 call.
      if (watchResult == null) {
         return false;
      }
      watchResult.markCancelled();
      watchResult = null;
      return true;
   }

   private native void watchDr0(long openId, int count, int drScanFlags, int wOffset, int scanLength,
         byte[] tdi, int drMaskOffset, int drMaskLength, byte[] compare,
         byte[] mask, int intervalMs) throws JtagException;

   private native boolean getWatchTriggered0(long openId);

   // This future provides the ability to tell if triggered
   class WatchFuture implements Future<Void> {

      private final int interval;
      private boolean done = false;
      private boolean cancelled = false;

      /**
       * Polls at half the requested interval, but no faster than every 10 ms. For example, 1000
       * gives 500, and 15 gives 10.
       */
      public WatchFuture(int intervalMs) {
         // interval check is approximately half the time outside of the
         // original interval requested
         interval = Math.max(10, intervalMs / 2);
      }

      @Override
      public boolean cancel(boolean mayInterruptIfRunning) {
         // Cancels through a zero-interval watch, which marks this future cancelled by way of
         // cancelWatch. If the trigger fired first, the future is done but not cancelled, and
         // false is returned. Errors are ignored.
         if (!isDone()) {
            // ACTUALLY go out there and mark it as cancelled
            try {
               internalWatchDr(0, 0, 0, null, 0, 0, null, null, 0);
            } catch (Exception e) {
            }
         }
         return isCancelled();
      }

      synchronized void markCancelled() {
         if (!done) {
            done = true;
            cancelled = true;
         }
      }

      @Override
      public synchronized boolean isCancelled() {
         return cancelled;
      }

      @Override
      public synchronized boolean isDone() {
         // Each call polls the native trigger; once true, done stays set.
         if (!done) {
            done = getWatchTriggered0(openId);
         }
         return done;
      }

      @Override
      public Void get() throws CancellationException, InterruptedException {
         // A more efficient cancel implementation used here because the
         // intervals are likely to be very long
         while (!isDone()) {
            Thread.sleep(interval);
         }
         if (isCancelled()) {
            throw new CancellationException();
         }
         return null;
      }

      @Override
      public Void get(long timeout, TimeUnit unit) throws CancellationException,
            InterruptedException, TimeoutException {
         long target = System.currentTimeMillis() + unit.toMillis(timeout);
         while (!isDone()) {
            long remain = target - System.currentTimeMillis();
            if (remain <= 0) {
               // Caller gets to decide if it's worth it to proceed
               throw new TimeoutException();
            }
            int delay = (int) Math.min(remain, interval);
            Thread.sleep(delay);
         }
         if (isCancelled()) {
            throw new CancellationException();
         }
         return null;
      }

      @Override
      public String toString() {
         String status = !done ? "active" : cancelled ? "cancelled" : "done";
         return String.format("%s: interval=%d", status, interval);
      }
   }

   /**
    * Per-server state shared by all channels on that server: the lock and
    * the pending asynchronous transfers.
    */
   static class ServerState {

      /**
       * Keyed by server name. Values are weak, so a ServerState lives only while some channel
       * references it, and tidy prunes the cleared entries.
       */
      private static Map<String, WeakReference<ServerState>> cableLockers = new HashMap<String, WeakReference<ServerState>>();
      private final Semaphore sem = new Semaphore(1);
      private volatile Thread locked;
      private volatile WeakReference<AJIChannel> lockingChannel = null;

      /** TEST-ONLY, clear all static state */
      static synchronized void resetStateForTest() {
         cableLockers.clear();
      }

      /** Gets a cable server set for the given cable */
      static synchronized ServerState get(String serverPort) {
         WeakReference<ServerState> ref = cableLockers.get(serverPort);
         ServerState state = ref != null ? ref.get() : null;
         // Every channel on the same server string gets the same instance while any of them is
         // alive, so they all share one single-permit semaphore.
         if (state == null) {
            state = new ServerState();
            cableLockers.put(serverPort, new WeakReference<ServerState>(state));
         }
         tidy();
         return state;
      }

      /** Drop keys with gcd refs form mapping */
      static synchronized void tidy() {
         List<String> victims = new ArrayList<String>();
         for (Map.Entry<String, WeakReference<ServerState>> entry : cableLockers.entrySet()) {
            if (entry.getValue().get() == null) {
               victims.add(entry.getKey());
            }
         }
         for (String victim : victims) {
            cableLockers.remove(victim);
         }
      }

      /** TEST-ONLY */
      static synchronized Collection<String> getCurrentServersForTest() {
         return Collections.unmodifiableSet(cableLockers.keySet());
      }

      /**
       * Locks the channel.
       */
      boolean lock(AJIChannel chan, int timeout) throws InterruptedException {
         Thread current = Thread.currentThread();
         // The same thread locking twice throws here instead of blocking forever on the single
         // permit.
         if (locked == current) {
            // Reentrant locking is not supported
            throw new RuntimeException(
                  "Channel on this cable already locked by this thread");
         }

         if (!sem.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
            return false;
         }
         locked = current;
         lockingChannel = chan.ref;
         return true;
      }

      /**
       * Indicates that the channel can be unlocked.
       *
       *
       * @return if the channel is locked, false if unlocking is not needed.
       */
      public boolean prepareUnlock(AJIChannel chan) {
         if (locked == null) {
            return false;// Not locked
         } else {
            checkLocked(chan); // Make sure we're actually working with the
                               // locking channel
         }
         return true;
      }

      /**
       * Does not check the owner and releases a permit on every call, so it must only be called by
       * the current holder.
       */
      void unlock() {
         locked = null;
         lockingChannel = null;
         sem.release();
      }

      synchronized boolean isLocked(AJIChannel chan) {
         return lockingChannel == chan.ref;
      }

      private synchronized void checkLocked(AJIChannel chan) {
         //Fail if channel not locked, thread not locking
         if(lockingChannel != chan.ref) {
            throw new RuntimeException(
                  "You must call lock() on an IJtagChannel before using it");
         }

         Thread current = Thread.currentThread();
         if (locked != current) {
            throw new RuntimeException(
                  "Only the thread which locked an IJtagChannel can use it");
         }
      }

      // Future support stuff
      /** The next checkpoint we're issuing. */
      private int nextCheckpoint = 1;

      /** Get a checkpoint */
      public int getNextCheckpoint() {
         // The sequence runs 1, 3, 5, and so on. markCompleted compares by subtraction, so it
         // stays correct after int wrap as long as the pending span is under 2^31.
         int next = nextCheckpoint;
         nextCheckpoint += 2; // We only care about the bottom bit for polarity,
                              // cheat
         return next;
      }

      /**
       * The list of pending futures. It's synch here because this is the
       * natural location
       */
      private List<AjiDrFuture> pending = new LinkedList<AjiDrFuture>();

      /** Mark all pending futures as done. */
      private synchronized void markAllCompleted(Exception e) {
         // Completes in FIFO order with the same exception; null means success.
         while (!pending.isEmpty()) {
            AjiDrFuture first = pending.remove(0);
            first.markDone(e);
         }
      }

      /** This will mark all xsfers up to and including the input xsfer */
      private synchronized void markCompleted(int checkpoint) {
         // Example: checkpoint 5 completes futures 1, 3 and 5, then stops at 7 because 7-5 = 2 >
         // 0.
         while (!pending.isEmpty()) {
            AjiDrFuture first = pending.iterator().next();

            // Stop at the first transfer past the checkpoint (wrap-safe compare)
            if (first.checkpoint - checkpoint > 0) {
               break;
            }

            // Mark first as done
            pending.remove(0);
            first.markDone(null);
         }
      }

   }
}
