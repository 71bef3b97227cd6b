/* Stand-in for the host framework's SessionsCtrl: finds the session kept in the servlet container's session; sets the
 * session of the current thread. */
package org.zkoss.zk.ui.sys;

import jakarta.servlet.http.HttpSession;

import org.zkoss.zk.ui.Session;
import org.zkoss.zk.ui.Sessions;
import org.zkoss.zk.ui.WebApp;

public class SessionsCtrl extends Sessions {
	/** The attribute of the container's session that holds the session (the key the project's WebSocketFilter reads). */
	public static final String ATTR_SESSION = "javax.zkoss.zk.ui.Session";

	/** The session of the web application kept in hsess, or null. */
	public static Session getSession(WebApp wapp, HttpSession hsess) {
		final Object o = hsess.getAttribute(ATTR_SESSION);
		return o instanceof Session && ((Session) o).getWebApp() == wapp ? (Session) o : null;
	}

	/** Sets (null: clears) the session of the current thread. */
	public static void setCurrent(Session sess) {
		if (sess != null)
			_sess.set(sess);
		else
			_sess.remove();
	}
}
