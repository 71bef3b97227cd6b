/* Stand-in for the host framework's org.zkoss.json.JSONArray: a list (raw, as callers assign it to typed lists) that
 * writes itself as JSON text. */
package org.zkoss.json;

import java.util.ArrayList;
import java.util.Collection;

@SuppressWarnings({"rawtypes", "unchecked"})
public class JSONArray extends ArrayList {
	public JSONArray() {
	}

	public JSONArray(Collection c) {
		super(c);
	}

	public static String toJSONString(Collection<?> list) {
		return JSONValue.toJSONString(list);
	}

	public String toJSONString() {
		return JSONValue.toJSONString(this);
	}

	public String toString() {
		return toJSONString();
	}
}
