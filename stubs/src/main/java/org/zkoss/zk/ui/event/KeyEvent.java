// Stand-in for the host framework's key event (a key pressed); the client request's data is the event's data.
package org.zkoss.zk.ui.event;

import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.ui.Component;

public class KeyEvent extends Event {
	public KeyEvent(String name, Component target, Object data) {
		super(name, target, data);
	}

	public static KeyEvent getKeyEvent(AuRequest request) {
		return new KeyEvent(request.getCommand(), request.getComponent(), request.getData());
	}
}
