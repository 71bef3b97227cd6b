/* Stand-in for the host framework's org.zkoss.zk.ui.Executions: the execution active on the current thread. */
package org.zkoss.zk.ui;

public class Executions {
	protected static final ThreadLocal<Execution> _exec = new ThreadLocal<>();

	public static Execution getCurrent() {
		return _exec.get();
	}
}
