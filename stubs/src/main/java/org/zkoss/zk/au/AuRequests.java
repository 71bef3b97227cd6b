/* Stand-in for the host framework's org.zkoss.zk.au.AuRequests: reading values out of request data. */
package org.zkoss.zk.au;

import java.util.Map;

public class AuRequests {
	/** Key flags of parseKeys. */
	public static final int CTRL_KEY = 1, ALT_KEY = 2, SHIFT_KEY = 4, META_KEY = 8;

	/** Whether the value is Boolean.TRUE or the text "true". */
	public static boolean getBoolean(Map<?, ?> data, String key) {
		final Object v = data.get(key);
		return v instanceof Boolean ? (Boolean) v : v != null && "true".equals(v.toString());
	}

	/** The pressed keys of the data's "ctrlKey", "altKey", "shiftKey" and "metaKey" as flags. */
	public static int parseKeys(Map<?, ?> data) {
		int keys = 0;
		if (getBoolean(data, "ctrlKey")) keys |= CTRL_KEY;
		if (getBoolean(data, "altKey")) keys |= ALT_KEY;
		if (getBoolean(data, "shiftKey")) keys |= SHIFT_KEY;
		if (getBoolean(data, "metaKey")) keys |= META_KEY;
		return keys;
	}
}
