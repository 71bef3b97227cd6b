// Stand-in for the host framework's event listener map: a component's listeners by event name; service() calls those
// of one name with an event.
package org.zkoss.zk.ui.sys;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;

public class EventListenerMap {
	private final Map<String, List<EventListener<? extends Event>>> _listeners;

	/** Wraps the component's own (live) map. */
	public EventListenerMap(Map<String, List<EventListener<? extends Event>>> listeners) {
		_listeners = listeners;
	}

	/** Calls the listeners of the name with the event. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void service(Event event, Component scope, Component target, String evtnm) throws Exception {
		for (EventListener listener : new ArrayList<>(_listeners.getOrDefault(evtnm, List.of())))
			listener.onEvent(event);
	}
}
