package com.torrazo.systemconsole.core.services;

import java.util.List;

@ServiceName("packet")
public interface IPacketChannelFactory {
    /**
     * A claim on one channel of a packet stream. The master claims of the master
     * behind that channel are not kept: nothing reads them.
     */
    class PacketClaim {
        private final int channel;

        public PacketClaim(int channel) {
            this.channel = channel;
        }

        /**
         * Same as PacketClaim(channel); the list is never read, so null is accepted.
         */
        public PacketClaim(int channel, List<IMasterChannelFactory.MasterClaim> masterClaims) {
            this(channel);
        }

        public int getChannel() {
            return channel;
        }
    }
}
