/* Stand-in for the host framework's org.zkoss.zk.ui.DesktopUnavailableException: the desktop is gone or stopped. */
package org.zkoss.zk.ui;

public class DesktopUnavailableException extends UiException {
	public DesktopUnavailableException(String msg) {
		super(msg);
	}
}
