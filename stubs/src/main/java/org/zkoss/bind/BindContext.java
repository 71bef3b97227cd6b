// Stand-in for the host framework's bind context: what a binding evaluation runs for (binder, binding, component,
// triggering event).
package org.zkoss.bind;

import org.zkoss.bind.sys.Binding;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;

public interface BindContext {
	Binder getBinder();

	Binding getBinding();

	Component getComponent();

	Event getTriggerEvent();
}
