/* Stand-in for the host framework's org.zkoss.zk.ui.WebApps: the web application of this process. */
package org.zkoss.zk.ui;

public class WebApps {
	private static volatile WebApp _wapp;

	public static WebApp getCurrent() {
		return _wapp;
	}

	/** Set by the web application when it starts. */
	public static void setCurrent(WebApp wapp) {
		_wapp = wapp;
	}
}
