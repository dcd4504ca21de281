/*
 * Stand-in for the board's Avalon memory: what the Cyclone IV GX kit's FPGA designs answer behind the JTAG PHY
 * packets-to-master bridge and the Nios II data master. No hardware is involved.
 */
package com.torrazo.board;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The memory behind the board's Avalon master, with the memory map the Board Test System (zentatec)
 * uses. 32-bit words are little-endian; anything not listed below is plain sparse RAM that reads 0 until
 * written. Register side effects happen once per write or read call that covers the register's address.
 *
 * <pre>
 * 0x0000000  ID header: 0x0000A916 product, 0x43354758 board, design code at 0x008 ('GPIO', 'DDR3', 'LPDR')
 * 0x0000400  command mailbox: 0x40C command ('A' sub-command in 0x578: WPRT 0x574 -> PRBS, RPRT PRBS -> 0x588,
 *            RXVC PMA -> 0x590.., WXVC 0x590.. -> PMA; 'E' insert error; 'F' restart test; 'P' port 0x5FC;
 *            'T' latch status; 99 RLDRAM test from 0x5F0/0x5F4/0x5F8), 0x41C busy flag (0 once done)
 * 0x00004A0  DIP switches, byte 0 bits 0-3
 * 0x0000500  status latched by 'T': 0xFFFFFFFF - ticks (25 MHz) since the previous 'T', Rx, Tx, errors
 * 0x0000590  PMA words of channels 0-3: bit 31 loopback, 21-23 VOD (0-7), 16-20 2nd post-tap,
 *            11-15 1st post-tap, 6-10 pre-tap, 2-5 EQ, 0-1 DC gain
 * 0x0100000  memory-test CSR: +4 control (bit 0 insert error, bit 8 hold in reset), +0xC data size,
 *            +0x18 Tx time and +0x1C total time (both negative ticks), +0x20 errors,
 *            +0x24 MB/s x 100, +0x28 efficiency % x 100
 * 0x0200000  SSRAM, 2 MB
 * 0x0600000  LEDs, byte 0 bits 0-3, 1 = off
 * 0x0600004  push buttons, byte 0 bits 0-3, 1 = released (see pressButton)
 * 0x060000C  seven-segment, 16 bits
 * 0x0600014  HSMC loopback detect, byte 0 bit 6 = J1, bit 7 = J2, 1 = not installed (both installed)
 * 0x0600020  LCD: +0 command (0x80|addr, 0x01 clear, 0x02 home), +8 data write, +0xC data read (auto-increment)
 * 0x0600030  flash reset: a non-zero byte resets the flash (read array, all blocks locked)
 * 0x0600040  MAX V: +4 version, +8 control (bits 0-3 PSS, 4 PSO, 8-10 PSR page, 11 written 0 = configure
 *            the FPGA from the PSR page; the MAX sets it back to 1)
 * 0x4000000  CFI flash (Intel command set), 64 MB, 128 KB blocks, locked at power-up;
 *            board info at +0x3F80000, MAC addresses (J8, J9) at +0x3F90000 and +0x3F90006
 * </pre>
 *
 * Flash pages the MAX V configures the FPGA from: page 0 'GPIO', page 1 'DDR3', page 2 'LPDR' (LPDDR2);
 * pages 3-7 are empty and the MAX falls back to the factory page 0 ('GPIO'). The board powers up from the
 * page in the system property board.page (default 0).
 */
public class BoardMemory {
	private static final int GPIO = 0x4750494F;
	private static final int DDR3 = 0x44445233;
	private static final int LPDR = 0x4C504452;
	private static final int[] PAGES = { GPIO, DDR3, LPDR, GPIO, GPIO, GPIO, GPIO, GPIO };

	private static final long MAILBOX = 0x400;
	private static final long DIP = 0x4A0;
	private static final long CSR = 0x100000;
	private static final long LED = 0x600000;
	private static final long PB = 0x600004;
	private static final long LCD = 0x600020;
	private static final long FLASH_RESET = 0x600030;
	private static final long MAXV = 0x600040;
	private static final long FLASH = 0x4000000;
	private static final long FLASH_SIZE = 0x4000000;
	private static final long BLOCK = 0x20000;

	private static final int WPRT = 0x57505254;
	private static final int RPRT = 0x52505254;
	private static final int RXVC = 0x52585643;
	private static final int WXVC = 0x57585643;

