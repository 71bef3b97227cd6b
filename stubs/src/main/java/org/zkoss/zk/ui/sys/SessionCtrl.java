/* Stand-in for the host framework's SessionCtrl: the session's control side (client activity, deferred invalidation). */
package org.zkoss.zk.ui.sys;

public interface SessionCtrl {
	void notifyClientRequest(boolean keepAlive);
	boolean isInvalidated();
	void invalidateNow();
}
