/* Stand-in for the host framework's org.zkoss.zk.ui.event.Event: a named event sent to a target component, with data. */
package org.zkoss.zk.ui.event;

import java.io.Serializable;

import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Page;

public class Event implements Serializable {
	private final String _name;
	private final Component _target;
	private final Object _data;

	public Event(String name) {
		this(name, null, null);
	}

	public Event(String name, Component target) {
		this(name, target, null);
	}

	public Event(String name, Component target, Object data) {
		_name = name;
		_target = target;
		_data = data;
	}

	/** The event of a client request: its command, component and data. */
	public static Event getEvent(AuRequest request) {
		return new Event(request.getCommand(), request.getComponent(), request.getData());
	}

	public String getName() {
		return _name;
	}

	public Component getTarget() {
		return _target;
	}

	public Object getData() {
		return _data;
	}

	public Page getPage() {
		return _target != null ? _target.getPage() : null;
	}

	public String toString() {
		return "[" + getClass().getSimpleName() + " " + _name + " " + _target + "]";
	}
}
