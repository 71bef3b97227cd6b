/* Stand-in for the host framework's org.zkoss.zk.ui.event.InputEvent: text typed at the client. */
package org.zkoss.zk.ui.event;

import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.ui.Component;

public class InputEvent extends Event {
	private final String _value;
	private final Object _prevValue;

	public InputEvent(String name, Component target, String value, Object prevValue) {
		super(name, target, value);
		_value = value;
		_prevValue = prevValue;
	}

	/** The event of a request whose data holds "value". */
	public static InputEvent getInputEvent(AuRequest request, Object oldValue) {
		final Object v = request.getData().get("value");
		return new InputEvent(request.getCommand(), request.getComponent(), v != null ? v.toString() : null, oldValue);
	}

	public String getValue() {
		return _value;
	}

	public Object getPreviousValue() {
		return _prevValue;
	}
}
