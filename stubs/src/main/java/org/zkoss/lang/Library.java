/* Stand-in for the host framework's org.zkoss.lang.Library: library-wide properties, falling back to system properties. */
package org.zkoss.lang;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Library {
	private static final Map<String, String> _props = new ConcurrentHashMap<>();

	public static String getProperty(String key) {
		final String v = _props.get(key);
		return v != null ? v : System.getProperty(key);
	}

	public static String getProperty(String key, String def) {
		final String v = getProperty(key);
		return v != null ? v : def;
	}

	/** The property as an int; def when it is unset or not a number. */
	public static int getIntProperty(String key, int def) {
		final String v = getProperty(key);
		if (v != null)
			try {
				return Integer.parseInt(v.trim());
			} catch (NumberFormatException ex) {
			}
		return def;
	}

	/** Sets (or, with null, removes) a property; returns the previous value. */
	public static String setProperty(String key, String value) {
		return value != null ? _props.put(key, value) : _props.remove(key);
	}
}
