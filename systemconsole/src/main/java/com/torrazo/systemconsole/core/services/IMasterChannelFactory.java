/*
 * Creates master channels from address-range claims and reports which transfer sizes it supports.
 * EndianFlavour pairs each endian choice with its java.nio ByteOrder. MasterClaim decides from the
 * modes of two claims and the overlap of their ranges whether the claims can coexist.
 */
package com.torrazo.systemconsole.core.services;

import com.torrazo.systemconsole.core.IAddress;
import java.math.BigInteger;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Set;

@ServiceName("master")
public interface IMasterChannelFactory {
    IMasterChannel create(List<MasterClaim> claims) throws Exception;
    Set<IMemoryService.TransferSize> getSupportedTransferSizes();

    enum EndianFlavour {
        LITTLE_ENDIAN(ByteOrder.LITTLE_ENDIAN), BIG_ENDIAN(ByteOrder.BIG_ENDIAN);

        private final ByteOrder order;

        EndianFlavour(ByteOrder order) {
            this.order = order;
        }

        public ByteOrder order() {
            return order;
        }
    }

    /**
     * A claim on the address range [base, base + size) of a master. NORMAL
     * claims may overlap each other; an EXCLUSIVE claim overlaps no other claim.
     */
    class MasterClaim {
        public enum Mode { NORMAL, EXCLUSIVE }

        /**
         * Claim fields are fixed at construction; base and size must be non-null, because
         * isCompatible dereferences both.
         */
        private final IAddress base;
        private final BigInteger size;
        private final Mode mode;

        public MasterClaim(IAddress base, BigInteger size, Mode mode) {
            this.base = base;
            this.size = size;
            this.mode = mode;
        }

        public IAddress getBase() {
            return base;
        }

        public BigInteger getSize() {
            return size;
        }

        /**
         * Two NORMAL claims always agree; otherwise the half-open ranges must not overlap.
         * Example: base 0x100 with size 0x100 against an EXCLUSIVE claim at 0x200 gives 0x200 <=
         * 0x200, so they are compatible; at 0x1FF they clash.
         */
        public boolean isCompatible(MasterClaim other) {
            if (mode == Mode.NORMAL && other.mode == Mode.NORMAL) {
                return true;
            }
            BigInteger start = base.getValue();
            BigInteger otherStart = other.base.getValue();
            return start.add(size).compareTo(otherStart) <= 0
                    || otherStart.add(other.size).compareTo(start) <= 0;
        }
    }
}
