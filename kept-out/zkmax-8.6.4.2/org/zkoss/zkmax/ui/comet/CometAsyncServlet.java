package org.zkoss.zkmax.ui.comet;

import java.io.IOException;

import javax.servlet.AsyncContext;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Session;
import org.zkoss.zk.ui.WebApp;
import org.zkoss.zk.ui.http.ExecutionImpl;
import org.zkoss.zk.ui.http.I18Ns;
import org.zkoss.zk.ui.http.WebManager;
import org.zkoss.zk.ui.sys.DesktopCtrl;
import org.zkoss.zk.ui.sys.ServerPush;
import org.zkoss.zk.ui.sys.SessionsCtrl;
import org.zkoss.zk.ui.sys.WebAppCtrl;

/**
 * A servlet for comet, available only for J2EE 6. <br/>
 * The app developer needs to install it by calling the installing method during the initialization (Ex: A Servlet's init method).<br/>
 */
public class CometAsyncServlet extends HttpServlet {
	
	private final static Logger log =  LoggerFactory.getLogger(CometAsyncServlet.class);

	/**
	 * Context attribute shared by install, isInstalled and init; only a Boolean true counts as
	 * installed.
	 */
	private static final String ATTR_INSTALLED = "org.zkoss.zkmax.ui.comet.async.installed";

	/**
	 * Install the <code>CometAsyncServlet</code> to support comet.
	 * @param ctx the servlet context.
	 */
	public static void install(ServletContext ctx) {
		// Skipping when already marked avoids adding a second servlet under the same name.
		if (!isInstalled(ctx)) {
			log.debug("Installing CometAsyncServlet...");
			ServletRegistration.Dynamic dn = ctx.addServlet("CometAsyncServlet", CometAsyncServlet.class);
			dn.setAsyncSupported(true);
			dn.addMapping("/zkcomet/*");
			ctx.setAttribute(ATTR_INSTALLED, true);
		}
	}

	public static boolean isInstalled(ServletContext ctx) {
		final Object o = ctx.getAttribute(ATTR_INSTALLED);
		// A missing attribute or a value that is not a Boolean both yield false.
		return o instanceof Boolean && (Boolean) o;
	}

	@Override
	public void init() throws ServletException {
		// Marks the context even when the servlet was declared some way other than install, so a
		// later install call does nothing.
		getServletContext().setAttribute(ATTR_INSTALLED, true);
	}

	// -- AsyncServlet --//
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		final Session sess = getSession(request);
		// Null when no ZK web app is bound to this context or the request has no existing HTTP
		// session; none is created here.
		if (sess == null) { //invalid request
			response.setIntHeader("ZK-Error", 410); //Gone
			return;
		}

		final String dtid = request.getParameter("dtid");
		if (dtid == null || dtid.length() == 0) {
			response.setHeader("ZK-Comet-Error", "DesktopID");
			return;
		}

		// Lookup in the session's desktop cache; null when the desktop has already been removed.
		final Desktop desktop = ((WebAppCtrl) sess.getWebApp()).getDesktopCache(sess).getDesktopIfAny(dtid);
		if (desktop == null) {
			response.setHeader("ZK-Comet-Error", "DesktopUnavailable"); // Desktop is removed
			return;
		}

		// Binds the desktop to the request before the execution below is built on it.
		WebManager.setDesktop(request, desktop);
		final DesktopCtrl desktopCtrl = (DesktopCtrl) desktop;
		final ServerPush sp = desktopCtrl.getServerPush();
		if (!(sp instanceof CometServerPush)) {
			response.setHeader("ZK-Comet-Error", "Disabled");
			return;
		}

		final CometServerPush cmsp = (CometServerPush) sp;
		// A true result means this desktop is already busy, so this request is answered at once
		// instead of being held.
		if (cmsp.setBusy()) {
			// reject this request to make sure one request served one call via startAsync().
			response.setHeader("ZK-Comet-Error", "Busy");
			return;
		}

		// Returns the previous locale setup, which the finally block restores even if startAsync
		// or processRequest throws.
		final Object old = I18Ns.setup(sess, request, response, "UTF-8");
		try {
			final AsyncContext actx = request.startAsync(request, response);
			actx.setTimeout(0);//no timeout; the completion waits until the server sends the response.
			// Built from the async context's request and response, which stay usable after doPost
			// returns.
			final Execution exec = new ExecutionImpl(getServletContext(), (HttpServletRequest) actx.getRequest(),
					(HttpServletResponse) actx.getResponse(), desktop, null);
			((CometServerPush)sp).processRequest(exec, this.new AsyncInfo(actx, desktop));
		} finally {
			I18Ns.cleanup(request, old);
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// GET requests take exactly the same path as POST.
		doPost(request, response);
	}

	private Session getSession(HttpServletRequest request) {
		WebApp wapp = WebManager.getWebAppIfAny(getServletContext());
		if (wapp != null) {
			final HttpSession hsess = request.getSession(false);
			if (hsess != null)
				return SessionsCtrl.getSession(wapp, hsess);
		}
		return null;
	}

	/**
	 * AsyncInfo for complete async task
	 */
	private class AsyncInfo implements org.zkoss.zkex.ui.comet.CometServerPush.AsyncInfo {
		private final AsyncContext _actx;
		private final Desktop _desktop;

		private AsyncInfo(AsyncContext actx, Desktop desktop) {
			_actx = actx;
			_desktop = desktop;
		}

		@Override
		public void complete() {
			DesktopCtrl desktopCtrl = (DesktopCtrl) _desktop;
			// Adds the echo header when the desktop still has a pending piggyback response or a
			// scheduled server push.
			if (desktopCtrl.piggyResponse(null, false) != null || desktopCtrl.scheduledServerPush()) {
				((HttpServletResponse) _actx.getResponse()).setHeader("ZK-Comet", "echo");
			}

			try {
				// complete throws IllegalStateException on a context that is already completed, so
				// ignoring it lets a repeated call return quietly.
				_actx.complete();
			} catch (IllegalStateException ex) {
			}
		}
	}
}
