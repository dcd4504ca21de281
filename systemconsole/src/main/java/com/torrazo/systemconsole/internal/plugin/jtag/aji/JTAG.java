/*
 * Has no members; the private constructor prevents any instance.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.aji;

public class JTAG {
	private JTAG() {
	}

}
