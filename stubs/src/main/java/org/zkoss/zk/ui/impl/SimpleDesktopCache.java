/* Stand-in for the host framework's desktop cache: a session's desktops by id; removing one destroys it. */
package org.zkoss.zk.ui.impl;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.sys.DesktopCache;

public class SimpleDesktopCache implements DesktopCache, Serializable {
	private final Map<String, Desktop> _desktops = new ConcurrentHashMap<>();

	public Desktop getDesktopIfAny(String id) {
		return id != null ? _desktops.get(id) : null;
	}

	public void addDesktop(Desktop desktop) {
		_desktops.put(desktop.getId(), desktop);
	}

	public void removeDesktop(Desktop desktop) {
		if (_desktops.remove(desktop.getId(), desktop) && desktop instanceof DesktopImpl)
			((DesktopImpl) desktop).destroy();
	}
}
