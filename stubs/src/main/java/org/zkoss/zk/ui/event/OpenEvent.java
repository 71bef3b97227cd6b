/* Stand-in for the host framework's org.zkoss.zk.ui.event.OpenEvent: a component opened or closed at the client. */
package org.zkoss.zk.ui.event;

import java.util.Map;

import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.au.AuRequests;
import org.zkoss.zk.ui.Component;

public class OpenEvent extends Event {
	private final boolean _open;
	private final Component _ref;

	public OpenEvent(String name, Component target, boolean open) {
		this(name, target, open, null, null);
	}

	public OpenEvent(String name, Component target, boolean open, Component ref, Object value) {
		super(name, target, value);
		_open = open;
		_ref = ref;
	}

	/** The event of a request whose data holds "open" (and maybe "reference", a uuid, and "value"). */
	public static OpenEvent getOpenEvent(AuRequest request) {
		final Map<String, Object> data = request.getData();
		final Object ref = data.get("reference");
		return new OpenEvent(request.getCommand(), request.getComponent(), AuRequests.getBoolean(data, "open"),
			ref instanceof String && request.getDesktop() != null
				? request.getDesktop().getComponentByUuidIfAny((String) ref) : null, data.get("value"));
	}

	public boolean isOpen() {
		return _open;
	}

	public Component getReference() {
		return _ref;
	}
}
