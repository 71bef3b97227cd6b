/* Stand-in for the host framework's PropertyAccess: sets and reads one component property by name. */
package org.zkoss.zk.ui.sys;

import org.zkoss.zk.ui.Component;

public interface PropertyAccess<T> {
	void setValue(Component cmp, T value);

	T getValue(Component cmp);
}
