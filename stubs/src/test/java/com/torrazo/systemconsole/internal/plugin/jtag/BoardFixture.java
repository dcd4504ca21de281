package com.torrazo.systemconsole.internal.plugin.jtag;

import com.torrazo.board.Board;
import com.torrazo.jtagselect.JtagSelect;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IMemoryService;

/** The stand-in board as the board tools reach it: JtagSelect's master and the console tree around it. */
final class BoardFixture {
	static final int PRODUCT = 0xA916;
	static final int BOARD = 0x43354758;
	private static IMemoryService master;

	private BoardFixture() {
	}

	/**
	 * The master of the FPGA that JtagSelect finds by the board's ID header, closed again: the PHY carries either
	 * the master's packets or a byte stream.
	 */
	static synchronized IMemoryService master() throws Exception {
		if (master == null) {
			master = new JtagSelect().serachAVMM3(String.format("0x%08X", Board.FPGA_IDCODE), PRODUCT, BOARD);
			master.close();
		}
		return master;
	}

	/** The interface of the console node with that name. */
	static <T> T service(String name, Class<T> type) throws Exception {
		ISystemNode node = find(master().getNode().getInterface(ISystemFilesystem.class).getRoot(), name);
		if (node == null)
			throw new AssertionError("No node " + name);
		return node.getInterface(type);
	}

	private static ISystemNode find(ISystemNode node, String name) {
		ISystemNode found = name.equals(node.getName()) ? node : null;
		for (ISystemNode child : node.getChildren())
			found = found != null ? found : find(child, name);
		return found;
	}
}
