/* Stand-in for the host framework's DesktopCleanup: a desktop listener called when the desktop is destroyed. */
package org.zkoss.zk.ui.util;

import org.zkoss.zk.ui.Desktop;

public interface DesktopCleanup {
	void cleanup(Desktop desktop) throws Exception;
}
