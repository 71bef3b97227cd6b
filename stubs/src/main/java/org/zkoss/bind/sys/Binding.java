// Stand-in for the host framework's binding: ties a component's property or event (the key) to its binder.
package org.zkoss.bind.sys;

import org.zkoss.bind.Binder;
import org.zkoss.zk.ui.Component;

/**
 * A plain class in this stub holding three fixed values, unlike the host framework, where Binding
 * is an interface.
 */
public class Binding {
	private final Binder _binder;
	private final Component _comp;
	private final String _key;

	public Binding(Binder binder, Component comp, String key) {
		_binder = binder;
		_comp = comp;
		_key = key;
	}

	public Binder getBinder() {
		return _binder;
	}

	public Component getComponent() {
		return _comp;
	}

	public String getKey() {
		return _key;
	}
}
