/*
 * Turns a JTAG provider into an ident-channel factory. create opens a JTAG channel through the
 * provider and wraps it in a JtagIdentChannel. That channel serves reads and writes of a 4-bit
 * ident register by queuing JtagIdentAccess objects on the shared JtagExecutor, which then calls
 * submit to start the scan and getResult to turn the returned buffer into an Integer. The first
 * access queued on a channel also selects overlay 0 and shifts a 4-bit reset before its own scan.
 * writeIdent wraps the Integer future so that callers get a Future<Void>.
 */
package com.torrazo.systemconsole.internal.plugin.jtag;

import com.torrazo.systemconsole.core.ident.IIdentChannel;
import com.torrazo.systemconsole.core.ident.IIdentChannelFactory;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IJtagChannel;
import com.torrazo.systemconsole.internal.core.MultiFuture;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

class JtagIdentChannelFactory implements IIdentChannelFactory
{

   /**
    * Supplies the design hash, device number and JTAG channel that the factory delegates to. The
    * factory keeps no other state of its own.
    */
   static interface IJtagIdentProvider
   {

      /**
       * Return the id of the design image.
       * 
       * @return the design hash
       */
      public BigInteger getDesignHash();

      public void setDeviceIdent( int num );

      /**
       * Open a channel on which to send ident commands.
       * 
       * @return An ident channel
       * @throws InterruptedException
       *            if interrupted while opening the channel.
       */
      public IJtagChannel openIdentChannel() throws ChannelException,
         InterruptedException;
   }

   private final IJtagIdentProvider device;

   JtagIdentChannelFactory( IJtagIdentProvider device )
   {
      this.device = device;
   }

   @Override
   public BigInteger getDesignHash()
   {
      return device.getDesignHash();
   }

   @Override
   public int getLatency()
   {
      // A constant latency, reported the same for every device.
      return 10000;
   }

   @Override
   public IIdentChannel create() throws ChannelException
   {
      try
      {
         // Each call opens a new channel, so each IIdentChannel owns its own JTAG channel and
         // closes it in close or failed.
         IJtagChannel c = device.openIdentChannel();
         return new JtagIdentChannel( c );
      }
      catch( InterruptedException e )
      {
         // Restores the interrupt status so callers can still see it. The method then returns null
         // instead of a channel, and callers must handle that null.
         Thread.currentThread().interrupt();
         return null;
      }
   }

   @Override
   public void setDeviceNumber( int number )
   {
      device.setDeviceIdent( number );
   }

   @Override
   public String toString()
   {
      return device.toString();
   }

   static class JtagIdentChannel extends JtagAgent implements IIdentChannel
   {
      private final IJtagChannel chan;
      /**
       * Stays true until the first scanIdent call, so only the first access on this channel
       * carries the reset step.
       */
      private boolean first = true;

      JtagIdentChannel( IJtagChannel c )
      {
         this.chan = c;
      }

      @Override
      public void close()
      {
         // Detaches this agent from the shared executor before the underlying channel is closed.
         JtagExecutor.getExecutor().release( this );
         chan.close();
      }

      @Override
      public boolean isOpen()
      {
         return chan.isOpen();
      }

      @Override
      public Future<Integer> readMixedIdent()
      {
         // The -1 is only a placeholder, because submit builds a write buffer only for writes and
         // reads ignore the input.
         return scanIdent( true, -1 );
      }

      @Override
      public Future<Void> writeIdent( int input )
      {
         // Only the low 4 bits are sent, so 0x1F becomes 0xF. mergeResults discards the Integer
         // result, and the Void future only reports completion or failure.
         Future<Integer> future = scanIdent( false, input & 0xf );
         return new MultiFuture<Void, Integer>( Collections.singletonList( future ) ) {
            @Override
            protected Void mergeResults( List<Integer> results ) throws Exception
            {
               return null; // don't care.
            }
         };
      }

      Future<Integer> scanIdent( boolean read, int input )
      {
         JtagExecutor exec = JtagExecutor.getExecutor();
         // The current value of first is captured before it is cleared, so a second call on the
         // same channel gets first=false.
         JtagIdentAccess future = new JtagIdentAccess( exec, this, input, read,
            first );
         first = false;
         exec.queuePendingAccess( future );
         return future;
      }

      @Override
      protected IJtagChannel getChannel()
      {
         return chan;
      }

      @Override
      protected void failed( Exception e )
      {
         // Any failed access closes the channel this agent owns.
         chan.close();
      }
   }

   /**
    * One queued scan of the 4-bit ident data register, built with its direction, its value and
    * whether it is the first access on its channel.
    */
   static class JtagIdentAccess extends JtagExecutor.PendingAccess<Integer>
   {
      private final int input;
      private final boolean doRead;
      private final boolean first;

      public JtagIdentAccess( JtagExecutor exec, JtagIdentChannel id,
         int input, boolean doRead, boolean first )
      {
         super( exec, id );
         this.input = input;
         this.doRead = doRead;
         this.first = first;
      }

      @Override
      protected Future<ByteBuffer> submit() throws Exception
      {
         IJtagChannel chan = getAgent().getChannel();
         // Done inside submit, so the reset scan is issued right before the real access on the
         // same channel.
         if ( first )
         {
            chan.accessOverlay( 0, false );
            ByteBuffer buffer = ByteBuffer.allocateDirect( 8 );
            // reset 4 - bit ident channel
            chan.accessDrAsync( 4, 0, null, 0, buffer, 8 );
         }
         ByteBuffer write = null;
         if ( !doRead )
         {
            // Holds a single byte carrying the 4-bit value; the flip leaves position 0 and limit 1
            // so the channel reads exactly that byte.
            write = ByteBuffer.allocateDirect( ( 1 ) );
            write.put( (byte) ( input ) );
            write.flip();
         }
         // A read uses a 1-byte capture buffer and no write buffer; a write is the reverse.
         ByteBuffer read = doRead ? ByteBuffer.allocateDirect( ( 1 ) ) : null;
         // Selects overlay 0x05 for a read or 0x06 for a write, then shifts 4 bits of the data
         // register.
         chan.accessOverlay( doRead ? 0x05 : 0x06, false );
         return chan
            .accessDrAsync( 4, 0, write, 0, read, 1 );
      }

      @Override
      protected Integer getResult( ByteBuffer buffer )
      {
         // The cast sign-extends byte 0 of the captured buffer. A write access yields null, which
         // the merge in writeIdent ignores.
         return doRead ? (int) buffer.get( 0 ) : null;
      }
   }
}
