/* Stand-in for the host framework's org.zkoss.zk.ui.event.Events: event names and posting events to the queue of
 * the current execution (processed after the request: listeners, then the target's onXxx method). */
package org.zkoss.zk.ui.event;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.sys.ExecutionCtrl;

public class Events {
	public static final String ON_CHANGE = "onChange";
	public static final String ON_SELECT = "onSelect";
	public static final String ON_OPEN = "onOpen";
	public static final String ON_UPLOAD = "onUpload";
	public static final String ON_CLOSE = "onClose";
	public static final String ON_MAXIMIZE = "onMaximize";
	public static final String ON_MINIMIZE = "onMinimize";

	/** Whether name is an event name: "on" followed by an upper-case letter. */
	public static boolean isValid(String name) {
		return name != null && name.length() > 2 && name.startsWith("on") && Character.isUpperCase(name.charAt(2));
	}

	/** Queues the event on the current execution. */
	public static void postEvent(Event event) {
		final Execution exec = Executions.getCurrent();
		if (exec == null)
			throw new IllegalStateException("No execution to post " + event);
		((ExecutionCtrl) exec).postEvent(event);
	}

	public static void postEvent(String name, Component target, Object data) {
		postEvent(new Event(name, target, data));
	}
}
