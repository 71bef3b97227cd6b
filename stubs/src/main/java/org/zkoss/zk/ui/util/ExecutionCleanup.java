/* Stand-in for the host framework's ExecutionCleanup: a listener called when an execution ends. */
package org.zkoss.zk.ui.util;

import java.util.List;

import org.zkoss.zk.ui.Execution;

public interface ExecutionCleanup {
	/** @param errs the errors the execution raised (may be empty) */
	void cleanup(Execution exec, Execution parent, List<Throwable> errs) throws Exception;
}
