/* Stand-in for the host framework's Scheduler: what a server push uses to queue a task to run in the desktop's next execution. */
package org.zkoss.zk.ui.sys;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;

public interface Scheduler<T extends Event> {
	void schedule(EventListener<T> listener, T event);
}
