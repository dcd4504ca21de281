/*
 * Exercises the console's node tree in five areas. These are interface lookup through ancestors,
 * service links kept under per-service type nodes and replayed to late listeners,
 * ServiceLinkHolder adding and dropping links as its service map changes, rescan requests passed
 * to listeners below a RescanSource, and the mapping from SLD ids and connection purposes to
 * DebugMarker types. Most tests build small SystemNode trees by hand. The link tests hang those
 * trees under the console's connections point.
 */
package com.torrazo.systemconsole.internal.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.core.services.IJtagChannelFactory;
import com.torrazo.systemconsole.core.services.IRescanRequest;
import com.torrazo.systemconsole.internal.core.services.DebugConnectionDiscovery.ConnectionUsage;
import com.torrazo.systemconsole.internal.core.services.RescanSource;
import com.torrazo.systemconsole.internal.plugin.jtag.NodeInfo;
import com.torrazo.systemconsole.internal.utilities.AbstractNodeListener;
import com.torrazo.systemconsole.internal.utilities.ServiceLinkHolder;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SystemNodeTest {
    @Test
    public void interfacesAreFoundThroughAncestorsUnlessRouteIsThis() {
        SystemNode parent = new SystemNode("dev");
        SystemNode child = new SystemNode("node");
        parent.addChild(child);
        parent.putInterface(String.class, "from parent");
        // The child has no String interface of its own, so the lookup climbs to the parent.
        // Route.THIS, below, limits the lookup to the child itself and gives null.
        assertEquals("from parent", child.getInterface(String.class));
        assertNull(child.getInterface(String.class, IInterfaceContext.Route.THIS));
        // An interface set on the child itself wins over the parent's.
        child.putInterface(String.class, "own");
        assertEquals("own", child.getInterface(String.class));
        // Only the child's own interfaces are listed: one class after a single putInterface.
        assertEquals(Arrays.<Class>asList(String.class), new ArrayList<Class>(child.getAvailableInterfaces()));
        // The parentless "dev" node's name does not appear in the child's path.
        assertEquals("/node", child.getPath());
    }

    @Test
    public void linksReachListenersAttachedBeforeAndAfterAndGoWithTheirNode() {
        SystemConsole sc = new SystemConsole(null);
        ISystemNode connections = sc.getConnectionPoint(SystemConsole.WellKnownLocation.connections);
        SystemNode cable = new SystemNode("cable");
        SystemNode sld = new SystemNode("sld");
        cable.addChild(sld);
        connections.addChild(cable);
        // The same link is added twice. The listener below still sees a single link for sld, so
        // the second add creates no duplicate.
        ServiceManager.addServiceInstanceLink(sc, sld, IDebugMarker.class);
        ServiceManager.addServiceInstanceLink(sc, sld, IDebugMarker.class);

        final List<ISystemNode> targets = new ArrayList<ISystemNode>();
        ISystemNode markers = ServiceManager.findServiceTypeNode(sc, IDebugMarker.class);
        // Attached after the links exist, the listener is still called with them; this is the
        // replay the assertion checks. Each link node exposes its target through
        // getInterface(ISystemNode.class).
        AbstractNodeListener.attach(markers, new AbstractNodeListener() {
            @Override
            public void childrenAdded(ISystemNode node, List<ISystemNode> added) {
                for (ISystemNode link : added) {
                    targets.add(link.getInterface(ISystemNode.class));
                }
            }

            @Override
            public void childrenRemoved(ISystemNode node, List<ISystemNode> removed) {
                targets.clear();
            }
        });
        assertEquals(Arrays.asList(sld), targets); // replayed once, no duplicate link
        // Once inside the console's tree, sld returns that console when asked for ISystemConsole.
        assertSame(sc, sld.getInterface(ISystemConsole.class));

        SystemNode phy = new SystemNode("phy");
        sld.addChild(phy);
        // phy gets links under two service types, but only the IDebugMarker link reaches this
        // listener, which adds phy after sld.
        ServiceManager.addServiceInstanceLink(sc, phy, IJtagChannelFactory.class);
        ServiceManager.addServiceInstanceLink(sc, phy, IDebugMarker.class);
        assertEquals(Arrays.asList(sld, phy), targets);

        // Removing the cable subtree removes the links of both sld and phy from both service type
        // nodes, and the childrenRemoved callback empties the list.
        connections.removeChildren(Arrays.asList(cable));
        assertEquals(0, markers.getChildren().size());
        assertEquals(0, ServiceManager.findServiceTypeNode(sc, IJtagChannelFactory.class).getChildren().size());
    }

    @Test
    public void serviceLinkHolderFollowsTheServices() {
        SystemConsole sc = new SystemConsole(null);
        SystemNode phy = new SystemNode("phy_0");
        sc.getConnectionPoint(SystemConsole.WellKnownLocation.connections).addChild(phy);
        // The holder keeps phy's service links in step with the map passed to updateServices. The
        // same map is reused and changed between calls.
        ServiceLinkHolder holder = ServiceLinkHolder.create(phy);
        Map<Class<?>, Object> services = new LinkedHashMap<Class<?>, Object>();
        services.put(IDebugMarker.class, DebugMarker.createForUsage(ConnectionUsage.PACKETS_TO_MASTER));
        holder.updateServices(services);
        ISystemNode markers = ServiceManager.findServiceTypeNode(sc, IDebugMarker.class);
        // The first update adds one marker link, and that link points back at phy.
        assertSame(phy, markers.getChildren().get(0).getInterface(ISystemNode.class));
        // The replacement value comes from createForUsage(UNKNOWN). After the update no marker
        // link remains and phy has no IDebugMarker interface.
        services.put(IDebugMarker.class, DebugMarker.createForUsage(ConnectionUsage.UNKNOWN));
        holder.updateServices(services);
        assertEquals(0, markers.getChildren().size());
        assertNull(phy.getInterface(IDebugMarker.class));
    }

    @Test
    public void rescanRequestsReachListenersOfTheRescanSource() {
        SystemNode sld = new SystemNode("sld");
        // sld is the rescan source, but the listener is attached on its child proc.
        sld.putInterface(RescanSource.class, RescanSource.SOURCE);
        SystemNode proc = new SystemNode("proc");
        sld.addChild(proc);
        // A one-element array gives the anonymous listener a counter it can change.
        final int[] requests = new int[1];
        RescanSource.attachListener(proc, new RescanSource.IRescanListener() {
            public void rescanRequest() {
                requests[0]++;
            }
        });
        // A change to an unrelated interface type is ignored. Only the IRescanRequest change
        // counts, so the total is one.
        sld.fireNodeChanged(String.class);
        sld.fireNodeChanged(IRescanRequest.class);
        assertEquals(1, requests[0]);
    }

    @Test
    public void sldIdsMapToDebugTypes() {
        assertMarker("jtag_phy.jtag", 110, 132, 1, 3);
        assertMarker("nios2_oci.jtag", 110, 0, 3, 0);
        assertMarker("jtag_uart.jtag", 110, 128, 7, 255);
        assertMarker("sld_virtual_jtag", 110, 8, 31, 123);
        // Purpose 0 maps to a marker with this type name, while purpose 5 gives no marker at all.
        assertEquals("altera_avalon_packets_to_master.in_stream", DebugMarker.createForUsage(
                ConnectionUsage.valueOfPurpose(0)).getDebugTypeName());
        assertNull(DebugMarker.createForUsage(ConnectionUsage.valueOfPurpose(5)));
    }

    /**
     * encodeSldId takes instance first, then mfr, node and version, which differs from this
     * helper's parameter order. The helper then checks the type name and that VERSION and
     * SLD_INSTANCE come back as decimal strings.
     */
    private static void assertMarker(String type, int mfr, int node, int version, int instance) {
        DebugMarker m = DebugMarker.createForSld(NodeInfo.encodeSldId(instance, mfr, node, version));
        assertEquals(type, m.getDebugTypeName());
        assertEquals(Integer.toString(version), m.getDebugInformation().get(IDebugMarker.InfoKey.VERSION));
        assertEquals(Integer.toString(instance), m.getDebugInformation().get(IDebugMarker.InfoKey.SLD_INSTANCE));
    }
}
