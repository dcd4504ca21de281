package com.torrazo.systemconsole.core.services;

import java.util.Collections;
import java.util.List;

@ServiceName("packet")
public interface IPacketChannelFactory {
    /**
     * A claim on one channel of a packet stream, with the master claims of the
     * master behind that channel (if any).
     */
    class PacketClaim {
        private final int channel;
        private final List<IMasterChannelFactory.MasterClaim> masterClaims;

        public PacketClaim(int channel) {
            this(channel, Collections.<IMasterChannelFactory.MasterClaim>emptyList());
        }

        public PacketClaim(int channel, List<IMasterChannelFactory.MasterClaim> masterClaims) {
            this.channel = channel;
            this.masterClaims = masterClaims;
        }

        public int getChannel() {
            return channel;
        }

        public List<IMasterChannelFactory.MasterClaim> getMasterClaims() {
            return masterClaims;
        }
    }
}
