/* Stand-in for the host framework's DesktopCache: the desktops of one session, by id. A desktop removed goes to
 * the configured DesktopRecycle, which may keep it; one not kept, or left when the session ends, is destroyed. */
package org.zkoss.zk.ui.sys;

import org.zkoss.zk.ui.Desktop;

public interface DesktopCache {
	/** The desktop of that id, or null. */
	Desktop getDesktopIfAny(String id);
	void addDesktop(Desktop desktop);
	/** Removes the desktop (in the current execution, if any, the client left it) and destroys it unless the
	 * DesktopRecycle keeps it. */
	void removeDesktop(Desktop desktop);
	/** The session ended: destroys every desktop. */
	void sessionDestroyed();
}
