/*
 * Models one TAP on an AJI cable: its IDs, IR lengths, feature bits and hub node IDs. It opens
 * channels to the TAP itself or to a hub node by packing each claim into a 64-bit value. Each
 * device registers a channel factory for node 0. getNodes builds one NodeInfo per node ID, each
 * carrying its own SLD service, channel factory and rescan source. Open channels are kept as weak
 * references, guarded by the device's monitor. doFreeze empties that list and closes every live
 * channel, and openNode refuses to open while the device is frozen.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.aji;

import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IJtagChannel;
import com.torrazo.systemconsole.core.services.IJtagChannelFactory;
import com.torrazo.systemconsole.core.services.ISLDService;
import com.torrazo.systemconsole.internal.core.services.RescanSource;
import com.torrazo.systemconsole.internal.plugin.jtag.JtagDevice;
import com.torrazo.systemconsole.internal.plugin.jtag.NodeInfo;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class AJIDevice extends JtagDevice
{
    /* feature bit: the device may contain a hub */
    private static final int AJI_DEVFEAT_POSSIBLE_HUB = 0x4;

    private final AJICable cable;
    private final int tapPosition;

    private int deviceId;
    private int irLength;
    private int features;

    private int hubIrLength;
    private int[] nodeIds;

    private BigInteger identRom;
    private int usercode;

    /**
     * The claim number sits in the low 32 bits, bit 60 marks an IR claim and bit 62 marks a shared
     * claim. A shared IR claim on 5 therefore encodes as 0x5000000000000005.
     */
    private static final long IR_CLAIM     = 1l << (32 + 28);
    private static final long SHARED_CLAIM = 1l << (32 + 30);

    AJIDevice (AJICable cable, int tapPosition)
    {
        // Defaults: device ID 0, IR length 10, no name, hub IR length -1, features 0, no ident
        // ROM, usercode -1 and no nodes.
        this (cable, tapPosition, 0, 10, null, -1, 0, null, -1, null);
    }

    AJIDevice (AJICable cable, int tapPosition, int deviceId, String deviceName, int hubIrLength,
            int features, byte[] identRom, int usercode, int[] nodeIds)
    {
        // This form always uses an IR length of 10.
        this (cable, tapPosition, deviceId, 10, deviceName,
                hubIrLength, features, identRom, usercode, nodeIds);
    }

    AJIDevice (AJICable cable, int tapPosition, int deviceId, int irLength,
            String deviceName, int hubIrLength, int features, byte[] identRom, int usercode,
            int[] nodeIds)
    {
        // Two names are built from the same parts; only the second gets suffixes derived from the
        // cable name.
        super (defaultDeviceName (null, deviceName, deviceId, tapPosition),
                defaultDeviceName (cable.getCableName (), deviceName, deviceId, tapPosition));
        this.cable = cable;
        this.tapPosition = tapPosition;
        this.deviceId = deviceId;
        this.irLength = irLength;
        this.hubIrLength = hubIrLength;
        this.features = features;
        if (identRom != null)
        {
            // A leading zero byte makes BigInteger read the ROM as an unsigned big-endian number.
            // A single byte 0x80 gives 128 instead of -128.
            byte[] zeroPrefix = new byte[identRom.length + 1];
            for (int i = 1; i <= identRom.length; i++)
                zeroPrefix[i] = identRom[i - 1];
            this.identRom = new BigInteger (zeroPrefix);
        }
        this.usercode = usercode;
        this.nodeIds = nodeIds;

        super.updateIds (deviceId, usercode, this.identRom);

        // Node ID 0 addresses the TAP itself rather than a hub node.
        putInterface (IJtagChannelFactory.class, new AJIJtagChannelFactory (this, 0));
    }

    private static String defaultDeviceName (String cableName, String deviceName,
            int deviceId, int tapPosition)
    {
        StringBuilder sb = new StringBuilder ();
        if (deviceName != null)
        {
            sb.append (deviceName);
        }
        else
        {
            // Without a name, the device ID is shown as eight hex digits, so 0x1234 becomes
            // "00001234".
            sb.append (String.format ("%08X", deviceId));
        }
        // The TAP position is zero-based but shown one-based: position 0 gives "@1".
        sb.append ('@').append (tapPosition + 1);
        if (cableName != null)
        {
            AJIConnectionProvider.CableNameParts parts = AJIConnectionProvider.splitCableName (cableName);
            // Example: name "ABC" at position 1 on "Foo on remote [USB-1]" gives
            // "ABC@2#USB-1#Foo#remote". The type is appended because it neither starts with the
            // excluded prefix nor equals the port.
            if (parts.port != null)
            {
                sb.append ('#').append (parts.port);
            }
            if (!(parts.type.startsWith ("USB-Blaster") || parts.type.equals (parts.port)))
            {
                sb.append ('#').append (parts.type);
            }
            if (parts.server != null && !parts.server.equals ("localhost"))
            {
                /* TODO: do we want this? */
                sb.append ('#').append (parts.server);
            }
        }
        // Every '/' in the result becomes '|', so a port "a/b" appears as "a|b".
        return sb.toString ().replace ('/', '|');
    }

    @Override
    protected void mergeFrom (JtagDevice replacement)
    {
        // Replacements of any other JtagDevice subclass are ignored. The cable and TAP position
        // always stay those of this instance.
        if (replacement instanceof AJIDevice)
        {
            AJIDevice ajiReplace = (AJIDevice) replacement;
            deviceId = ajiReplace.deviceId;
            irLength = ajiReplace.irLength;
            features = ajiReplace.features;
            hubIrLength = ajiReplace.hubIrLength;
            nodeIds = ajiReplace.nodeIds;
            identRom = ajiReplace.identRom;
            usercode = ajiReplace.usercode;
            super.updateIds (deviceId, usercode, identRom);
        }
    }

    @Override
    protected List<NodeInfo> queryNodes () throws Exception
    {
        NodeInfo[] nodes = getNodes ();
        return Arrays.asList (nodes);
    }

    public AJICable getCable ()
    {
        return cable;
    }

    @Override
    public String getCableName ()
    {
        return cable.getCableName ();
    }

    @Override
    public int getTapPosition ()
    {
        return tapPosition;
    }

    @Override
    public int getDeviceID ()
    {
        return deviceId;
    }

    @Override
    public int getIrLength ()
    {
        return irLength;
    }

    @Override
    public boolean isHubPossible ()
    {
        return (features & AJI_DEVFEAT_POSSIBLE_HUB) != 0;
    }

    BigInteger getIdentRom ()
    {
        return identRom;
    }

    @Override
    public int getUsercode ()
    {
        return usercode;
    }

    public int getHubIrLength ()
    {
        return hubIrLength;
    }

    public int getFeatures ()
    {
        return features;
    }

    @Override
    public String toString ()
    {
        // Masking to a long prints the ID as unsigned, so -1 appears as 0xFFFFFFFF.
        return String.format ("@%d: %s (0x%08X)", tapPosition + 1, getName (), deviceId & 0xffffffffl);
    }

    public NodeInfo[] getNodes ()
    {
        // A device without node IDs yields an empty array, not null.
        int length = nodeIds != null ? nodeIds.length : 0;
        NodeInfo[] nodes = new NodeInfo[length];
        for (int i = 0; i < length; i++)
        {
            NodeInfo node = NodeInfo.create (nodeIds[i]);
            node.putInterface (ISLDService.class, new AJISldService (node));
            // The node's encoded form is narrowed to int to become the factory's node ID.
            node.putInterface (IJtagChannelFactory.class, new AJIJtagChannelFactory (this, (int) node.getEncodedForm ()));
            node.putInterface (RescanSource.class, RescanSource.SOURCE);
            nodes[i] = node;
        }

        return nodes;
    }

    @Override
    protected void doFreeze ()
    {
        /* take the open channels under the lock, close them outside it */
        List<WeakReference<AJIChannel>> refs;
        synchronized (this)
        {
            // Clearing the list before closing means that channelClosed calls made during the
            // close find nothing left to remove.
            refs = new ArrayList<WeakReference<AJIChannel>> (openChannels);
            openChannels.clear ();
        }
        // One exception instance is handed to every channel being closed.
        Exception e = new ChannelException ("Device being reprogrammed");
        for (WeakReference<AJIChannel> ref : refs)
        {
            // Channels already garbage-collected leave a cleared reference and are skipped.
            AJIChannel chan = ref.get ();
            if (chan != null)
                chan.closeWithException (e);
        }
    }

    @Override
    public IJtagChannel openIdentChannel () throws ChannelException, InterruptedException
    {
        IJtagChannelFactory.JtagClaim romClaim = new IJtagChannelFactory.JtagClaim(0, true);
        IJtagChannelFactory.JtagClaim identMixerClaim = new IJtagChannelFactory.JtagClaim(5, true);
        IJtagChannelFactory.JtagClaim identContribClaim = new IJtagChannelFactory.JtagClaim(6, false);
        // Opens node 0 with claims on the values 0, 5 and 6, passing true for the first two, and
        // waits up to 10000 ms. These values are among those isSafeHubInstruction accepts for node
        // 0.
        List<IJtagChannelFactory.JtagClaim> claims = Arrays.asList(romClaim, identMixerClaim, identContribClaim);
        return openNode (0, claims, 10000);
    }

    AJIChannel openNode (int encodedNodeId, List<IJtagChannelFactory.JtagClaim> claims, int timeout)
            throws ChannelException, InterruptedException
    {
        // A null or empty claim list is rejected before anything is opened.
        if (claims == null || claims.isEmpty ())
        {
            throw new IllegalArgumentException ("Must provide claims to use JTAG");
        }

        long[] encodedClaims = new long[claims.size ()];
        boolean hasOverlayClaim = false;

        for (int i = 0; i < claims.size (); i++)
        {
            IJtagChannelFactory.JtagClaim claim = claims.get (i);
            // The mask keeps a negative number out of the flag bits: -1 becomes 0xFFFFFFFF.
            long encoded = claim.getNumber () & 0xffffffffl;
            long typeClaim;

            switch (claim.getType ())
            {
            case IR:
                typeClaim = IR_CLAIM;
                break;
            default:
                // On the TAP itself (node 0), only non-IR claims on 0, 4, 5 or 6 are allowed. IR
                // claims are not restricted by value.
                if (encodedNodeId == 0 && !isSafeHubInstruction ((int) encoded))
                    throw new IllegalArgumentException ("Only safe hub overlays may be claimed");
                typeClaim = 0;
                hasOverlayClaim = true;
                break;
            }
            encoded |= typeClaim;
            if (claim.isShared ())
            {
                encoded |= SHARED_CLAIM;
            }
            encodedClaims[i] = encoded;
        }

        // Opening a hub node requires at least one non-IR claim. A list holding only IR claims is
        // accepted only for node 0.
        if (encodedNodeId != 0)
        {
            if (!hasOverlayClaim)
            {
                throw new IllegalArgumentException ("Must provide at least one node claim to open a node");
            }
        }

        AJIChannel chan;

        // The freeze check and the registration happen under the device monitor, the same lock
        // doFreeze uses for its snapshot, so the two steps stay together.
        synchronized (this)
        {
            if (isFrozen ())
                throw new ChannelException ("Device being reprogrammed");

            chan = AJIChannel.create (this, encodedNodeId, encodedClaims, timeout);
            openChannels.add (chan.getRef ());
        }

        return chan;
    }

    private boolean isSafeHubInstruction (int value)
    {
        switch (value)
        {
        case 0:
        case 4:
        case 5:
        case 6:
            return true;
        default:
            return false;
        }
    }

    /**
     * Shares the device monitor with openNode and doFreeze.
     */
    synchronized void channelClosed (AJIChannel chan)
    {
        openChannels.remove (chan.getRef ());
    }

    /**
     * A plain LinkedList; every shown access to it holds the device monitor.
     */
    private final List<WeakReference<AJIChannel>> openChannels = new LinkedList<WeakReference<AJIChannel>> ();
}
