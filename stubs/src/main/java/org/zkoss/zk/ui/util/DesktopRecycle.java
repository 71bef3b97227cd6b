/* Stand-in for the host framework's DesktopRecycle: lets an application keep a removed desktop
 * and hand it back to a later request of the same URI instead of creating a new one. */
package org.zkoss.zk.ui.util;

import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Session;

public interface DesktopRecycle {
	/** The cause of a removal: the client left the page. */
	int CLIENT = 0;

	/** Called in the execution that removes a desktop (for example the client left the page).
	 * @return true if the recycle keeps the desktop, so it is not destroyed now */
	boolean beforeRemove(Execution exec, Desktop desktop, int cause);
	/** Called after a desktop is destroyed (its session ended, or nothing kept it). */
	void afterRemove(Session sess, Desktop desktop);
	/** Called before a request of the given URI (path and query) is served.
	 * @return a desktop to reuse, or null to create one */
	Desktop beforeService(Execution exec, String uri);
	/** Called after a request was served with the given desktop. */
	void afterService(Desktop desktop);
}
