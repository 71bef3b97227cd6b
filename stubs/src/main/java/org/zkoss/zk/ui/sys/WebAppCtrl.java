/* Stand-in for the host framework's org.zkoss.zk.ui.sys.WebAppCtrl: the host's side of the web application. */
package org.zkoss.zk.ui.sys;

import org.zkoss.zk.ui.Session;

public interface WebAppCtrl {
	UiEngine getUiEngine();
	/** The desktops of the session (made on first call). */
	DesktopCache getDesktopCache(Session sess);
}
