/* Stand-in for the host framework's org.zkoss.json.JSONObject: a map (raw, as callers assign it to typed maps) that
 * writes itself as JSON text. */
package org.zkoss.json;

import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings({"rawtypes", "unchecked"})
public class JSONObject extends LinkedHashMap {
	public JSONObject() {
	}

	public JSONObject(Map map) {
		super(map);
	}

	public static String toJSONString(Map<?, ?> map) {
		return JSONValue.toJSONString(map);
	}

	public String toJSONString() {
		return JSONValue.toJSONString(this);
	}

	public String toString() {
		return toJSONString();
	}
}
