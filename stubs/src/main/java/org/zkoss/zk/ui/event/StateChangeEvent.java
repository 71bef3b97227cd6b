/* Stand-in for the host framework's StateChangeEvent: a client's report of a media component's
 * new state, a number under "state" in the request data. */
package org.zkoss.zk.ui.event;

import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.ui.Component;

public class StateChangeEvent extends Event {
	private final int _state;

	public static StateChangeEvent getStateChangeEvent(AuRequest request) {
		final Object state = request.getData().get("state");
		return new StateChangeEvent(request.getCommand(), request.getComponent(),
				state instanceof Number ? ((Number) state).intValue() : 0);
	}

	public StateChangeEvent(String name, Component target, int state) {
		super(name, target, state);
		_state = state;
	}

	public int getState() {
		return _state;
	}
}
