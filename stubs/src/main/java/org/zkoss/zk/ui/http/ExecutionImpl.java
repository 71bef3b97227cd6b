/* Stand-in for the host framework's org.zkoss.zk.ui.http.ExecutionImpl: an execution over an HTTP request (all
 * arguments may be null, e.g. in tests). Keeps the posted events and records the smart updates, responses and
 * invalidated components meant for the client. */
package org.zkoss.zk.ui.http;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.zkoss.zk.au.AuResponse;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.Session;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.sys.ExecutionCtrl;

public class ExecutionImpl implements Execution, ExecutionCtrl {
	private static final Pattern MSIE = Pattern.compile("MSIE (\\d+)"), TRIDENT = Pattern.compile("Trident/(\\d+)"),
		EL = Pattern.compile("\\$\\{\\s*([\\w.]+)\\s*\\}");

	private final ServletContext _ctx;
	private final HttpServletRequest _request;
	private final HttpServletResponse _response;
	private final Desktop _desktop;
	private Page _curpage;
	private String _rid;
	private Session _sess;
	private final Map<String, Object> _attrs = new HashMap<>();
	private final LinkedList<Event> _events = new LinkedList<>();
	private final List<SmartUpdate> _smartUpdates = new ArrayList<>();
	private final Map<Object, AuResponse> _responses = new LinkedHashMap<>();
	private final Collection<Component> _invalidated = new LinkedHashSet<>();

	public ExecutionImpl(ServletContext ctx, HttpServletRequest request, HttpServletResponse response,
			Desktop desktop, Page creating) {
		_ctx = ctx;
		_request = request;
		_response = response;
		_desktop = desktop;
		_curpage = creating;
	}

	public Desktop getDesktop() {
		return _desktop;
	}

	public Session getSession() {
		return _desktop != null ? _desktop.getSession() : _sess;
	}

	/** The session of an execution without a desktop (one before the desktop is known). */
	public void setSession(Session sess) {
		_sess = sess;
	}

	public ServletContext getServletContext() {
		return _ctx;
	}

	public Object getAttribute(String name) {
		return _attrs.get(name);
	}

	public Object setAttribute(String name, Object value) {
		return _attrs.put(name, value);
	}

	public Object removeAttribute(String name) {
		return _attrs.remove(name);
	}

	public void addAuResponse(AuResponse response) {
		addResponse(null, response);
	}

	/** Prefixes the context path to a path starting with "/", then lets the response encode it. */
	public String encodeURL(String uri) {
		if (uri == null || _request == null)
			return uri;
		// Unlike ZK, a "~./" path is not mapped to a class-path resource URL here.
		if (uri.startsWith("/"))
			uri = _request.getContextPath() + uri;
		return _response != null ? _response.encodeURL(uri) : uri;
	}

	/** Paths starting with "/" or "~" are kept; others are resolved against the folder of the desktop's request path. */
	public String locate(String path) {
		if (path == null || path.startsWith("/") || path.startsWith("~") || _desktop == null)
			return path;
		final String base = _desktop.getRequestPath();
		return base.substring(0, base.lastIndexOf('/') + 1) + path;
	}

	/** Reads the User-Agent header: "ie" gives the Internet Explorer version, "mobile" 1 for a mobile agent. */
	public Double getBrowser(String name) {
		final String ua = _request != null ? _request.getHeader("User-Agent") : null;
		if (ua == null)
			return null;
		if ("ie".equals(name)) {
			Matcher m = MSIE.matcher(ua);
			if (m.find())
				return Double.valueOf(m.group(1));
			m = TRIDENT.matcher(ua);
			return m.find() ? Double.valueOf(Integer.parseInt(m.group(1)) + 4) : null;
		}
		if ("mobile".equals(name))
			return ua.contains("Mobile") ? 1.0 : null;
		// Other names give null here, unlike ZK, which also knows "gecko", "safari" and "opera".
		return null;
	}

	public void setResponseHeader(String name, String value) {
		if (_response != null)
			_response.setHeader(name, value);
	}

	public Object getNativeRequest() {
		return _request;
	}

	public Object getNativeResponse() {
		return _response;
	}

	public Object evaluate(Page page, String expr, Class<?> expectedType) {
		if (expr == null)
			return null;
		// Only ${name} is replaced, from execution then desktop attributes (dropped if missing),
		// always giving a String; ZK evaluates full EL and coerces to expectedType.
		final Matcher m = EL.matcher(expr);
		final StringBuilder sb = new StringBuilder();
		while (m.find()) {
			Object v = getAttribute(m.group(1));
			if (v == null && _desktop != null)
				v = _desktop.getAttribute(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v.toString() : ""));
		}
		return m.appendTail(sb).toString();
	}

	//-- ExecutionCtrl --//
	public Page getCurrentPage() {
		return _curpage;
	}

	public void setCurrentPage(Page page) {
		_curpage = page;
	}

	public void postEvent(Event event) {
		_events.add(event);
	}

	public Event getNextEvent() {
		return _events.poll();
	}

	public List<SmartUpdate> getSmartUpdates() {
		return new ArrayList<>(_smartUpdates);
	}

	public List<AuResponse> getResponses() {
		return new ArrayList<>(_responses.values());
	}

	public Collection<Component> getInvalidated() {
		return new ArrayList<>(_invalidated);
	}

	//-- recording, called by the UI engine --//
	/** Without append, the earlier update of the same component and name is dropped. */
	public void addSmartUpdate(Component comp, String name, Object value, boolean append) {
		if (!append)
			_smartUpdates.removeIf(u -> u.component() == comp && u.name().equals(name));
		_smartUpdates.add(new SmartUpdate(comp, name, value));
	}

	/** A keyed response replaces (and moves to the end) the earlier one with the same key. */
	public void addResponse(String key, AuResponse response) {
		if (key != null)
			_responses.remove(key);
		_responses.put(key != null ? key : new Object(), response);
	}

	public void addInvalidate(Component comp) {
		_invalidated.add(comp);
	}

	/** Takes the invalidated components. */
	public List<Component> takeInvalidated() {
		final List<Component> l = new ArrayList<>(_invalidated);
		_invalidated.clear();
		return l;
	}

	/** The client's number of the request being served. */
	public void setRequestId(String rid) {
		_rid = rid;
	}

	public String toString() {
		return "[Execution " + _desktop + "]";
	}
}
