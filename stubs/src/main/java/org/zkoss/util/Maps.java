/* Stand-in for the host framework's map utilities: builds a map from alternating keys and values. */
package org.zkoss.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class Maps {
	/** A modifiable map, in the given order, of key1, value1, key2, value2...; values may be null. */
	public static Map<String, Object> of(Object... keyValues) {
		final Map<String, Object> map = new LinkedHashMap<>();
		for (int j = 0; j + 1 < keyValues.length; j += 2)
			map.put((String) keyValues[j], keyValues[j + 1]);
		return map;
	}
}
