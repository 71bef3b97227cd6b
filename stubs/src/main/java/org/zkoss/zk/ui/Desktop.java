/* Stand-in for the host framework's org.zkoss.zk.ui.Desktop: one browser window's set of pages and components. */
package org.zkoss.zk.ui;

import java.util.Collection;

import org.zkoss.zk.ui.util.Storage;

public interface Desktop {
	String getId();
	WebApp getWebApp();
	Session getSession();
	/** The execution active on this desktop, or null. */
	Execution getExecution();
	Collection<Page> getPages();
	Page getFirstPage();
	/** The attached component of that uuid, or null when there is none. */
	Component getComponentByUuid(String uuid);
	/**
	 * Unlike this stub, the host framework's getComponentByUuid throws when no component has that
	 * uuid; only this IfAny form gives null.
	 */
	Component getComponentByUuidIfAny(String uuid);
	Object getAttribute(String name);
	Object setAttribute(String name, Object value);
	Object removeAttribute(String name);
	/** Adds a desktop listener (for example an org.zkoss.zk.au.AuService that handles client requests). */
	boolean addListener(Object listener);
	boolean removeListener(Object listener);
	String getDeviceType();
	String getRequestPath();
	String getQueryString();
	boolean isAlive();
	/** Named items kept with the desktop. */
	Storage getStorage();
	/** Starts (an instance of the configuration's server push class) or stops the server push; whether it changed. */
	boolean enableServerPush(boolean enable);
}
