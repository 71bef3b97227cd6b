/* Stand-in for the host framework's WebManager: the web application of a servlet context (made by the constructor,
 * kept as a context attribute), the session of a request, and the desktop a request serves. */
package org.zkoss.zk.ui.http;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Session;
import org.zkoss.zk.ui.WebApp;
import org.zkoss.zk.ui.sys.SessionsCtrl;

public class WebManager {
	private static final String ATTR = "org.zkoss.zk.ui.http.WebManager";
	private static final String ATTR_DESKTOP = "org.zkoss.zk.ui.Desktop";
	private final WebApp _wapp;

	/** Makes the web application of ctx. */
	public WebManager(ServletContext ctx) {
		_wapp = new SimpleWebApp(ctx);
		ctx.setAttribute(ATTR, this);
	}

	public WebApp getWebApp() {
		return _wapp;
	}

	/** The web application of ctx, or null if no WebManager was made for it. */
	public static WebApp getWebAppIfAny(ServletContext ctx) {
		final Object o = ctx.getAttribute(ATTR);
		return o instanceof WebManager ? ((WebManager) o)._wapp : null;
	}

	/** The session of the request, made (with the container's session) if there is none. */
	public static Session getSession(ServletContext ctx, HttpServletRequest request) {
		final WebApp wapp = getWebAppIfAny(ctx);
		if (wapp == null)
			throw new IllegalStateException("No WebManager for " + ctx);
		final HttpSession hsess = request.getSession(true);
		synchronized (hsess) {
			Session sess = SessionsCtrl.getSession(wapp, hsess);
			if (sess == null)
				hsess.setAttribute(SessionsCtrl.ATTR_SESSION, sess = new SimpleSession(wapp, hsess));
			return sess;
		}
	}

	/** Tells which desktop the request serves. */
	public static void setDesktop(HttpServletRequest request, Desktop desktop) {
		request.setAttribute(ATTR_DESKTOP, desktop);
	}
}
