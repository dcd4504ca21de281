package com.torrazo.systemconsole.core.services;

import java.util.List;

@ServiceName("jtag")
public interface IJtagChannelFactory {
    IJtagChannel create(List<JtagClaim> claims) throws Exception;

    /**
     * A claim on one JTAG instruction: an overlay (virtual IR) of the node, or
     * a device IR instruction. Shared claims may be held by several channels.
     */
    class JtagClaim {
        public enum Type { IR, OVERLAY }

        private final Type type;
        private final int number;
        private final boolean shared;

        /**
         * Defaults to an OVERLAY claim.
         */
        public JtagClaim(int number, boolean shared) {
            this(Type.OVERLAY, number, shared);
        }

        public JtagClaim(Type type, int number, boolean shared) {
            this.type = type;
            this.number = number;
            this.shared = shared;
        }

        public int getNumber() {
            return number;
        }

        public Type getType() {
            return type;
        }

        public boolean isShared() {
            return shared;
        }
    }
}
