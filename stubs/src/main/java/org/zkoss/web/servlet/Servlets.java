/* Stand-in for the host framework's Servlets utility: facts about the servlet container. */
package org.zkoss.web.servlet;

public class Servlets {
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
