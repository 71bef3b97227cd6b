/* Stand-in for the host framework's DesktopInit: a listener called when a desktop is created. */
package org.zkoss.zk.ui.util;

import org.zkoss.zk.ui.Desktop;

public interface DesktopInit {
	/** @param request the request that created the desktop (an HttpServletRequest over HTTP) */
	void init(Desktop desktop, Object request) throws Exception;
}
