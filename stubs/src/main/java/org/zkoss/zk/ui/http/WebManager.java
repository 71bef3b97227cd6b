/* Stand-in for the host framework's WebManager: the web application of a servlet context (made on first
 * use, kept as a context attribute) and the session of each container session (ended with it). */
package org.zkoss.zk.ui.http;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionBindingEvent;
import jakarta.servlet.http.HttpSessionBindingListener;

import org.zkoss.zk.ui.Session;

public class WebManager {
	private static final String ATTR = WebManager.class.getName(), ATTR_SESS = Session.class.getName();
	private final SimpleWebApp _wapp;

	private WebManager(ServletContext ctx) {
		_wapp = new SimpleWebApp(ctx);
	}
	public static WebManager getWebManager(ServletContext ctx) {
		synchronized (WebManager.class) {
			WebManager wm = (WebManager) ctx.getAttribute(ATTR);
			if (wm == null)
				ctx.setAttribute(ATTR, wm = new WebManager(ctx));
			return wm;
		}
	}
	public SimpleWebApp getWebApp() {
		return _wapp;
	}
	/** The session of the request; null if it has none and create is false. */
	public Session getSession(HttpServletRequest request, boolean create) {
		final HttpSession hsess = request.getSession(create);
		if (hsess == null)
			return null;
		synchronized (WebManager.class) {
			SessionHolder h = (SessionHolder) hsess.getAttribute(ATTR_SESS);
			if (h == null)
				hsess.setAttribute(ATTR_SESS, h = new SessionHolder(new SimpleSession(_wapp, hsess)));
			return h.sess;
		}
	}

	/** Destroys the session's desktops when the container session ends. */
	private class SessionHolder implements HttpSessionBindingListener {
		private final Session sess;

		private SessionHolder(Session sess) {
			this.sess = sess;
		}
		public void valueUnbound(HttpSessionBindingEvent event) {
			_wapp.getDesktopCache(sess).sessionDestroyed();
		}
	}
}
