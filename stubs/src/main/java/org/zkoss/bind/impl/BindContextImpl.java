// Stand-in for the host framework's bind context implementation: keeps the binding and the triggering event (the
// binder, save flag, command and component are given for the evaluation but not read by the stand-in).
package org.zkoss.bind.impl;

import org.zkoss.bind.BindContext;
import org.zkoss.bind.Binder;
import org.zkoss.bind.sys.Binding;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;

public class BindContextImpl implements BindContext {
	private final Binding _binding;
	private final Event _event;

	/**
	 * ZK keeps all six arguments; only two are stored.
	 */
	public BindContextImpl(Binder binder, Binding binding, boolean save, String command, Component comp, Event event) {
		_binding = binding;
		_event = event;
	}

	public Binding getBinding() {
		return _binding;
	}

	public Event getTriggerEvent() {
		return _event;
	}
}
