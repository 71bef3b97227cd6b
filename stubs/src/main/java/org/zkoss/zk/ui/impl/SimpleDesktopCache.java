/* Stand-in for the host framework's desktop cache: a session's desktops by id. Removing one in an execution asks
 * the configured DesktopRecycle (beforeRemove) whether it keeps it; one not kept, or left when the session ends, is
 * destroyed and told to the recycle's afterRemove. */
package org.zkoss.zk.ui.impl;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.Session;
import org.zkoss.zk.ui.sys.DesktopCache;
import org.zkoss.zk.ui.util.DesktopRecycle;

public class SimpleDesktopCache implements DesktopCache, Serializable {
	private final transient Session _sess;
	private final Map<String, Desktop> _desktops = new ConcurrentHashMap<>();

	public SimpleDesktopCache(Session sess) {
		_sess = sess;
	}

	public Desktop getDesktopIfAny(String id) {
		return id != null ? _desktops.get(id) : null;
	}

	public void addDesktop(Desktop desktop) {
		_desktops.put(desktop.getId(), desktop);
	}

	public void removeDesktop(Desktop desktop) {
		if (_desktops.remove(desktop.getId(), desktop)) {
			final DesktopRecycle recycle = recycle();
			final Execution exec = Executions.getCurrent();
			if (recycle == null || exec == null || !recycle.beforeRemove(exec, desktop, DesktopRecycle.CLIENT))
				destroy(desktop);
		}
	}

	public void sessionDestroyed() {
		for (Desktop desktop : _desktops.values())
			if (_desktops.remove(desktop.getId(), desktop))
				destroy(desktop);
	}

	private void destroy(Desktop desktop) {
		if (desktop instanceof DesktopImpl)
			((DesktopImpl) desktop).destroy();
		final DesktopRecycle recycle = recycle();
		if (recycle != null)
			recycle.afterRemove(_sess, desktop);
	}

	private DesktopRecycle recycle() {
		return _sess != null && _sess.getWebApp() != null ? _sess.getWebApp().getConfiguration().getDesktopRecycle() : null;
	}
}
