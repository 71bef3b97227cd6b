// Stand-in for the host framework's component annotation, such as @bind(vm.name): a name and its attributes.
package org.zkoss.zk.ui.metainfo;

import java.io.Serializable;
import java.util.Map;

public class Annotation implements Serializable {
	private final String _name;
	private final Map<String, String[]> _attrs;

	public Annotation(String name, Map<String, String[]> attrs) {
		_name = name;
		_attrs = attrs;
	}

	public String getName() {
		return _name;
	}

	public Map<String, String[]> getAttributes() {
		return _attrs;
	}

	/** The attribute's values joined by commas, or null; the default attribute is "value". */
	public String getAttribute(String name) {
		String[] values = _attrs.get(name);
		return values != null ? String.join(",", values) : null;
	}
}
