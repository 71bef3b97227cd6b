// Stand-in for the host framework's bind context: what a binding evaluation runs for (the binding and the
// triggering event).
package org.zkoss.bind;

import org.zkoss.bind.sys.Binding;
import org.zkoss.zk.ui.event.Event;

/**
 * ZK's interface also declares getBinder, getComponent, getCommandName and more.
 */
public interface BindContext {
	Binding getBinding();

	Event getTriggerEvent();
}
