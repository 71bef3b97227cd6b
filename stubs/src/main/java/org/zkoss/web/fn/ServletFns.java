/* Stand-in for the host framework's ServletFns: URL encoding and the request of the current execution.
 * A "~./" URL names a class-path web resource, served under "/zkau/web/". */
package org.zkoss.web.fn;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;

import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;

public class ServletFns {
	public static String encodeURL(String uri) throws ServletException {
		if (uri != null && uri.startsWith("~./"))
			uri = "/zkau/web/" + uri.substring(3);
		final Execution exec = Executions.getCurrent();
		return exec != null ? exec.encodeURL(uri) : uri;
	}
	/** The request of the current execution, or null. */
	public static ServletRequest getCurrentRequest() {
		final Execution exec = Executions.getCurrent();
		return exec != null ? (ServletRequest) exec.getNativeRequest() : null;
	}
}
