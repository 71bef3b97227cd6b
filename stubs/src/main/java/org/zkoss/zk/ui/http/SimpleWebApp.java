/* Stand-in for the host framework's web application: configuration, servlet context (may be null), attributes,
 * its UI engine and each session's desktop cache; the latest one made is WebApps.getCurrent(). */
package org.zkoss.zk.ui.http;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jakarta.servlet.ServletContext;

import org.zkoss.zk.ui.Session;
import org.zkoss.zk.ui.WebApp;
import org.zkoss.zk.ui.WebApps;
import org.zkoss.zk.ui.impl.SimpleDesktopCache;
import org.zkoss.zk.ui.impl.UiEngineImpl;
import org.zkoss.zk.ui.sys.DesktopCache;
import org.zkoss.zk.ui.sys.UiEngine;
import org.zkoss.zk.ui.sys.WebAppCtrl;
import org.zkoss.zk.ui.util.Configuration;

public class SimpleWebApp implements WebApp, WebAppCtrl {
	private final ServletContext _ctx;
	private final Configuration _config = new Configuration();
	private final UiEngine _engine = new UiEngineImpl();
	private final Map<String, Object> _attrs = new ConcurrentHashMap<>();
	private static final String DESKTOP_CACHE = "org.zkoss.zk.ui.sys.DesktopCache";

	public SimpleWebApp(ServletContext ctx) {
		_ctx = ctx;
		WebApps.setCurrent(this);
	}

	public Configuration getConfiguration() {
		return _config;
	}

	public ServletContext getServletContext() {
		return _ctx;
	}

	/** From the servlet context, else from the class path. */
	public InputStream getResourceAsStream(String path) {
		final InputStream is = _ctx != null ? _ctx.getResourceAsStream(path) : null;
		return is != null ? is : SimpleWebApp.class.getResourceAsStream(path.startsWith("/") ? path : "/" + path);
	}

	public Object getAttribute(String name) {
		return _attrs.get(name);
	}

	public Object setAttribute(String name, Object value) {
		return value != null ? _attrs.put(name, value) : _attrs.remove(name);
	}

	public UiEngine getUiEngine() {
		return _engine;
	}

	/** Kept in the session (one per session). */
	public DesktopCache getDesktopCache(Session sess) {
		synchronized (sess) {
			DesktopCache dc = (DesktopCache) sess.getAttribute(DESKTOP_CACHE);
			if (dc == null)
				sess.setAttribute(DESKTOP_CACHE, dc = new SimpleDesktopCache(sess));
			return dc;
		}
	}
}
