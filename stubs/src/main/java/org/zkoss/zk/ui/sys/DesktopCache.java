/* Stand-in for the host framework's DesktopCache: the desktops of one session, by id. */
package org.zkoss.zk.ui.sys;

import org.zkoss.zk.ui.Desktop;

public interface DesktopCache {
	/** The desktop of that id, or null. */
	Desktop getDesktopIfAny(String id);
	void addDesktop(Desktop desktop);
	/** Removes and destroys the desktop. */
	void removeDesktop(Desktop desktop);
}
