/* Stand-in for the host framework's DesktopUnavailableException: the desktop is gone (or its server push stopped). */
package org.zkoss.zk.ui;

public class DesktopUnavailableException extends UiException {
	public DesktopUnavailableException(String msg) {
		super(msg);
	}
}
