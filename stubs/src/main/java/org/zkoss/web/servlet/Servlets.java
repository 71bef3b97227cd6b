/* Stand-in for the host framework's Servlets: tells the browser of a request from its
 * User-Agent header, and whether the servlet container supports Servlet 3. */
package org.zkoss.web.servlet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.http.HttpServletRequest;

public class Servlets {
	private static final Pattern MOBILE = Pattern.compile("(?:Android|iPhone OS|CPU OS) (\\d+)(?:[._](\\d+))?");

	/** Returns the version of the named browser or platform that the request comes from, or null
	 * if it is not that one. "mobile" answers the version of Android or iOS; another name is
	 * looked up as "name/version" (for example "Firefox/121.0"). */
	public static Double getBrowser(ServletRequest request, String name) {
		final String ua = request instanceof HttpServletRequest ? ((HttpServletRequest) request).getHeader("User-Agent") : null;
		if (ua == null)
			return null;
		final Matcher m = "mobile".equals(name) ? MOBILE.matcher(ua)
			: Pattern.compile("(?i)\\b" + Pattern.quote(name) + "/(\\d+)(?:\\.(\\d+))?").matcher(ua);
		return m.find() ? Double.valueOf(m.group(1) + '.' + (m.group(2) != null ? m.group(2) : "0")) : null;
	}

	/** Whether the container supports Servlet 3 (async requests): true if the async API is on the class path. */
	public static boolean isServlet3() {
		try {
			Class.forName("jakarta.servlet.AsyncContext");
			return true;
		} catch (Throwable ex) {
			return false;
		}
	}
}
