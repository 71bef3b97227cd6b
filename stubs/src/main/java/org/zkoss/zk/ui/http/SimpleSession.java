/* Stand-in for the host framework's org.zkoss.zk.ui.http.SimpleSession: a session of a web application over the
 * servlet container's session (which may be null); attributes are kept here. */
package org.zkoss.zk.ui.http;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zkoss.zk.ui.Session;
import org.zkoss.zk.ui.WebApp;

public class SimpleSession implements Session {
	private final WebApp _wapp;
	private final Object _nativeSession;
	private final Map<String, Object> _attrs = new ConcurrentHashMap<>();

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
}
