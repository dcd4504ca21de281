package com.torrazo.systemconsole.internal.plugin.jtag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrazo.board.Board;
import com.torrazo.board.ConfigNode;
import com.torrazo.systemconsole.internal.plugin.jtag.aji.AJIConnectionProvider;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IJtagChannel;
import com.torrazo.systemconsole.core.services.IJtagChannelFactory;
import com.torrazo.systemconsole.core.services.IJtagChannelFactory.JtagClaim;
import com.torrazo.systemconsole.core.services.ISLDService;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.core.SystemFutureTask;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.jtag.IJtagDevice;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** J5 and J6: the System Console's JTAG plug-in on the stand-in JTAG library and board. */
public class DiscoveryAndChannelJobTest {
	private static SystemConsole sys;

	@BeforeClass
	public static void start() {
		sys = new SystemConsole(null);
		sys.start();
	}

	@AfterClass
	public static void stop() {
		sys.shutdown();
	}

	/** Per cable its name, then per device "name IDCODE node ids...", as the connections tree holds them. */
	private static List<String> tree(final List<NodeInfo> nodes) throws Exception {
		SystemFutureTask<List<String>> task = new SystemFutureTask<List<String>>(TaskPriority.MUTATOR, () -> {
			List<String> lines = new ArrayList<String>();
			for (ISystemNode cable : sys.getConnectionPoint(ISystemFilesystem.WellKnownLocation.connections).getChildren()) {
				lines.add(cable.getName());
				for (ISystemNode device : cable.getChildren()) {
					StringBuilder line = new StringBuilder(String.format("%s %08X", device.getName(),
							device.getInterface(IJtagDevice.class).getDeviceID()));
					for (ISystemNode node : device.getChildren())
						if (node instanceof NodeInfo) {
							line.append(String.format(" %08X", ((NodeInfo) node).getEncodedForm()));
							nodes.add((NodeInfo) node);
						}
					lines.add(line.toString());
				}
			}
			return lines;
		});
		sys.addTask(task);
		return task.get();
	}

	private static List<String> settledTree(List<NodeInfo> nodes) throws Exception {
		List<String> expected = new ArrayList<String>(Arrays.asList("USB-Blaster (USB-0)"));
		String[] names = { "EP4CGX150@1", "5M2210Z@2" };
		for (int i = 0; i < names.length; i++) {
			StringBuilder line = new StringBuilder(String.format("%s %08X", names[i], i == 0 ? Board.FPGA_IDCODE : Board.MAX_IDCODE));
			int[] rom = Board.get().readHubRom(Board.CABLE, i); // the hub info word, then each node's id
			for (int k = 1; k < rom.length; k++)
				line.append(String.format(" %08X", rom[k]));
			expected.add(line.toString());
		}
		List<String> found = null;
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			nodes.clear();
			found = tree(nodes);
			if (found.equals(expected))
				break;
		}
		assertEquals(expected, found);
		return found;
	}

	/** J5: the connections tree holds the cable, both devices and the nodes of their hubs. */
	@Test
	public void connectionsShowTheCableBothDevicesAndTheirNodes() throws Exception {
		List<String> tree = settledTree(new ArrayList<NodeInfo>());
		assertEquals("5M2210Z@2 020A40DD", tree.get(2).substring(0, 18));
		assertEquals(true, tree.get(2).contains(String.format("%08X", NodeInfo.encodeSldId(ConfigNode.INSTANCE, 110, 8, 1))));
	}

	/** J5 in a JTAG server: the provider scans nothing, and it uninstalls. */
	@Test
	public void jtagServerProviderUninstalls() throws Exception {
		SystemConsole server = new SystemConsole(new String[] { "--jtag_server" });
		AJIConnectionProvider provider = new AJIConnectionProvider();
		provider.install(server);
		provider.uninstall(server);
		assertFalse(provider.isInstalled());
	}

	/** J5's console shut down by a task on its own event thread. */
	@Test
	public void shutdownFromTheEventThread() throws Exception {
		final SystemConsole console = new SystemConsole(new String[0]);
		console.start();
		final Throwable[] thrown = new Throwable[1];
		final CountDownLatch ran = new CountDownLatch(1);
		console.addTask(new SystemTask(TaskPriority.MUTATOR) {
			@Override
			public void run() {
				try {
					console.shutdown();
				} catch (Throwable t) {
					thrown[0] = t;
				}
				ran.countDown();
			}
		});
		assertTrue(ran.await(10, TimeUnit.SECONDS));
		assertNull(thrown[0]);
	}

	/** J6: IR and DR through the configuration node's SLD service, then overlays, DR scans and the lock on a channel. */
	@Test
	public void configurationNodeChannelAndSldService() throws Exception {
		List<NodeInfo> nodes = new ArrayList<NodeInfo>();
		settledTree(nodes);
		NodeInfo vj = null;
		for (NodeInfo node : nodes)
			if (node.getEncodedForm() == new ConfigNode().sldId())
				vj = node;
		ISLDService sld = vj.getInterface(ISLDService.class); // virtual IR and DR through the SLD service
		sld.open();
		sld.accessIR(7, 0);
		assertArrayEquals(new byte[] { 0 }, sld.accessDR(1, new byte[1], 0));
		assertEquals(7, sld.accessIR(5, 0));
		assertArrayEquals(new byte[] { 1 }, sld.accessDR(1, new byte[1], 0));
		sld.close();

		IJtagChannel channel = vj.getInterface(IJtagChannelFactory.class).create(Arrays.asList(
				new JtagClaim(4, false), new JtagClaim(5, false), new JtagClaim(6, false), new JtagClaim(7, false)));
		ByteBuffer status = ByteBuffer.allocate(2);
		channel.lock(1000);
		channel.accessOverlay(7, false); // nCONFIG low
		channel.accessDr(1, null, status);
		assertEquals(1, status.position());
		assertEquals(0, status.get(0));
		channel.accessOverlay(5, false); // released
		channel.accessDr(1, null, status);
		assertEquals(1, status.get(1));
		channel.accessOverlay(4, false);
		channel.accessDr(24, ByteBuffer.wrap(new byte[] { 1, 'A', 3 }), null); // SRLE: 'A' four times
		channel.accessDr(16, ByteBuffer.wrap(new byte[] { -1, -1 }), null); // initialisation clocks
		channel.unlock();
		ConfigNode config = Board.get().node(Board.CABLE, 1, ConfigNode.class, ConfigNode.INSTANCE);
		assertEquals(ConfigNode.State.CONFIGURED, config.getState());
		assertArrayEquals("AAAA".getBytes(StandardCharsets.US_ASCII), config.getImage());

		channel.close();
	}
}
