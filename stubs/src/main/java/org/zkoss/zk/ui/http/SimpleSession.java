/* Stand-in for the host framework's org.zkoss.zk.ui.http.SimpleSession: a session of a web application over the
 * servlet container's session (which may be null); attributes are kept here. invalidate() only marks it; the
 * servlet that served the request then calls invalidateNow(), which invalidates the container's session. When the
 * container's session ends, the session's desktops are destroyed. */
package org.zkoss.zk.ui.http;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jakarta.servlet.http.HttpSessionBindingEvent;
import jakarta.servlet.http.HttpSessionBindingListener;

import org.zkoss.zk.ui.Session;
import org.zkoss.zk.ui.WebApp;
import org.zkoss.zk.ui.sys.DesktopCache;
import org.zkoss.zk.ui.sys.SessionCtrl;
import org.zkoss.zk.ui.sys.WebAppCtrl;

public class SimpleSession implements Session, SessionCtrl, HttpSessionBindingListener {
	private final WebApp _wapp;
	private final Object _nativeSession;
	private final Map<String, Object> _attrs = new ConcurrentHashMap<>();
	private volatile boolean _invalidated;
	/** When the last client request (not a keep-alive one) came, in ms. */
	private volatile long _lastClientRequest = System.currentTimeMillis();

	public SimpleSession(WebApp wapp, Object nativeSession) {
		_wapp = wapp;
		_nativeSession = nativeSession;
	}

	public WebApp getWebApp() {
		return _wapp;
	}

	public Object getNativeSession() {
		return _nativeSession;
	}

	public Object getAttribute(String name) {
		return _attrs.get(name);
	}

	public Object setAttribute(String name, Object value) {
		return value != null ? _attrs.put(name, value) : _attrs.remove(name);
	}

	public Object removeAttribute(String name) {
		return _attrs.remove(name);
	}

	/** Invalidates the session once the current request is done. */
	public void invalidate() {
		_invalidated = true;
	}

	public boolean isInvalidated() {
		return _invalidated;
	}

	public void invalidateNow() {
		_invalidated = true;
		if (_nativeSession instanceof jakarta.servlet.http.HttpSession)
			try {
				((jakarta.servlet.http.HttpSession) _nativeSession).invalidate();
			} catch (IllegalStateException ex) { //already invalidated
			}
	}

	/** A client request came (keepAlive: one the client sends only to keep the session). */
	public void notifyClientRequest(boolean keepAlive) {
		if (!keepAlive)
			_lastClientRequest = System.currentTimeMillis();
	}

	/** The desktops of this session (kept by the web application). */
	public DesktopCache getDesktopCache() {
		return ((WebAppCtrl) _wapp).getDesktopCache(this);
	}

	/** Kept in the container's session, which is ending. */
	public void valueUnbound(HttpSessionBindingEvent event) {
		if (_wapp instanceof WebAppCtrl)
			((WebAppCtrl) _wapp).getDesktopCache(this).sessionDestroyed();
	}
}
