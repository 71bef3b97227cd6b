/* Stand-in for the host framework's ExecutionInit: a listener called when an execution starts. */
package org.zkoss.zk.ui.util;

import org.zkoss.zk.ui.Execution;

public interface ExecutionInit {
	void init(Execution exec, Execution parent) throws Exception;
}
