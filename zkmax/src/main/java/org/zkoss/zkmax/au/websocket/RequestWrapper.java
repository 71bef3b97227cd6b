/*
 * Wraps the shared handshake request for a single WebSocket message. Headers sent in the message
 * are looked up before the handshake headers. Attributes set during processing are kept in a
 * private map over those of the wrapped request. The constructor casts to WSHandshakeRequest, so
 * only the object made by WebSocketFilter fits here.
 */
package org.zkoss.zkmax.au.websocket;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

public class RequestWrapper extends HttpServletRequestWrapper {
	private Map<String, Object> _attributes = new HashMap<String, Object>(4);
	private Map<String, String> _headers;
	private WSHandshakeRequest _request;

	public RequestWrapper(HttpServletRequest request, Map<String, String> headers) {
		super(request);
		_request = (WSHandshakeRequest) request;
		_headers = headers == null ? new HashMap<String, String>(0) : headers;
	}

	//Override only needed request getXxx//
	public String getHeader(String name) {
		// Message headers are looked up by lower-cased name, so their keys must be lower case.
		String value = _headers.get(name.toLowerCase());
		return value == null ? super.getHeader(name) : value;
	}

	public Enumeration<String> getHeaders(String name) {
		Set<String> set = new HashSet<String>();
		String header = _headers.get(name.toLowerCase());
		// A blank message header is skipped. The set removes duplicates and does not keep order.
		if (header != null && !"".equals(header.trim())) {
			set.add(header);
		}
		set.addAll(Collections.list(super.getHeaders(name)));
		return Collections.enumeration(set);
	}

	public Enumeration<String> getHeaderNames() {
		Set<String> set = new HashSet<String>();
		set.addAll(_headers.keySet());
		set.addAll(Collections.list(super.getHeaderNames()));
		return Collections.enumeration(set);
	}
	
	// Attributes are kept in memory and merged with those of the original request
	public Object getAttribute(String name) {
		// Writes and removals touch only the private map, so an attribute set on the handshake
		// request stays visible even after removeAttribute.
		Object attr = _attributes.get(name);
		return attr == null ? super.getAttribute(name) : attr;
	}

	public Enumeration<String> getAttributeNames() {
		Set<String> set = new HashSet<String>();
		set.addAll(_attributes.keySet());
		set.addAll(Collections.list(super.getAttributeNames()));
		return Collections.enumeration(set);
	}
	
	public void setAttribute(String name, Object o) {
		_attributes.put(name,o);
	}

	public void removeAttribute(String name) {
		_attributes.remove(name);
	}
	
	/**
	 * Clears both layers, so the next message sees no leftovers from this one.
	 */
	protected void removeAllAttributes() {
		_attributes.clear();
		_request.removeAllAttributes();
	}

}
