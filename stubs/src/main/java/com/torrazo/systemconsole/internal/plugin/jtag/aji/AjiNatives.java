/*
 * Stand-in for the AJI natives of the JTAG library (jtag_client / sld_jtagjni): the C shim forwards the natives of
 * AJICable, AJIChannel and AJIRecord that the plug-in calls here, and this builds the Java objects the library would
 * and hands the work to the simulated board (com.torrazo.board.Board).
 */
package com.torrazo.systemconsole.internal.plugin.jtag.aji;

import com.torrazo.board.Board;
import com.torrazo.board.JtagFault;
import com.torrazo.board.Tap;
import com.torrazo.systemconsole.internal.plugin.jtag.JtagDevice;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

final class AjiNatives {
	private AjiNatives() {
	}

	private static JtagException fail(JtagFault f) {
		return new JtagException(f.getMessage(), f.getError());
	}

	// AJICable

	static void AJICable_initIds0() {
		Board.get();
	}

	static AJICable[] AJICable_getCables1(int timeout) {
		String[] names = Board.get().getCables();
		AJICable[] cables = new AJICable[names.length];
		for (int i = 0; i < names.length; i++)
			cables[i] = new AJICable(names[i], false);
		return cables;
	}

	static AJICable AJICable_getCable0(String cableName) throws JtagException {
		try {
			return new AJICable(Board.get().findCable(cableName), false);
		} catch (JtagFault f) {
			throw fail(f);
		}
	}

	/** The chain's devices with what the library learns from each TAP and the hub info ROM behind it. */
	static JtagDevice[] AJICable_getDevices0(AJICable self, String cableName) throws JtagException {
		try {
			Board board = Board.get();
			List<Tap> chain = board.getChain(cableName);
			JtagDevice[] devices = new JtagDevice[chain.size()];
			for (int i = 0; i < devices.length; i++) {
				Tap tap = chain.get(i);
				int[] rom = board.readHubRom(cableName, i);
				int hubIrLength = -1;
				int[] nodeIds = new int[0];
				if (rom.length > 0) {
					int nodes = (rom[0] >>> 19) & 0xFF;
					hubIrLength = (32 - Integer.numberOfLeadingZeros(nodes)) + (rom[0] & 0xFF);
					nodeIds = Arrays.copyOfRange(rom, 1, rom.length);
				}
				devices[i] = new AJIDevice(self, i, tap.getIdcode(), tap.getIrLength(), tap.getName(), hubIrLength,
						tap.getFeatures(), tap.getDesignHash(), tap.getUsercode(), nodeIds);
			}
			return devices;
		} catch (JtagFault f) {
			throw fail(f);
		}
	}

	// AJIChannel

	static long AJIChannel_open0(AJIChannel self, String cable, int position, int instance, long[] chain) throws JtagException {
		try {
			return Board.get().open(cable, position, instance, chain);
		} catch (JtagFault f) {
			throw fail(f);
		}
	}

	static void AJIChannel_close0(AJIChannel self, long openId) {
		Board.get().close(openId);
	}

	static void AJIChannel_lock0(AJIChannel self, long openId, int timeout) throws JtagException {
		try {
			Board.get().lock(openId, timeout);
		} catch (JtagFault f) {
			throw fail(f);
		}
	}

	static void AJIChannel_unlock0(AJIChannel self, long openId) throws JtagException {
		try {
			Board.get().unlock(openId);
		} catch (JtagFault f) {
			throw fail(f);
		}
	}

	static int AJIChannel_push0(AJIChannel self, long openId, int timeoutMs) throws JtagException {
		try {
			return Board.get().push(openId);
		} catch (JtagFault f) {
			throw fail(f);
		}
	}

	static int AJIChannel_accessIr0(AJIChannel self, long openId, int instruction, boolean capture) throws JtagException {
		try {
			return Board.get().accessIr(openId, instruction, capture);
		} catch (JtagFault f) {
			throw fail(f);
		}
	}

	static int AJIChannel_accessOverlay0(AJIChannel self, long openId, int instruction, boolean captureDr) throws JtagException {
		try {
			return Board.get().accessOverlay(openId, instruction, captureDr);
		} catch (JtagFault f) {
			throw fail(f);
		}
	}

	static int AJIChannel_accessDr0(AJIChannel self, long openId, int count, int drScanFlags, int wOffset, ByteBuffer tdi,
			int rOffset, ByteBuffer tdo, int repeatCount, int checkpoint) throws JtagException {
		try {
			return Board.get().accessDr(openId, count, drScanFlags, wOffset, tdi, rOffset, tdo, repeatCount, checkpoint);
		} catch (JtagFault f) {
			throw fail(f);
		}
	}

	static void AJIChannel_runTestIdle0(AJIChannel self, long openId, int cycles) throws JtagException {
		try {
			Board.get().runTestIdle(openId, cycles);
		} catch (JtagFault f) {
			throw fail(f);
		}
	}

	static void AJIChannel_delay0(AJIChannel self, long openId, int microseconds) throws JtagException {
		try {
			Board.get().delay(openId, microseconds);
		} catch (JtagFault f) {
			throw fail(f);
		}
	}

	static int AJIChannel_getCheckpoint0(AJIChannel self, long openId) {
		return Board.get().getCheckpoint();
	}

	// AJIRecord

	static void AJIRecord_publish0(String token, int[] numbers, int flags, String name) throws JtagException {
		try {
			Board.get().publish(token, numbers, flags, name);
		} catch (JtagFault f) {
			throw fail(f);
		}
	}

	/** The records as remote records; tokens no Type has (or with the wrong number count) give null elements. */
	static AJIRecord[] AJIRecord_getPublishedRecords2(String server, String[] types) throws JtagException {
		try {
			List<Board.Record> records = Board.get().getRecords(server, types);
			AJIRecord[] result = new AJIRecord[records.size()];
			for (int i = 0; i < result.length; i++) {
				Board.Record r = records.get(i);
				for (AJIRecord.Type type : AJIRecord.Type.values())
					if (type.getToken().equals(r.getToken()) && type.getNumberSize() == r.getNumbers().length)
						result[i] = new AJIRecord.RemoteRecord(type, r.getNumbers(), r.getName(), r.getFlags());
			}
			return result;
		} catch (JtagFault f) {
			throw fail(f);
		}
	}
}
