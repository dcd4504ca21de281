package com.torrazo.utilities;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads the text of an enum constant from the resource bundle beside
 * the enum's class, falling back to the constant's name.
 */
public class StringResource {

	public static String getResourceString(Enum<?> key) {
		// getDeclaringClass gives the enum type even for constants with their own bodies, so all
		// constants share one bundle.
		Class<?> type = key.getDeclaringClass();
		try {
			ResourceBundle bundle = ResourceBundle.getBundle(type.getName(), java.util.Locale.getDefault(), type.getClassLoader());
			return bundle.getString(key.name());
		} catch (MissingResourceException e) {
			// Covers both a missing bundle and a missing key.
			return key.name();
		}
	}
}
