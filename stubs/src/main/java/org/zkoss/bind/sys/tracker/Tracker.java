// Stand-in for the host framework's binding tracker: records which bindings depend on which property paths.
package org.zkoss.bind.sys.tracker;

import java.util.Set;

import org.zkoss.bind.sys.Binding;
import org.zkoss.zk.ui.Component;

public interface Tracker {
	/** Records that the binding depends on the path series, e.g. [vm, .a, .b] for vm.a.b. */
	void addTracking(Component comp, String[] series, Binding binding);

	/** Returns the bindings that depend on the given property of the given bean. */
	Set<Binding> getLoadBindings(Object bean, String property);
}
