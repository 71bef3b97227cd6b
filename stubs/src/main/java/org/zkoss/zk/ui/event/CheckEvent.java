// Stand-in for the host framework's check event (a box checked or cleared); the client request's data is the event's data.
package org.zkoss.zk.ui.event;

import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.ui.Component;

public class CheckEvent extends Event {
	public CheckEvent(String name, Component target, Object data) {
		super(name, target, data);
	}

	/**
	 * Keeps the raw request data, while the host framework's CheckEvent reads a checked flag
	 * (isChecked) from it.
	 */
	public static CheckEvent getCheckEvent(AuRequest request) {
		return new CheckEvent(request.getCommand(), request.getComponent(), request.getData());
	}
}
