/* Stand-in for the host framework's DesktopCache: the desktops of one session by id. A desktop removed
 * goes to the configured DesktopRecycle, which may keep it; a desktop not kept, or left when the
 * session ends, is destroyed and told to the recycle's afterRemove. */
package org.zkoss.zk.ui.sys;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Session;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.util.DesktopRecycle;

public class DesktopCache {
	private final Session _sess;
	private final Map<String, Desktop> _desktops = new ConcurrentHashMap<>();

	public DesktopCache(Session sess) {
		_sess = sess;
	}
	public Desktop getDesktopIfAny(String id) {
		return id != null ? _desktops.get(id) : null;
	}
	public Desktop getDesktop(String id) {
		final Desktop desktop = getDesktopIfAny(id);
		if (desktop == null)
			throw new UiException("Desktop not found: " + id);
		return desktop;
	}
	public void addDesktop(Desktop desktop) {
		_desktops.put(desktop.getId(), desktop);
	}
	/** Removes the desktop in the execution exec; cause is one of DesktopRecycle's causes. */
	public void removeDesktop(Execution exec, Desktop desktop, int cause) {
		if (_desktops.remove(desktop.getId(), desktop)) {
			final DesktopRecycle recycle = recycle();
			if (recycle == null || !recycle.beforeRemove(exec, desktop, cause))
				destroy(desktop);
		}
	}
	/** Called when the session ends: destroys every desktop. */
	public void sessionDestroyed() {
		for (Desktop desktop : _desktops.values())
			if (_desktops.remove(desktop.getId(), desktop))
				destroy(desktop);
	}
	private void destroy(Desktop desktop) {
		((DesktopCtrl) desktop).destroy();
		final DesktopRecycle recycle = recycle();
		if (recycle != null)
			recycle.afterRemove(_sess, desktop);
	}
	private DesktopRecycle recycle() {
		return _sess.getWebApp() != null ? _sess.getWebApp().getConfiguration().getDesktopRecycle() : null;
	}
}
