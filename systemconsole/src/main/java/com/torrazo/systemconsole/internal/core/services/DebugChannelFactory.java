package com.torrazo.systemconsole.internal.core.services;

import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IDebugChannel;
import com.torrazo.systemconsole.core.services.IDebugChannelFactory;
import com.torrazo.systemconsole.core.services.IPacketChannelFactory;
import com.torrazo.systemconsole.internal.core.phyhelper.BaseChannel;
import com.torrazo.systemconsole.internal.core.phyhelper.PhyPacketHelper;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Debug channels over the packet channels of a PHY: a command is one packet sent on a claimed
 * channel, its result the response packet on that channel.
 */
public class DebugChannelFactory implements IDebugChannelFactory {
    private final PhyPacketHelper helper;

    public DebugChannelFactory(PhyPacketHelper helper) {
        this.helper = helper;
    }

    public IDebugChannel create(List<IPacketChannelFactory.PacketClaim> claims) throws Exception {
        // Each debug channel owns a new packet channel with the same claims.
        return new DebugChannel(helper.create(claims));
    }

    static class DebugChannel extends BaseChannel implements IDebugChannel {
        private final PhyPacketHelper.PacketChannel packets;

        DebugChannel(PhyPacketHelper.PacketChannel packets) {
            // With packets as parent, a failure of the packet channel closes this channel with the
            // same reason.
            super(packets);
            this.packets = packets;
        }

        /**
         * Sends command (from its position to its limit; copied) on channel.
         *
         * @param hardwareWontBlock true if the hardware consumes the command without stalling
         * @param expectedResponseSize the size of the response packet
         * @return the response packet
         */
        public Future<ByteBuffer> executeCommand(ByteBuffer command, int channel, boolean hardwareWontBlock,
                int expectedResponseSize) throws ChannelException {
            if (!isOpen())
                throw closedException();
            // A command is one packet, and a packet carries at least one byte.
            if (!command.hasRemaining())
                throw new IllegalArgumentException("Empty command");
            return packets.send(command, channel, hardwareWontBlock, expectedResponseSize);
        }

        protected void doClose(Exception exception) {
            // Closes the packet channel, releasing its claims. This channel's listener on it was
            // removed first, so no close comes back.
            packets.close();
        }
    }
}
