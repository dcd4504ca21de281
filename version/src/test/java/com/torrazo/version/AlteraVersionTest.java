/*
 * Checks the full version string from the bundle and the short form from VERSION's toString.
 */
package com.torrazo.version;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AlteraVersionTest {

	@Test
	public void versionComesFromTheBundle() {
		assertEquals("11.0 Build 157", AlteraVersion.getAlteraVersion());
		assertEquals("11.0", AlteraVersion.VERSION.toString());
	}
}
