package org.zkoss.zkmax.au.websocket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

/**
 * A {@link HttpServletResponse} used to implement {@link WebSocketEndPoint},
 * which keeps the cookies, headers and status that the application
 * intended to send in memory, so they can be retrieved later.
 * These information can be sent back to the client, such as piggy-backed
 * by a WebSocket.
 *
 */
public class ResponseWrapper extends HttpServletResponseWrapper {
	/**
	 * Holds headers set through this wrapper; a value is either a String or, under "cookie", the
	 * list of cookie strings.
	 */
	private Map<String, Object> _extraHeaders = new HashMap<String, Object>(4);
	/**
	 * Created lazily on the first cookie and registered under the "cookie" header key at the same
	 * time.
	 */
	private List<String> _cookies;
	/**
	 * Non-header response data such as the status code, kept apart from the headers.
	 */
	private Map<String, Object> _general = new HashMap<String, Object>(4);

	public ResponseWrapper(HttpServletResponse response) {
		super(response);
	}

	/**
	 * URLs are returned unchanged; no session id is added to them.
	 */
	public String encodeURL(String url) {
		return url;
	}
	public String encodeRedirectURL(String url) {
		return url;
	}

	/**
	 * Each cookie becomes one string like "a=1;path=/;max-age=60;secure", and the list is stored
	 * under the "cookie" header.
	 */
	public void addCookie(Cookie cookie) {
		if (_cookies == null) {
			_cookies = new ArrayList<String>();
			_extraHeaders.put("cookie", _cookies);
		}
		// A cookie with a null name is dropped, but the cookie list is still created.
		if (cookie.getName() != null) {
			String c = cookie.getName() + "=" + cookie.getValue();
			if (cookie.getPath() != null) {
				c += ";path=" + cookie.getPath();
			}
			if (cookie.getDomain() != null) {
				c += ";domain=" + cookie.getDomain();
			}
			// A max-age of -1 means a session cookie, so the attribute is left out.
			if (cookie.getMaxAge() != -1) {
				c += ";max-age=" + cookie.getMaxAge();
			}
			if (cookie.getSecure() == true) {
				c += ";secure";
			}
			_cookies.add(c);
		}
	}

	/**
	 * A later call with the same name replaces the earlier value.
	 */
	public void setHeader(String name, String value) {
		_extraHeaders.put(name, value);
	}

	/**
	 * Returns the extra headers, including the cookies.
	 */
	protected Map<String, Object> getExtraHeaders() {
		return _extraHeaders;
	}

	/**
	 * A missing header gives the text "null", not null; for "cookie" it gives the list's string
	 * form.
	 */
	public String getHeader(String name) {
		return String.valueOf(_extraHeaders.get(name));
	}

	@SuppressWarnings("unchecked")
	@Override
	public Collection<String> getHeaders(String name) {
		// Reads from the wrapped response, so headers stored by setHeader are not seen here.
		return super.getHeaders(name);
	}

	@Override
	public Collection<String> getHeaderNames() {
		// Returns the live key set of the stored headers, not a copy.
		return _extraHeaders.keySet();
	}

	/**
	 * The status is only recorded here; the wrapped response is not changed.
	 */
	public void setStatus(int sc) {
		_general.put("status", sc);
	}
	public Map<String, Object> getGeneral() {
		return _general;
	}
}
