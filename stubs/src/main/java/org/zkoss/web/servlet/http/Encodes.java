/* Stand-in for the host framework's org.zkoss.web.servlet.http.Encodes: URL encoding for a servlet response. */
package org.zkoss.web.servlet.http;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class Encodes {
	/** Prefixes the context path to a URI starting with "/" (not "//"), then lets the response encode it. */
	public static String encodeURL(ServletContext ctx, ServletRequest request, ServletResponse response, String uri) {
		if (uri.startsWith("/") && !uri.startsWith("//") && request instanceof HttpServletRequest)
			uri = ((HttpServletRequest) request).getContextPath() + uri;
		return response instanceof HttpServletResponse ? ((HttpServletResponse) response).encodeURL(uri) : uri;
	}
}
