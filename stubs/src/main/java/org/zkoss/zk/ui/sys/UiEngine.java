/* Stand-in for the host framework's org.zkoss.zk.ui.sys.UiEngine: activates executions, records what goes to the
 * client, runs client requests and posted events. */
package org.zkoss.zk.ui.sys;

import java.io.IOException;
import java.util.List;

import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.au.AuResponse;
import org.zkoss.zk.au.AuWriter;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Execution;

public interface UiEngine {
	/** Makes exec the current execution of this thread (and of its desktop). */
	void beginUpdate(Execution exec);
	/** Processes the events still queued, renders invalidated components, then deactivates exec. */
	void endUpdate(Execution exec);
	/** Records a property update on the current execution; without append, replaces the earlier one of that name. */
	void addSmartUpdate(Component comp, String attr, Object value, boolean append);
	void addSmartUpdate(Component comp, String attr, Object value, int priority);
	void addResponse(AuResponse response);
	/** A keyed response replaces the earlier one with the same key. */
	void addResponse(String key, AuResponse response);
	void addInvalidate(Component comp);
	/** Serves the requests on the active execution exec: each goes to the desktop's AuServices, else to its
	 * component's service(); the posted events are processed after each one. */
	void execRequests(Execution exec, List<AuRequest> requests);
	/** Processes the events posted on exec until none is left. */
	void processEvents(Execution exec);
	/** Serves the client requests of exec, waiting while another execution holds the desktop (at most the library
	 * property org.zkoss.zk.ui.activationTimeout ms, default 10000, else ActivationTimeoutException); "dummy" requests
	 * only fetch what waits. Then writes to out what server-push activations left on the desktop and exec's smart
	 * updates ("setAttr": uuid, name, value) and responses. */
	void execUpdate(Execution exec, List<AuRequest> requests, AuWriter out) throws IOException;
}
