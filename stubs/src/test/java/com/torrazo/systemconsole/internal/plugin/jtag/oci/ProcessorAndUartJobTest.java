package com.torrazo.systemconsole.internal.plugin.jtag.oci;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrazo.board.BoardMemory;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IByteStreamChannel;
import com.torrazo.systemconsole.core.services.IByteStreamChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.core.services.IProcessorService;
import com.torrazo.systemconsole.core.services.IProcessorService.StopReason;
import com.torrazo.systemconsole.internal.core.SystemConsole;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** J11 and J12 through a System Console on the stand-in board. */
public class ProcessorAndUartJobTest {
	private static SystemConsole console;

	@BeforeClass
	public static void start() {
		console = new SystemConsole(new String[0]);
		console.start();
	}

	@AfterClass
	public static void stop() {
		console.shutdown();
	}

	private static ISystemNode node(String name) throws InterruptedException {
		for (int i = 0; i < 200; i++, Thread.sleep(100)) {
			ISystemNode found = find(console.getVirtualFilesystem().getRoot(), name);
			if (found != null)
				return found;
		}
		throw new AssertionError("No node " + name);
	}

	private static ISystemNode find(ISystemNode node, String name) {
		ISystemNode found = name.equals(node.getName()) ? node : null;
		for (ISystemNode child : node.getChildren())
			found = found != null ? found : find(child, name);
		return found;
	}

	private static int pc(OciProcessorService cpu) throws Exception {
		ByteBuffer b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
		cpu.getProgramCounter().getValue(b);
		return b.getInt(0);
	}

	/** J11: stop, PC, step, breakpoint, run; the OCI's memory is the board's. */
	@Test
	public void niosProcessor() throws Exception {
		ISystemNode nios = node("nios2_0");
		OciProcessorService cpu = (OciProcessorService) nios.getInterface(IProcessorService.class);
		IMemoryService memory = (IMemoryService) nios.getInterface(IMemoryService.class);
		cpu.open();
		memory.open();
		try {
			cpu.stop();
			cpu.getProgramCounter().setValue(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0, 0x300000));
			cpu.step();
			assertEquals(StopReason.STOP_SINGLESTEP, cpu.getStopReason());
			assertEquals(0x300004, pc(cpu));
			cpu.addBreakpoint(memory.createAddress(0x300010), true);
			cpu.run();
			assertEquals(StopReason.STOP_BREAK, cpu.getStopReason());
			assertEquals(0x300010, pc(cpu));
			cpu.removeBreakpoint(memory.createAddress(0x300010));
			cpu.run();
			assertEquals(StopReason.RUNNING, cpu.getStopReason());

			byte[] data = "through the OCI".getBytes(StandardCharsets.US_ASCII);
			memory.writeMemory(memory.createAddress(0x300100), ByteBuffer.wrap(data), data.length);
			assertArrayEquals(data, BoardMemory.get().read(0x300100, data.length));
		} finally {
			memory.close();
			cpu.close();
		}
	}

	/**
	 * J11's service opened and closed: not in debug mode while closed; a client's close after a forced close leaves
	 * the new client's service open; reopened, it has one register set; a register takes the first word of a
	 * larger buffer.
	 */
	@Test
	public void processorServiceReopened() throws Exception {
		OciProcessorService cpu = (OciProcessorService) node("nios2_0").getInterface(IProcessorService.class);
		assertFalse(cpu.inDebugMode());
		cpu.open();
		cpu.forceClose();
		cpu.open();
		cpu.close(); // the first client's, after the forced close
		assertTrue(cpu.isOpen());
		try {
			assertEquals(OciProcessorService.registerLabels.length, cpu.getRegisters().size());
			cpu.stop();
			cpu.getProgramCounter().setValue(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(0, 0x300008));
			assertEquals(0x300008, pc(cpu));
		} finally {
			cpu.close();
		}
		assertFalse(cpu.isOpen());
	}

	/** J12: what the host writes reaches the board's program, whose echo comes back. */
	@Test
	public void jtagUart() throws Exception {
		IByteStreamChannelFactory factory = (IByteStreamChannelFactory) node("jtaguart_0").getInterface(IByteStreamChannelFactory.class);
		IByteStreamChannel channel = factory.create(Collections.emptyList());
		try {
			InputStream in = channel.getInput();
			while (in.available() > 0)
				in.read(new byte[64]);
			byte[] sent = "J12 both ways\r\n".getBytes(StandardCharsets.US_ASCII);
			channel.getOutput().write(sent);
			byte[] echo = new byte[sent.length];
			for (int n = 0; n < echo.length;)
				n += in.read(echo, n, echo.length - n);
			assertArrayEquals(sent, echo);
		} finally {
			channel.close();
		}
	}
}
