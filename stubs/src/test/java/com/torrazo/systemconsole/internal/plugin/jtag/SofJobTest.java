package com.torrazo.systemconsole.internal.plugin.jtag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torrazo.board.Board;
import com.torrazo.systemconsole.core.services.IDeviceProgram;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Test;

/** J13 (the device is frozen and its nodes rebuilt, so it has a JVM of its own); needs QUARTUS_ROOTDIR = stubs. */
public class SofJobTest {
	/** J13: the FPGA's device node programs a .sof through quartus_pgm, which the board then holds; a refused file fails. */
	@Test
	public void sofProgramming() throws Exception {
		IDeviceProgram program = BoardFixture.master().getNode().getInterface(IDeviceProgram.class);
		File sof = File.createTempFile("design", ".sof");
		File other = File.createTempFile("design", ".rbf");
		try {
			byte[] design = "J13 design".getBytes();
			Files.write(sof.toPath(), design);
			program.programDevice(sof);
			assertArrayEquals(MessageDigest.getInstance("MD5").digest(design), Board.get().getChain(Board.CABLE).get(0).getDesignHash());
			try {
				program.programDevice(other);
				fail("quartus_pgm took a .rbf");
			} catch (Exception e) {
				assertEquals("Unable to load the sof: " + other, e.getMessage());
			}
		} finally {
			sof.delete();
			other.delete();
		}
	}
}
