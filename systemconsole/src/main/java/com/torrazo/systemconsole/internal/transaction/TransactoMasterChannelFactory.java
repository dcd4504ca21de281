package com.torrazo.systemconsole.internal.transaction;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IDebugChannel;
import com.torrazo.systemconsole.core.services.IDebugChannelFactory;
import com.torrazo.systemconsole.core.services.IMasterChannel;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.core.services.IPacketChannelFactory;
import com.torrazo.systemconsole.internal.core.Address32;
import com.torrazo.systemconsole.internal.core.services.MasterChannelHelper;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * For creating master channels that communication using Transactions.
 * Programmers should construct the factory from ISystemNodes that provide
 * IDebugChannelFactory
 */
public class TransactoMasterChannelFactory implements IMasterChannelFactory {

    /**
     * The claim covering the whole 32-bit address space.
     */
    private static final MasterClaim claimAll = new MasterClaim(new Address32(
            0), BigInteger.valueOf(4294967296L),
            MasterClaim.Mode.NORMAL);

    /**
     * A debug channel factory.
     */
    private IDebugChannelFactory debugChannelFactory = null;

    /**
     * weak reference for a debug channel.
     */
    WeakReference<IDebugChannel> debugChannelLastCreated = null;

    /**
     * ISystem node.
     */
    private ISystemNode node;

    /**
     * The number of the packet port over which Transacto is being communicated.
     * Should be fixed for the lifetime of the channel
     */
    private final int channelNumber;

    /**
     * The constructor of the TransactoMasterChannelFactory.
     * 
     * @param node
     *            The instance of an ISystemNode.
     * @param channelNumber
     *            The channel number.
     */
    public TransactoMasterChannelFactory(ISystemNode node, int channelNumber) {
        this.debugChannelFactory = null;
        this.node = node;
        this.channelNumber = channelNumber;
    }

    @Override
    public IMasterChannel create(List<MasterClaim> claims) throws Exception {
        // A null or empty claim list falls back to one claim over the whole 32-bit space, so a
        // caller can ask for "everything" without building a claim.
        if (claims == null || claims.size() == 0) {
            claims = Collections.singletonList(claimAll);
        }

        // Claims are checked against 4294967296 (2^32 bytes) before any channel is opened, so an
        // invalid claim fails without allocating a debug channel.
        final MasterClaim[] claimArray = claims.toArray(new MasterClaim[claims
                .size()]);
        MasterChannelHelper.checkClaims(claimArray,
                BigInteger.valueOf(4294967296L));

        // The debug channel factory is looked up on the first create only and cached afterwards,
        // so a missing node or interface is reported on that first call.
        if (this.debugChannelFactory == null) {
            if (node == null) {
                throw new NullPointerException(
                        "No ISystemNode was passed into the constructor.");
            }
            this.debugChannelFactory = node
                    .getInterface(IDebugChannelFactory.class);
            if (debugChannelFactory == null) {
                throw new IllegalStateException(
                        "Cannot resolve for an IDebugChannelFactory from node "
                                + node.getPath());
            }
        }

        // The same claims, including the default one, are passed down with the packet port number,
        // so the debug channel covers exactly what the master channel was checked for.
        final IDebugChannel debugChannel = debugChannelFactory
                .create(Collections
                        .singletonList(new IPacketChannelFactory.PacketClaim(channelNumber, claims)));

        final TransactoMasterChannel transactoMasterChannel = new TransactoMasterChannel(
                this, claimArray, debugChannel, channelNumber);
        // Held weakly so this test hook does not keep a closed channel alive; the getter then
        // returns null once it has been collected.
        debugChannelLastCreated = new WeakReference<IDebugChannel>(debugChannel);
        return transactoMasterChannel;
    }

    /**
     * This method will create the address object from a numeric address.
     * 
     * @param addr
     *            The address value.
     * @return The Address.
     */
    public IAddress createAddress(long addr) {
        return new Address32(addr);

    }

    /**
     * This method returns the ENDIAN byte order for the Transact master.
     * 
     * @return The value of the ENDIAN byte order.
     */
    public EndianFlavour getEndianFlavour() {
        return EndianFlavour.LITTLE_ENDIAN;
    }

    /**
     * The set to keep all the transfer size.
     */
    @Override
    public Set<IMemoryService.TransferSize> getSupportedTransferSizes() {
        return EnumSet.of(IMemoryService.TransferSize.TRANSFER_8, IMemoryService.TransferSize.TRANSFER_16,
                IMemoryService.TransferSize.TRANSFER_32);
    }

    /**
     * This method will return the supported flavor.
     */
    public Class<IMasterChannel> getFlavour() {
        return IMasterChannel.class;
    }

    /**
     * Throws NullPointerException if create has never succeeded, since the reference is still
     * null.
     */
    IDebugChannel getDebugChannelLastCreatedForTest() {
        return debugChannelLastCreated.get();
    }
}
