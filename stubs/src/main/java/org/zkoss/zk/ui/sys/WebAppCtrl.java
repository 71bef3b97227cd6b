/* Stand-in for the host framework's org.zkoss.zk.ui.sys.WebAppCtrl: the host's side of the web application. */
package org.zkoss.zk.ui.sys;

public interface WebAppCtrl {
	UiEngine getUiEngine();
	/** The desktops of the session. */
	DesktopCache getDesktopCache(org.zkoss.zk.ui.Session sess);
}
