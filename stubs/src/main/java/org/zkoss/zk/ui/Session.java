/* Stand-in for the host framework's org.zkoss.zk.ui.Session: a user's session, with attributes. */
package org.zkoss.zk.ui;

public interface Session {
	WebApp getWebApp();
	Object getAttribute(String name);
	Object setAttribute(String name, Object value);
	Object removeAttribute(String name);
	/** The servlet container's session, or null. */
	Object getNativeSession();
}
