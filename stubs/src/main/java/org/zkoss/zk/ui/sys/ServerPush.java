/* Stand-in for the host framework's ServerPush: the channel a desktop uses to let a worker thread update it (activate/deactivate) and to run scheduled tasks. */
package org.zkoss.zk.ui.sys;

import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.DesktopUnavailableException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;

public interface ServerPush {
	boolean isActive();
	void start(Desktop desktop);
	void stop();
	void resume();
	<T extends Event> void schedule(EventListener<T> listener, T event, Scheduler<T> scheduler);
	/** Waits until the desktop can be updated by the calling thread; false if timed out. */
	boolean activate(long timeout) throws InterruptedException, DesktopUnavailableException;
	/** Ends the activation; returns whether the server push is stopped. */
	boolean deactivate(boolean stop);
	/** Called when a client request of the desktop is being processed. */
	void onPiggyback();
}
