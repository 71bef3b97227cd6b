/* Stand-in for the host framework's org.zkoss.zk.ui.sys.ExecutionCtrl: the host's side of an execution: the current
 * page, the posted-event queue, and what the execution recorded for the client (smart updates, responses, invalidated). */
package org.zkoss.zk.ui.sys;

import java.util.Collection;
import java.util.List;

import org.zkoss.zk.au.AuResponse;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.event.Event;

public interface ExecutionCtrl {
	/** A property update of a rendered component. */
	record SmartUpdate(Component component, String name, Object value) {
	}

	Page getCurrentPage();
	void setCurrentPage(Page page);
	void postEvent(Event event);
	/** Takes the next posted event, or null. */
	Event getNextEvent();
	List<SmartUpdate> getSmartUpdates();
	List<AuResponse> getResponses();
	Collection<Component> getInvalidated();
}
