// Stand-in for the host framework's mouse event (a click and the like); the client request's data is the event's data.
package org.zkoss.zk.ui.event;

import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.ui.Component;

public class MouseEvent extends Event {
	public MouseEvent(String name, Component target, Object data) {
		super(name, target, data);
	}

	public static MouseEvent getMouseEvent(AuRequest request) {
		return new MouseEvent(request.getCommand(), request.getComponent(), request.getData());
	}
}
