/* Stand-in for the host framework's Clients: sends responses to the client of the current execution. */
package org.zkoss.zk.ui.util;

import org.zkoss.zk.au.AuResponse;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.sys.WebAppCtrl;

public class Clients {
	/** Sends the response; with a key, it replaces the earlier response of that key. */
	public static void response(String key, AuResponse response) {
		final Execution exec = Executions.getCurrent();
		if (exec == null)
			throw new IllegalStateException("No execution");
		((WebAppCtrl) exec.getDesktop().getWebApp()).getUiEngine().addResponse(key, response);
	}
}
