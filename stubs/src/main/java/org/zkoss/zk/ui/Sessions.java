/* Stand-in for the host framework's org.zkoss.zk.ui.Sessions: the session set for the current thread (SessionsCtrl),
 * else that of the current execution. */
package org.zkoss.zk.ui;

public class Sessions {
	protected static final ThreadLocal<Session> _sess = new ThreadLocal<>();

	public static Session getCurrent() {
		if (_sess.get() != null)
			return _sess.get();
		final Execution exec = Executions.getCurrent();
		return exec != null ? exec.getSession() : null;
	}
}
