/* Stand-in for the host framework's org.zkoss.zk.ui.sys.ExecutionsCtrl: sets the execution of the current thread. */
package org.zkoss.zk.ui.sys;

import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;

public class ExecutionsCtrl extends Executions {
	public static void setCurrent(Execution exec) {
		if (exec != null)
			_exec.set(exec);
		else
			_exec.remove();
	}
}
