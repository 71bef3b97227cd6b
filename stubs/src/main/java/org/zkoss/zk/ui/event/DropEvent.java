// Stand-in for the host framework's drop event (a component dragged onto another); the client request's data is the event's data.
package org.zkoss.zk.ui.event;

import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.ui.Component;

public class DropEvent extends Event {
	public DropEvent(String name, Component target, Object data) {
		super(name, target, data);
	}

	/**
	 * Keeps the raw request data, while the host framework's DropEvent reads the dragged component
	 * and position from it.
	 */
	public static DropEvent getDropEvent(AuRequest request) {
		return new DropEvent(request.getCommand(), request.getComponent(), request.getData());
	}
}
