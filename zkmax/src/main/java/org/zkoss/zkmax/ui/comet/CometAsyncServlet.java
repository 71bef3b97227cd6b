package org.zkoss.zkmax.ui.comet;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRegistration;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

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
import org.zkoss.zk.ui.sys.SessionCtrl;
import org.zkoss.zk.ui.sys.SessionsCtrl;
import org.zkoss.zk.ui.sys.WebAppCtrl;

/**
 * The Comet servlet to handle the asynchronous execution.
 *
 */
public class CometAsyncServlet extends HttpServlet {
	private static final Logger log = LoggerFactory.getLogger(CometAsyncServlet.class);
	/**
	 * Context attribute holding Boolean.TRUE once the servlet is registered; isInstalled treats
	 * any other value, or no value, as not installed.
	 */
	private static final String ATTR_INSTALLED = "org.zkoss.zkmax.ui.comet.async.installed";

	/** Installs {@link CometAsyncServlet} if not installed yet.
	 *
	 * <p>It is OK to call this method twice or multiple times
	 */
	public static void install(ServletContext ctx) {
		if (!isInstalled(ctx)) {
			log.debug("Installing CometAsyncServlet...");

			final ServletRegistration.Dynamic dn = ctx.addServlet("CometAsyncServlet", CometAsyncServlet.class);
			// Async support must be enabled at registration, otherwise request.startAsync in
			// doPost throws IllegalStateException.
			dn.setAsyncSupported(true);
			dn.addMapping("/zkcomet/*");
			ctx.setAttribute(ATTR_INSTALLED, Boolean.TRUE);
		}
	}

	/** Whether {@link CometAsyncServlet} is installed in this web application. */
	public static boolean isInstalled(ServletContext ctx) {
		final Object o = ctx.getAttribute(ATTR_INSTALLED);
		return o instanceof Boolean && ((Boolean) o);
	}

	@Override
	public void init() throws ServletException {
		getServletContext().setAttribute(ATTR_INSTALLED, Boolean.TRUE); // mark this servlet as installed
	}

	//-- super --//
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		final Session sess = getSession(request);
		if (sess == null) {
			response.setIntHeader("ZK-Error", 410); //410 Gone
			return; //done (ignored)
		}

		final SessionCtrl sessCtrl = (SessionCtrl) sess;
		sessCtrl.notifyClientRequest(false);

		//if dtid is not given, assume client doesn't support comet
		final String dtid = request.getParameter("dtid");
		if (dtid == null || dtid.length() == 0) {
			response.setHeader("ZK-Comet-Error", "DesktopID");
			return;
		}

		final Desktop desktop = ((WebAppCtrl) sess.getWebApp()).getDesktopCache(sess).getDesktopIfAny(dtid);
		//generate error code to comet client
		if (desktop == null) {
			response.setHeader("ZK-Comet-Error", "DesktopUnavailable");
			return;
		}

		WebManager.setDesktop(request, desktop);
		final DesktopCtrl desktopCtrl = (DesktopCtrl) desktop;

		final ServerPush sp = desktopCtrl.getServerPush();
		if (!(sp instanceof CometServerPush)) {
			response.setHeader("ZK-Comet-Error", "Disabled"); //CometServerPush is disabled
			return;
		}

		final CometServerPush cmsp = (CometServerPush) sp;
		// A true result from setBusy is answered with a Busy header, and this request is neither
		// suspended nor queued.
		if (cmsp.setBusy()) {
			response.setHeader("ZK-Comet-Error", "Busy");
			return;
		}

		final Object old = I18Ns.setup(sess, request, response, "UTF-8");
		try {
			final AsyncContext actx = request.startAsync(request, response);
			// A timeout of 0 disables the container timeout, so the request stays open until
			// AsyncInfo.complete ends it.
			actx.setTimeout(0);

			final Execution exec = new ExecutionImpl(getServletContext(),
					(HttpServletRequest) actx.getRequest(),
					(HttpServletResponse) actx.getResponse(), desktop, null);

			cmsp.processRequest(exec, new AsyncInfo(actx, desktop));
		} finally {
			// Runs even when startAsync or processRequest throws, restoring the setup saved in
			// old.
			I18Ns.cleanup(request, old);
		}

		// An invalidation marked while the request was processed is carried out here, after the
		// async handoff and the cleanup.
		if (sessCtrl.isInvalidated()) {
			sessCtrl.invalidateNow();
		}
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	private Session getSession(HttpServletRequest request) {
		final WebApp wapp = WebManager.getWebAppIfAny(getServletContext());
		if (wapp != null) {
			final HttpSession hsess = request.getSession(false);
			if (hsess != null) {
				return SessionsCtrl.getSession(wapp, hsess);
			}
		}
		return null;
	}

	private class AsyncInfo implements org.zkoss.zkex.ui.comet.CometServerPush.AsyncInfo {
		private final AsyncContext _actx;
		private final Desktop _desktop;

		private AsyncInfo(AsyncContext actx, Desktop desktop) {
			_actx = actx;
			_desktop = desktop;
		}

		@Override
		public void complete() {
			final DesktopCtrl desktopCtrl = (DesktopCtrl) _desktop;
			// The echo header tells the client to poll again at once, because the desktop still
			// has a piggybacked response or a scheduled server push waiting.
			if (desktopCtrl.piggyResponse(null, false) != null
					|| desktopCtrl.scheduledServerPush()) {
				((HttpServletResponse) _actx.getResponse()).setHeader("ZK-Comet", "echo");
			}

			try {
				// An IllegalStateException means the context was already completed, for example
				// because the client went away, and is ignored.
				_actx.complete();
			} catch (IllegalStateException ex) { //already completed (client may go)
			}
		}
	}
}
