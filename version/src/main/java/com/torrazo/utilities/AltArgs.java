/*
 * Parses arguments into a name-to-value map: leading dashes are removed and a bare word maps to
 * "true". getSwitchBoolean treats true, on (any case) and 1 as true.
 */
package com.torrazo.utilities;

import java.util.HashMap;
import java.util.Map;

/**
 * The command-line arguments as "name=value" pairs and switches.
 */
public class AltArgs {

	private final Map<String, String> values = new HashMap<String, String>();

	public AltArgs(String[] args) {
		if (args == null) {
			return;
		}
		for (String arg : args) {
			// Splits at the first '=', so "-a=b=c" maps a to "b=c".
			String a = arg.startsWith("-") ? arg.replaceFirst("^-+", "") : arg;
			int eq = a.indexOf('=');
			if (eq < 0) {
				values.put(a, "true");
			} else {
				values.put(a.substring(0, eq), a.substring(eq + 1));
			}
		}
	}

	public boolean getSwitchBoolean(String name, boolean defaultValue) {
		String value = values.get(name);
		if (value == null) {
			return defaultValue;
		}
		return value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("on");
	}
}
