package com.torrazo.systemconsole.internal.core.services;

/**
 * Discovery of what debug connections (JTAG PHYs) are used for.
 */
public class DebugConnectionDiscovery {
    public enum ConnectionUsage {
        /** Packets to an Avalon master (purpose 0). */
        PACKETS_TO_MASTER,
        /** A configuration ROM (purpose 1). */
        CONFIGROM,
        /**
         * Covers every purpose value not listed, so reading a purpose never fails.
         */
        UNKNOWN;

        /**
         * @param purpose the purpose field read from the PHY
         */
        public static ConnectionUsage valueOfPurpose(int purpose) {
            switch (purpose) {
            case 0:
                return PACKETS_TO_MASTER;
            case 1:
                return CONFIGROM;
            default:
                return UNKNOWN;
            }
        }
    }
}
