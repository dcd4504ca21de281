package com.torrazo.systemconsole.internal.core.services;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import java.math.BigInteger;

/**
 * The checks master channels make on their claims and accesses.
 */
public class MasterChannelHelper {

    /**
     * An access of n bytes at address must be aligned to alignment (address and size) and lie
     * wholly inside one of the claims of the channel.
     */
    public static void checkValidAccess(IAddress address, int n, boolean write, IMasterChannelFactory.MasterClaim[] claims, int alignment) throws ChannelException {
        String kind = write ? "write" : "read";
        BigInteger start = address.getValue();
        // A size of 0 is allowed. It still needs its start inside a claim, and may sit at the end
        // of a claim.
        if (n < 0)
            throw new ChannelException("Negative " + kind + " size " + n);
        // An alignment of 1 or less skips the check.
        if (alignment > 1) {
            BigInteger a = BigInteger.valueOf(alignment);
            // With alignment 4, 4 bytes at 0x1002 are refused, and so are 6 bytes at 0x1000.
            if (start.mod(a).signum() != 0 || n % alignment != 0)
                throw new ChannelException(String.format("The %s of %d bytes at 0x%X is not aligned to %d bytes",
                        kind, n, start, alignment));
        }
        // end is exclusive. With a claim of 0x100 bytes at 0x1000, 8 bytes at 0x10F8 end at 0x1100
        // and pass; 8 bytes at 0x10FC are refused.
        BigInteger end = start.add(BigInteger.valueOf(n));
        // The access must fit inside a single claim: one spanning two adjacent claims is refused,
        // as is any access when there are no claims.
        for (IMasterChannelFactory.MasterClaim claim : claims) {
            BigInteger base = claim.getBase().getValue();
            if (start.compareTo(base) >= 0 && end.compareTo(base.add(claim.getSize())) <= 0)
                return;
        }
        throw new ChannelException(String.format("The %s of %d bytes at 0x%X is outside the claimed addresses",
                kind, n, start));
    }

    /**
     * Every claim must lie inside an address space of addressSpaceSize bytes.
     */
    public static void checkClaims(IMasterChannelFactory.MasterClaim[] claims, BigInteger addressSpaceSize) throws ChannelException {
        for (IMasterChannelFactory.MasterClaim claim : claims) {
            // checkValidAccess does not check for null claims, so claims are expected to have
            // passed this check first.
            if (claim == null)
                throw new ChannelException("Null claim");
            BigInteger base = claim.getBase().getValue();
            BigInteger size = claim.getSize();
            // A claim may end exactly at the space size. In a space of 0x100000000 bytes, 0x100
            // bytes at 0xFFFFFF00 pass.
            if (base.signum() < 0 || size.signum() < 0 || base.add(size).compareTo(addressSpaceSize) > 0)
                throw new ChannelException(String.format("The claim of 0x%X bytes at 0x%X is outside the address space",
                        size, base));
        }
    }
}
