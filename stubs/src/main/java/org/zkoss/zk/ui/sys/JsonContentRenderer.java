/* Stand-in for the host framework's content renderer: collects the rendered properties in order, in the stand-in's
 * plain format (a map that JSONValue writes as JSON). */
package org.zkoss.zk.ui.sys;

import java.util.LinkedHashMap;
import java.util.Map;

public class JsonContentRenderer implements ContentRenderer {
	private final Map<String, Object> _props = new LinkedHashMap<>();

	public void render(String name, Object value) {
		_props.put(name, value);
	}

	public void render(String name, boolean value) {
		_props.put(name, value);
	}

	public Map<String, Object> getProperties() {
		return _props;
	}
}
