/* Stand-in for the host framework's org.zkoss.zk.ui.Sessions: the session of the current execution. */
package org.zkoss.zk.ui;

public class Sessions {
	public static Session getCurrent() {
		final Execution exec = Executions.getCurrent();
		return exec != null ? exec.getSession() : null;
	}
}
