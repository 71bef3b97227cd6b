/* Stand-in for the host framework's org.zkoss.zk.ui.ActivationTimeoutException: a desktop could not be activated in time
 * (another execution held it). */
package org.zkoss.zk.ui;

public class ActivationTimeoutException extends UiException {
	public ActivationTimeoutException(String msg) {
		super(msg);
	}
}
