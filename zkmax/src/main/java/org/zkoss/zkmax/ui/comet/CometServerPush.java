package org.zkoss.zkmax.ui.comet;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.lang.Library;
import org.zkoss.web.servlet.Servlets;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Execution;

/**
 * As {@link org.zkoss.zkex.ui.comet.CometServerPush}
 * but it adds the featrue of asynchronous comet supported
 * by the Java EE servlet servers.
 */
public class CometServerPush extends org.zkoss.zkex.ui.comet.CometServerPush {
	private static final Logger log = LoggerFactory.getLogger(CometServerPush.class);
	private boolean _async;

	/** Constructor that automatically check if the asynchronous comet shall
	 * be enabled. Specifically, it is enabled if both conditions hold:
	 * <ol>
	 * <li>the servlet container supports Servlet 3, and</li>
	 * <li>the library property
	 * ``<code>org.zkoss.zkmax.ui.comet.async.disabled</code>'' is not true</li>
	 * </ol>
	 */
	public CometServerPush() {
		// Async comet is chosen once here; start() may still turn it off if the servlet cannot be
		// installed.
		this(defaultAsync());
	}
	private static final boolean defaultAsync() {
		final String PROP = "org.zkoss.zkmax.ui.comet.async.disabled";
		final String s = Library.getProperty(PROP);
		final boolean disabled = "true".equals(s);
		final boolean servlet3 = Servlets.isServlet3();
		// Warns only when the property was set to something other than "true" but Servlet 3 is
		// missing, since that setting cannot take effect.
		if (!disabled && s != null && !servlet3)
			log.warn(PROP+" ignored, since the server doesn't support Servlet 3");
		return !disabled && servlet3;
	}

	/** Constructor
	 *
	 * @param async whether to use asynchronous comet. It has no effect
	 * if the server doesn't support Servlet 3.
	 */
	public CometServerPush(boolean async) {
		_async = async;
	}

	@Override
	public void start(Desktop desktop) {
		// Falls back to the thread-based comet before super.start runs, so the start script and
		// onStart follow the mode actually in use.
		if (_async && !CometAsyncServlet.isInstalled(
		desktop.getWebApp().getServletContext())) {
			log.warn("The asynchronous comet not used because CometAsyncServlet failed to install");
			_async = false;
		}

		super.start(desktop);
	}
	@Override
	protected String getStartScript() {
		if (!_async)
			return super.getStartScript();

		// The smart-connection flag defaults to disabled when the property is absent.
		final boolean disabled = Boolean.valueOf(Library.getProperty(
			"org.zkoss.zkex.ui.comet.smartconnection.disabled", "true"));
		return "zk.load('zkex.cmsp');"
		+"zk.afterLoad('zkex.cmsp', function(){zkmax.cmsp.start('"
		+getDesktop().getId()+"', "+disabled+");});";
	}
	@Override
	protected String getStopScript() {
		if (!_async)
			return super.getStopScript();

		return "zk.afterLoad('zkex.cmsp', function(){zkmax.cmsp.stop('"
		+getDesktop().getId()+"');});";
	}

	@Override
	protected void onStart() {
		// In async mode no server thread is started; the async servlet serves the requests
		// instead.
		if (!_async) {
			super.onStart();
			return;
		}

		// No thread is started for the asynchronous comet.
	}

	@Override
	protected synchronized boolean setBusy() {
		return super.setBusy();
	}

	@Override
	protected void processRequest(Execution exec, AsyncInfo ai) throws IOException {
		super.processRequest(exec, ai);
	}
}
