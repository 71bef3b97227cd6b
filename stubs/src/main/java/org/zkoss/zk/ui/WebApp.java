/* Stand-in for the host framework's org.zkoss.zk.ui.WebApp: the web application, with its configuration and servlet context. */
package org.zkoss.zk.ui;

import java.io.InputStream;

import jakarta.servlet.ServletContext;

import org.zkoss.zk.ui.util.Configuration;

public interface WebApp {
	Configuration getConfiguration();
	/** The servlet context, or null outside a servlet container. */
	ServletContext getServletContext();
	InputStream getResourceAsStream(String path);
	Object getAttribute(String name);
	Object setAttribute(String name, Object value);
}
