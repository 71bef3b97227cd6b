/* Stand-in for the host framework's org.zkoss.zk.ui.Execution: one request being served on a desktop. */
package org.zkoss.zk.ui;

import org.zkoss.zk.au.AuResponse;

public interface Execution {
	Desktop getDesktop();
	Session getSession();
	Object getAttribute(String name);
	Object setAttribute(String name, Object value);
	Object removeAttribute(String name);
	/** Queues a response to the client of this execution. */
	void addAuResponse(AuResponse response);
	String encodeURL(String uri);
	/** Makes a path relative to the desktop's request path absolute. */
	String locate(String path);
	/** The version of the named browser ("ie", "mobile") that sent the request, or null. */
	Double getBrowser(String name);
	void setResponseHeader(String name, String value);
	Object getNativeRequest();
	Object getNativeResponse();
	/** Evaluates an expression: each ${name} is the attribute of that name (execution, then desktop), or "". */
	Object evaluate(Page page, String expr, Class<?> expectedType);
}
