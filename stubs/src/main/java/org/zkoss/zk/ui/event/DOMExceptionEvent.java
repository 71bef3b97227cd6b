/* Stand-in for the host framework's DOMExceptionEvent: a browser DOMException reported by the
 * client, with its "name" and "message" from the request data. */
package org.zkoss.zk.ui.event;

import java.util.Map;

import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.ui.Component;

public class DOMExceptionEvent extends Event {
	private final String _errorName, _errorMessage;

	public static DOMExceptionEvent getDOMExceptionEvent(AuRequest request) {
		final Map<String, Object> data = request.getData();
		return new DOMExceptionEvent(request.getCommand(), request.getComponent(),
				(String) data.get("name"), (String) data.get("message"));
	}

	public DOMExceptionEvent(String name, Component target, String errorName, String errorMessage) {
		super(name, target);
		_errorName = errorName;
		_errorMessage = errorMessage;
	}

	public String getErrorName() {
		return _errorName;
	}

	public String getErrorMessage() {
		return _errorMessage;
	}
}