	/**
	 * Rx and Tx counts per tick, each: about 90 % of what the GUI's bars take as full (ports 0/1 are scaled
	 * to 1562.5 Mbps, ports 2/3 to 1 per tick; RLDRAM adds Rx and Tx against 4 per tick).
	 */
	private static final double[] PORT_RATE = { 5.6, 5.6, 0.9, 0.9 };
	private static final double RLDRAM_RATE = 1.8;

	private static final int READ_ARRAY = 0, READ_STATUS = 1, READ_CFI = 2, LOCK_SETUP = 3, ERASE_SETUP = 4,
			BUFFER_COUNT = 5, BUFFER_DATA = 6, BUFFER_CONFIRM = 7;

	/** CFI query words 0x10-0x35: 'QRY', Intel command set, 1.7-2.0 V, 64 MB, x16, 1 KB buffer, 512 x 128 KB. */
	private static final byte[] CFI = new byte[0x36];

	static {
		byte[] query = { 'Q', 'R', 'Y', 1, 0, 0x31, 0, 0, 0, 0, 0, 0x17, 0x20, (byte) 0x85, (byte) 0x95,
				8, 9, 10, 0, 1, 1, 2, 0, 0x1A, 1, 0, 10, 0, 1, (byte) 0xFF, 1, 0, 2, 'P', 'R', 'I', '1', '0' };
		System.arraycopy(query, 0, CFI, 0x10, query.length);
	}

	private static BoardMemory instance;

	private final Sparse ram = new Sparse(0);
	private final Sparse flash = new Sparse(0xFF);

	private final byte[] lcd = new byte[128];
	private int lcdAddress;

	private final int[] pma = new int[4];
	private int prbs;

	private double rate = PORT_RATE[0];
	private long started;
	private long lastLatch;
	private int errors;

	private boolean memReset;
	private int memErrors;
	private long csrReads;

	private int flashMode = READ_ARRAY;
	private int flashStatus = 0x80;
	private long flashBlock;
	private int bufferLeft;
	private final Map<Long, Byte> pending = new HashMap<Long, Byte>();
	private final Set<Long> unlocked = new HashSet<Long>();

	/** The board's memory, built at power-up on first use. */
	public static synchronized BoardMemory get() {
		if (instance == null)
			instance = new BoardMemory();
		return instance;
	}

	private BoardMemory() {
		int page = Integer.getInteger("board.page", 0) & 7;
		setWord(0x000, 0xA916);
		setWord(0x004, 0x43354758);
		setWord(0x008, PAGES[page]);
		setWord(DIP, 0x5);
		setWord(LED, 0xF);
		setWord(PB, 0xF);
		setWord(MAXV + 4, 0x0110);
		setWord(MAXV + 8, 0x800 | page << 8 | page);
		setWord(CSR + 0xC, 131072);

		Arrays.fill(lcd, (byte) ' ');
		text(lcd, 0x00, "Cyclone IV GX");
		text(lcd, 0x40, "FPGA Dev Kit");

		Arrays.fill(pma, 5 << 21 | 16 << 16 | 17 << 11 | 16 << 6 | 1 << 2);

		flashText(0x3F80000, String.format("%-128s", "Cyclone IV GX FPGA Development Kit"));
		flashText(0x3F80096, "SIM-C4GX-1");
		flashText(0x3F800B2, "  SIM000000001");
		flashText(0x3F800F8, "     1.0");
		flashText(0x3F90000, "\u0000\u0007\u00ED\u0012\u0034\u0056");
		flashText(0x3F90006, "\u0000\u0007\u00ED\u0012\u0034\u0057");

		started = System.nanoTime();
		lastLatch = started;
	}

	/** Reads length bytes starting at address, with the side effects of reading registers. */
	public synchronized byte[] read(long address, int length) {
		byte[] data = new byte[length];
		if (address >= FLASH && address < FLASH + FLASH_SIZE) {
			for (int i = 0; i < length; i++)
				data[i] = flashRead(address - FLASH + i);
			return data;
		}
		if (covers(address, length, LCD + 0xC)) {
			setWord(LCD + 0xC, lcd[lcdAddress] & 0xFF);
			lcdAddress = (lcdAddress + 1) & 0x7F;
		}
		if (address < CSR + 0x2C && address + length > CSR + 0x18)
			updateCsr();
		for (int i = 0; i < length; i++)
			data[i] = ram.get(address + i);
		return data;
	}

