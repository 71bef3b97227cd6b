/* Stand-in for the host framework's org.zkoss.zk.ui.Executions: the execution active on the current thread;
 * activating a desktop from a worker thread and scheduling tasks through the desktop's server push. */
package org.zkoss.zk.ui;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.sys.DesktopCtrl;
import org.zkoss.zk.ui.sys.ServerPush;

public class Executions {
	protected static final ThreadLocal<Execution> _exec = new ThreadLocal<>();

	public static Execution getCurrent() {
		return _exec.get();
	}

	/** Waits until the desktop's server push lets this thread update the desktop; as activate(desktop, 0). */
	public static void activate(Desktop desktop) throws InterruptedException {
		activate(desktop, 0);
	}

	/** Waits (timeout in ms, 0: no limit) until the server push lets this thread update the desktop; false if timed
	 * out. */
	public static boolean activate(Desktop desktop, long timeout) throws InterruptedException {
		return serverPush(desktop).activate(timeout);
	}

	/** Ends the activation: the changes go to the client. */
	public static void deactivate(Desktop desktop) {
		serverPush(desktop).deactivate(false);
	}

	/** Schedules listener to get event in the desktop's next request, through its server push. */
	public static <T extends Event> void schedule(Desktop desktop, EventListener<T> listener, T event) {
		((DesktopCtrl) desktop).scheduleServerPush(listener, event);
	}

	private static ServerPush serverPush(Desktop desktop) {
		final ServerPush sp = ((DesktopCtrl) desktop).getServerPush();
		if (sp == null)
			throw new IllegalStateException("Server push not enabled: " + desktop);
		return sp;
	}
}
