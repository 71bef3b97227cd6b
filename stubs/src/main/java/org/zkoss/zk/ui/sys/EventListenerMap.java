// Stand-in for the host framework's event listener map: a component's listeners by event name, in the order added;
// service() calls those of one name with an event.
package org.zkoss.zk.ui.sys;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;

public class EventListenerMap {
	private final Map<String, List<EventListener<? extends Event>>> _listeners = new LinkedHashMap<>();

	public boolean addEventListener(String evtnm, EventListener<? extends Event> listener) {
		List<EventListener<? extends Event>> list = _listeners.computeIfAbsent(evtnm, k -> new ArrayList<>());
		return !list.contains(listener) && list.add(listener);
	}

	public boolean removeEventListener(String evtnm, EventListener<? extends Event> listener) {
		List<EventListener<? extends Event>> list = _listeners.get(evtnm);
		return list != null && list.remove(listener);
	}

	/** A copy, so listeners may be removed while it is walked. */
	public List<EventListener<? extends Event>> getListeners(String evtnm) {
		return new ArrayList<>(_listeners.getOrDefault(evtnm, List.of()));
	}

	public boolean isEmpty(String evtnm) {
		return _listeners.getOrDefault(evtnm, List.of()).isEmpty();
	}

	/** Calls the listeners of the name with the event, until one stops its propagation. */
	public void service(Event event, Component scope, Component target, String evtnm) throws Exception {
		for (EventListener listener : getListeners(evtnm)) {
			listener.onEvent(event);
			if (!event.isPropagatable())
				break;
		}
	}
}