	/** Writes data starting at address, then runs the side effects of the registers it covers. */
	public synchronized void write(long address, byte[] data) {
		if (address >= FLASH && address < FLASH + FLASH_SIZE) {
			flashWrite(address - FLASH, data);
			return;
		}
		for (int i = 0; i < data.length; i++)
			ram.set(address + i, data[i]);
		int length = data.length;
		if (covers(address, length, MAILBOX + 0xC))
			command(word(MAILBOX + 0xC));
		if (covers(address, length, LCD))
			lcdCommand(ram.get(LCD) & 0xFF);
		if (covers(address, length, LCD + 8)) {
			lcd[lcdAddress] = ram.get(LCD + 8);
			lcdAddress = (lcdAddress + 1) & 0x7F;
		}
		if (covers(address, length, MAXV + 8))
			maxControl(word(MAXV + 8) & 0xFFFF);
		if (covers(address, length, CSR + 4)) {
			int control = word(CSR + 4);
			memReset = (control & 0x100) != 0;
			if (memReset)
				memErrors = 0;
			else if ((control & 1) != 0)
				memErrors++;
		}
		if (covers(address, length, FLASH_RESET) && ram.get(FLASH_RESET) != 0) {
			flashMode = READ_ARRAY;
			flashStatus = 0x80;
			pending.clear();
			unlocked.clear();
		}
	}

	/** Presses (true) or releases (false) push button 0-3. */
	public synchronized void pressButton(int button, boolean pressed) {
		int bits = word(PB);
		setWord(PB, pressed ? bits & ~(1 << button) : bits | 1 << button);
	}

	private static boolean covers(long address, int length, long register) {
		return address <= register && register < address + length;
	}

	private void command(int command) {
		switch (command) {
		case 0x41:
			subCommand(word(0x578));
			break;
		case 0x45:
			errors++;
			break;
		case 0x46:
			restart(rate);
			break;
		case 0x50:
			restart(PORT_RATE[word(0x5FC) & 3]);
			break;
		case 0x54:
			latch();
			break;
		case 0x63:
			restart(RLDRAM_RATE);
			break;
		default:
			break;
		}
		setWord(MAILBOX + 0x1C, 0);
	}

	private void subCommand(int sub) {
		if (sub == WPRT)
			prbs = word(0x574);
		else if (sub == RPRT)
			setWord(0x588, prbs);
		else if (sub == RXVC)
			for (int i = 0; i < pma.length; i++)
				setWord(0x590 + 4 * i, pma[i]);
		else if (sub == WXVC)
			for (int i = 0; i < pma.length; i++)
				pma[i] = word(0x590 + 4 * i);
	}

	/** Restarts the traffic test: the counts start again from 0 and grow by rate per tick. */
	private void restart(double newRate) {
		rate = newRate;
		started = System.nanoTime();
		errors = 0;
	}

	private void latch() {
		long now = System.nanoTime();
		long ticks = Math.max(1, Math.min(0x7FFFFFFFL, (now - lastLatch) / 40));
		lastLatch = now;
		int count = (int) (long) ((now - started) / 40 * rate);
		setWord(0x500, (int) ~ticks);
		setWord(0x504, count);
		setWord(0x508, count);
		setWord(0x50C, errors);
	}

	private void updateCsr() {
		csrReads++;
		long size = Math.max(8192, word(CSR + 0xC) & 0xFFFFFFFFL);
		int efficiency = memReset ? 0 : 9400 - (int) (3400 * 8192 / size) + (int) (csrReads % 16) - 8;
		long total = memReset ? 0 : size * 1250 / efficiency;
		int peak = word(0x008) == LPDR ? 800 : 1200;
		setWord(CSR + 0x18, (int) -(total * 45 / 100));
		setWord(CSR + 0x1C, (int) -total);
		setWord(CSR + 0x20, memErrors);
		setWord(CSR + 0x24, peak * efficiency / 100);
		setWord(CSR + 0x28, efficiency);
	}

	private void lcdCommand(int command) {
		if ((command & 0x80) != 0) {
			lcdAddress = command & 0x7F;
		} else if (command == 0x01) {
			Arrays.fill(lcd, (byte) ' ');
			lcdAddress = 0;
		} else if ((command & 0xFE) == 0x02) {
			lcdAddress = 0;
		}
	}

