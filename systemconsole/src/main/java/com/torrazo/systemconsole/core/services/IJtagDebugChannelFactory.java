/*
 * Creates JTAG debug channels from claims, each holding a single allow-reset flag.
 */
package com.torrazo.systemconsole.core.services;

import java.util.List;

@ServiceName("jtag_debug")
public interface IJtagDebugChannelFactory {
    IJtagDebugChannel create(List<JtagDebugClaim> claims) throws Exception;

    class JtagDebugClaim {
        /**
         * Set once at construction, so a claim never changes after it is made.
         */
        private final boolean allowReset;

        public JtagDebugClaim(boolean allowReset) {
            this.allowReset = allowReset;
        }

        public boolean isAllowReset() {
            return allowReset;
        }
    }
}
