/*
 * Copies the handshake request's headers, parameters, session, paths and character encoding when
 * it is built, and answers each getter overridden here from those copies instead of from the
 * wrapped request. Header names are looked up without regard to case. Attributes live in a map of
 * this object, so setAttribute and removeAttribute never touch the wrapped request, and
 * removeAllAttributes, open only to this package, empties that map.
 */
package org.zkoss.zkmax.au.websocket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpSession;

/**
 * The handshake request as kept on the desktop: a copy of its headers, parameters, session and paths,
 * so it can still be read after the handshake is over, with attributes of its own.
 */
public class WSHandshakeRequest extends HttpServletRequestWrapper {
	/**
	 * Ordered with CASE_INSENSITIVE_ORDER, so getHeader("content-type") finds a header sent as
	 * "Content-Type".
	 */
	private final Map<String, List<String>> _headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, String[]> _params;
	/**
	 * A ConcurrentHashMap takes no null keys or values, which is why setAttribute turns a null
	 * value into a removal.
	 */
	private final Map<String, Object> _attributes = new ConcurrentHashMap<>();
	private final HttpSession _session;
	private final String _contextPath, _servletPath, _pathInfo, _requestURI, _queryString;
	private final StringBuffer _requestURL;
	/**
	 * Not final, unlike the other copies, because setCharacterEncoding replaces it.
	 */
	private String _charset;

	/**
	 * Every value is read from request here, so the copy has to be made while that request is
	 * still valid.
	 */
	public WSHandshakeRequest(HttpServletRequest request) {
		super(request);
		// Each name keeps all its values in their order, so a header sent twice gives a list of
		// two.
		for (String name : Collections.list(request.getHeaderNames()))
			_headers.put(name, Collections.list(request.getHeaders(name)));
		_params = Collections.unmodifiableMap(new LinkedHashMap<>(request.getParameterMap()));
		// With false no session is created: this is null when none existed, and both getSession
		// methods return it without creating one.
		_session = request.getSession(false);
		_contextPath = request.getContextPath();
		_servletPath = request.getServletPath();
		_pathInfo = request.getPathInfo();
		_requestURI = request.getRequestURI();
		_queryString = request.getQueryString();
		_requestURL = request.getRequestURL();
		_charset = request.getCharacterEncoding();
	}

	public String getHeader(String name) {
		final List<String> values = _headers.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}
	public Enumeration<String> getHeaders(String name) {
		return Collections.enumeration(_headers.getOrDefault(name, Collections.emptyList()));
	}
	public Enumeration<String> getHeaderNames() {
		return Collections.enumeration(new ArrayList<>(_headers.keySet()));
	}
	public int getIntHeader(String name) {
		final String value = getHeader(name);
		// Absent gives -1; a value that is not a number makes parseInt throw
		// NumberFormatException.
		return value == null ? -1 : Integer.parseInt(value);
	}

	public String getParameter(String name) {
		final String[] values = _params.get(name);
		return values == null || values.length == 0 ? null : values[0];
	}
	public Map<String, String[]> getParameterMap() {
		return _params;
	}
	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(_params.keySet());
	}
	public String[] getParameterValues(String name) {
		return _params.get(name);
	}

	public HttpSession getSession() {
		return _session;
	}
	/**
	 * The create flag is ignored, and the session captured at construction is returned.
	 */
	public HttpSession getSession(boolean create) {
		return _session;
	}

	public String getContextPath() {
		return _contextPath;
	}
	public String getServletPath() {
		return _servletPath;
	}
	public String getPathInfo() {
		return _pathInfo;
	}
	public String getRequestURI() {
		return _requestURI;
	}
	public StringBuffer getRequestURL() {
		// A new buffer each call, so a caller that appends to it leaves the stored URL unchanged.
		return new StringBuffer(_requestURL);
	}
	public String getQueryString() {
		return _queryString;
	}

	public String getCharacterEncoding() {
		return _charset;
	}
	public void setCharacterEncoding(String charset) {
		_charset = charset;
	}

	public Object getAttribute(String name) {
		return _attributes.get(name);
	}
	public Enumeration<String> getAttributeNames() {
		return Collections.enumeration(new ArrayList<>(_attributes.keySet()));
	}
	public void setAttribute(String name, Object o) {
		// A null value removes the name, as the servlet API requires and as the map needs, since
		// it rejects nulls.
		if (o == null)
			_attributes.remove(name);
		else
			_attributes.put(name, o);
	}
	public void removeAttribute(String name) {
		_attributes.remove(name);
	}

	void removeAllAttributes() {
		_attributes.clear();
	}
}