	/** A control write with bit 11 cleared configures the FPGA from the PSR page (bits 8-10). */
	private void maxControl(int control) {
		if ((control & 0x800) == 0) {
			setWord(0x008, PAGES[(control >> 8) & 7]);
			control |= 0x800;
		}
		setWord(MAXV + 8, control);
	}

	private byte flashRead(long offset) {
		if (flashMode == READ_ARRAY)
			return flash.get(offset);
		if ((offset & 1) != 0)
			return 0;
		if (flashMode == READ_CFI) {
			int word = (int) ((offset & (BLOCK - 1)) >> 1);
			return word < CFI.length ? CFI[word] : 0;
		}
		return (byte) flashStatus;
	}

	private void flashWrite(long offset, byte[] data) {
		int command = data[0] & 0xFF;
		long block = offset / BLOCK;
		switch (flashMode) {
		case BUFFER_COUNT:
			bufferLeft = ((data.length > 1 ? (data[1] & 0xFF) << 8 : 0) + command + 1) * 2;
			pending.clear();
			flashMode = BUFFER_DATA;
			return;
		case BUFFER_DATA:
			for (int i = 0; i < data.length; i++)
				pending.put(offset + i, data[i]);
			bufferLeft -= data.length;
			if (bufferLeft <= 0)
				flashMode = BUFFER_CONFIRM;
			return;
		case BUFFER_CONFIRM:
			if (command != 0xD0)
				flashStatus |= 0x30;
			else if (!unlocked.contains(flashBlock))
				flashStatus |= 0x12;
			else
				for (Map.Entry<Long, Byte> e : pending.entrySet())
					flash.set(e.getKey(), (byte) (flash.get(e.getKey()) & e.getValue()));
			pending.clear();
			flashMode = READ_STATUS;
			return;
		case ERASE_SETUP:
			if (command != 0xD0)
				flashStatus |= 0x30;
			else if (!unlocked.contains(block))
				flashStatus |= 0x22;
			else
				flash.erase(block * BLOCK, BLOCK);
			flashMode = READ_STATUS;
			return;
		case LOCK_SETUP:
			if (command == 0xD0)
				unlocked.add(block);
			else if (command == 0x01)
				unlocked.remove(block);
			else
				flashStatus |= 0x30;
			flashMode = READ_STATUS;
			return;
		default:
			break;
		}
		switch (command) {
		case 0xFF:
		case 0xF0:
			flashMode = READ_ARRAY;
			break;
		case 0x98:
			flashMode = READ_CFI;
			break;
		case 0x70:
			flashMode = READ_STATUS;
			break;
		case 0x50:
			flashStatus = 0x80;
			break;
		case 0x60:
			flashMode = LOCK_SETUP;
			break;
		case 0x20:
			flashMode = ERASE_SETUP;
			break;
		case 0xE8:
			flashBlock = block;
			flashMode = BUFFER_COUNT;
			break;
		default:
			break;
		}
	}

	private int word(long address) {
		int value = 0;
		for (int i = 3; i >= 0; i--)
			value = value << 8 | ram.get(address + i) & 0xFF;
		return value;
	}

	private void setWord(long address, int value) {
		for (int i = 0; i < 4; i++)
			ram.set(address + i, (byte) (value >> 8 * i));
	}

	private static void text(byte[] target, int offset, String s) {
		for (int i = 0; i < s.length(); i++)
			target[offset + i] = (byte) s.charAt(i);
	}

	private void flashText(long offset, String s) {
		for (int i = 0; i < s.length(); i++)
			flash.set(offset + i, (byte) s.charAt(i));
	}

	/** Byte storage in 4 KB pages; bytes never written read as the fill value. */
	private static class Sparse {
		private final Map<Long, byte[]> pages = new HashMap<Long, byte[]>();
		private final byte fill;

		Sparse(int fill) {
			this.fill = (byte) fill;
		}

		byte get(long address) {
			byte[] page = pages.get(address >>> 12);
			return page == null ? fill : page[(int) (address & 0xFFF)];
		}

		void set(long address, byte value) {
			byte[] page = pages.get(address >>> 12);
			if (page == null) {
				page = new byte[4096];
				Arrays.fill(page, fill);
				pages.put(address >>> 12, page);
			}
			page[(int) (address & 0xFFF)] = value;
		}

		void erase(long address, long length) {
			for (long p = address >>> 12; p < (address + length) >>> 12; p++)
				pages.remove(p);
		}
	}
}
