// Stand-in for the host framework's selection event (text selected in an input); the client request's data is the event's data.
package org.zkoss.zk.ui.event;

import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.ui.Component;

public class SelectionEvent extends Event {
	public SelectionEvent(String name, Component target, Object data) {
		super(name, target, data);
	}

	public static SelectionEvent getSelectionEvent(AuRequest request) {
		return new SelectionEvent(request.getCommand(), request.getComponent(), request.getData());
	}
}
