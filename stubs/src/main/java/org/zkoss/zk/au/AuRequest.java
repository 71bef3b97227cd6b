/* Stand-in for the host framework's org.zkoss.zk.au.AuRequest: a client request (command and data) to a desktop or
 * to one of its components. */
package org.zkoss.zk.au;

import java.util.HashMap;
import java.util.Map;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;

public class AuRequest {
	private final Desktop _desktop;
	private final String _uuid, _cmd;
	private final Map<String, Object> _data;
	private Component _comp;

	/** A request to the desktop itself. */
	public AuRequest(Desktop desktop, String cmd, Map<String, Object> data) {
		this(desktop, (String) null, cmd, data);
	}

	/** A request to the component of that uuid. */
	public AuRequest(Desktop desktop, String uuid, String cmd, Map<String, Object> data) {
		_desktop = desktop;
		_uuid = uuid;
		_cmd = cmd;
		_data = data != null ? data : new HashMap<>();
	}

	public AuRequest(Desktop desktop, Component comp, String cmd, Map<String, Object> data) {
		this(desktop, comp.getUuid(), cmd, data);
		_comp = comp;
	}

	public Desktop getDesktop() {
		return _desktop;
	}

	public String getCommand() {
		return _cmd;
	}

	public String getUuid() {
		return _uuid;
	}

	/** The target component, or null for a desktop request or an unknown uuid. */
	public Component getComponent() {
		if (_comp == null && _uuid != null && _desktop != null)
			_comp = _desktop.getComponentByUuidIfAny(_uuid);
		return _comp;
	}

	/** The data (never null). */
	public Map<String, Object> getData() {
		return _data;
	}

	public String toString() {
		return "[AuRequest " + _cmd + " " + _uuid + " " + _data + "]";
	}
}
