/* Stand-in for the host framework's org.zkoss.zk.ui.event.EventListener: called with an event. */
package org.zkoss.zk.ui.event;

public interface EventListener<T extends Event> {
	void onEvent(T event) throws Exception;
}
