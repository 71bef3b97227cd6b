/* Stand-in for the host framework's desktop storage: named items kept with a desktop. */
package org.zkoss.zk.ui.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Storage {
	private final Map<String, Object> _items = new ConcurrentHashMap<>();

	public Object getItem(String key) {
		return _items.get(key);
	}

	/** Sets (null: removes) the item. */
	public void setItem(String key, Object value) {
		if (value != null)
			_items.put(key, value);
		else
			_items.remove(key);
	}
}
