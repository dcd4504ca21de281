/*
 * Exposes a JTAG UART as byte streams. openDriver, called from the base factory, opens a native
 * UART handle from the cable name, the tap position plus one and the SLD instance, then wraps it
 * in an input stream and an output stream. closeDriver closes the streams and the handle and
 * clears all three fields. Every native call is serialized on the JNILock singleton, and a freeze
 * listener on the JTAG device calls forceClose when the device freezes. Both streams poll: a read
 * returns as soon as any bytes arrive, and a write loops until all bytes are accepted, sleeping
 * 200 ms between tries. Closing a stream only sets a flag; after that, native calls are skipped
 * and -1 is reported.
 */
package com.torrazo.systemconsole.internal.plugin.jtag;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IByteStreamChannelFactory;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.internal.utilities.BaseByteStreamChannelFactory;
import com.torrazo.systemconsole.jtag.IJtagDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class JtagUartService extends BaseByteStreamChannelFactory implements
      IByteStreamChannelFactory
{

   private final ISystemNode sldNode;
   private final ISystemNode uartNode;
   /**
    * Null until openDriver runs and again after closeDriver, so getInput and getOutput return null
    * outside that window.
    */
   private UART uart;
   private InputStream in;
   private OutputStream out;

   JtagUartService( ISystemNode sldNode, ISystemNode uartNode )
   {
      this.sldNode = sldNode;
      this.uartNode = uartNode;
      IJtagDevice device = sldNode
         .getInterface( IJtagDevice.class );
      if ( device != null )
      {
         // Only a freeze acts; unfreezing leaves the channel closed.
         IJtagDevice.FreezeListener fl = new IJtagDevice.FreezeListener() {
            @Override
            public void setFrozen( boolean frozen )
            {
               if ( frozen )
               {
                  forceClose();
               }
            }
         };
         device.addFreezeListener( fl );
      }
   }

   @Override
   protected void openDriver() throws Exception
   {
      IJtagDevice device = sldNode
         .getInterface( IJtagDevice.class );
      // The tap position is passed to UART.open plus one, so tap 0 becomes 1.
      int tapPosition = device.getTapPosition();
      IDebugMarker marker = sldNode
         .getInterface( IDebugMarker.class );
      String inst = (String) marker.getDebugInformation().get(
         IDebugMarker.InfoKey.SLD_INSTANCE );
      // SLD_INSTANCE must be present and numeric; a missing value makes parseInt throw, and the
      // exception leaves openDriver.
      int instance = Integer.parseInt( inst );

      String name = device.getCableName();
      // Opening and wrapping happen under the lock, so no other native UART call can interleave.
      synchronized ( JNILock.getInstance() )
      {
         uart = UART.open( name, tapPosition + 1, instance );
         in = new UartInputStream( uart );
         out = new UartOutputStream( uart );
      }
   }

   @Override
   protected void closeDriver()
   {
      synchronized ( JNILock.getInstance() )
      {
         try
         {
            // Each close is tried on its own and its IOException is ignored, so the later steps
            // still run. The stream closes only set flags.
            try
            {
               if ( in != null )
                  in.close();
            }
            catch ( IOException e )
            {
            }
            try
            {
               if ( out != null )
                  out.close();
            }
            catch ( IOException e )
            {
            }
            // The handle closes last. The finally block clears in, out and uart even if that close
            // throws.
            if ( uart != null )
               uart.close();
         }
         finally
         {
            in = null;
            out = null;
            uart = null;
         }
      }
   }

   @Override
   public InputStream getInput()
   {
      return in;
   }

   @Override
   public OutputStream getOutput()
   {
      return out;
   }

   static class UartOutputStream extends OutputStream
   {
      private final UART outUart;
      /**
       * Volatile, so a close from another thread is seen by the next doWrite without taking the
       * lock.
       */
      private volatile boolean open = true;

      UartOutputStream( UART uart )
      {
         this.outUart = uart;
      }

      @Override
      public void close() throws IOException
      {
         open = false;
      }

      @Override
      public void write( byte b[], int offs, int len ) throws IOException
      {
         if ( b == null )
         {
            throw new NullPointerException();
         }
         else if ( ( offs < 0 ) || ( len < 0 ) || ( len > b.length - offs ) )
         {
            throw new IndexOutOfBoundsException();
         }
         // Each pass advances offs and shrinks len by the count the native write accepted. For
         // example, 10 bytes accepted as 4 and then 6 take two passes. A zero count just sleeps
         // and tries again.
         while ( len > 0 )
         {
            int n = doWrite( b, offs, len );
            if ( n < 0 )
            {
               throw new IOException( !open ? "Uart isn't open"
                  : "Unable to write" );
            }
            else
            {
               try
               {
                  // The sleep follows every chunk, including the last, so each write call takes at
                  // least 200 ms.
                  Thread.sleep( 200 );
                  offs += n;
                  len -= n;
               }
               catch ( InterruptedException e )
               {
                  // Thread.sleep clears the interrupt status when it throws; only this IOException
                  // reports the interrupt.
                  throw new IOException( "Interrupted while blocked waiting to output" );
               }
            }
         }
      }

      @Override
      public void write( int b ) throws IOException
      {
         byte[] one = new byte[1];
         one[0] = (byte) b;
         write( one, 0, 1 );
      }

      int doWrite( byte[] buff, int offs, int len )
      {
         int i;
         synchronized ( JNILock.getInstance() )
         {
            // Returns -1 once closed, which makes write throw "Uart isn't open".
            i = open ? outUart.write( buff, offs, len ) : -1;
         }
         return i;
      }
   }

   static class UartInputStream extends InputStream
   {

      private final UART inUart;
      private volatile boolean open = true;

      public UartInputStream( UART uart )
      {
         inUart = uart;
      }

      @Override
      public void close() throws IOException
      {
         open = false;
      }

      @Override
      public int read() throws IOException
      {
         byte[] one = new byte[1];
         readFromUart( one, 0, 1 );
         // The mask turns byte 0xFF into 255 rather than -1. readFromUart with length 1 returns
         // one byte or throws, so this never reports end of stream.
         return one[0] & 0xff; // mask to avoid negative numbers
      }

      @Override
      public int read( byte[] b, int off, int len ) throws IOException
      {
         return readFromUart( b, off, len );
      }

      @Override
      public int available() throws IOException
      {
         int i;
         synchronized ( JNILock.getInstance() )
         {
            // A closed stream reports 0 available instead of throwing.
            i = open ? inUart.available() : 0;
         }
         return i;
      }

      protected int readFromUart( byte[] b, int offs, int len )
         throws IOException
      {
         if ( b == null )
         {
            throw new NullPointerException();
         }
         else if ( ( offs < 0 ) || ( len < 0 ) || ( len > b.length - offs ) )
         {
            throw new IndexOutOfBoundsException();
         }
         else if ( len == 0 )
         {
            return 0;
         }
         // A positive count is returned at once, even if it is less than len, and a negative count
         // throws. A zero count sleeps 200 ms and polls again, so the read blocks until data
         // arrives, the stream closes or the thread is interrupted.
         while ( true )
         {
            int n = doRead( b, offs, len );
            if ( n > 0 )
            {
               return n;
            }
            else if ( n < 0 )
            {
               throw new IOException( !open ? "Uart isn't open"
                  : "Unable to write" );
            }
            else
            {
               try
               {
                  Thread.sleep( 200 );
               }
               catch ( InterruptedException e )
               {
                  throw new IOException(
                     "Interrupted while blocked waiting for input" );
               }
            }
         }
      }

      int doRead( byte[] buff, int offs, int len )
      {
         int i;
         synchronized ( JNILock.getInstance() )
         {
            // Returns -1 once closed, which ends the polling loop with an IOException.
            i = open ? inUart.read( buff, offs, len ) : -1;
         }
         return i;
      }

   }

}
