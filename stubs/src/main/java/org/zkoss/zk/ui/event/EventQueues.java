/* Stand-in for the host framework's EventQueues: looks up and removes named event queues of the current desktop
 * or of the web application. An application queue keeps one desktop queue per subscribing desktop; an event
 * published in one desktop reaches the other desktops through their server push. */
package org.zkoss.zk.ui.event;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.impl.DesktopEventQueue;

public class EventQueues {
	public static final String DESKTOP = "desktop";
	public static final String APPLICATION = "application";
	private static final String ATTR = "org.zkoss.zk.ui.event.EventQueues";

	public static <T extends Event> EventQueue<T> lookup(String name, String scope, boolean autoCreate) {
		final Map<String, EventQueue<?>> ques = queues(scope);
		synchronized (ques) {
			@SuppressWarnings("unchecked")
			EventQueue<T> eq = (EventQueue<T>) ques.get(name);
			if (eq == null && autoCreate)
				ques.put(name, eq = DESKTOP.equals(scope) ? new DesktopEventQueue<T>() : new AppEventQueue<T>());
			return eq;
		}
	}
	/** Removes and closes the queue; false if not found. */
	public static boolean remove(String name, String scope) {
		final Map<String, EventQueue<?>> ques = queues(scope);
		final EventQueue<?> eq;
		synchronized (ques) {
			eq = ques.remove(name);
		}
		if (eq == null)
			return false;
		eq.close();
		return true;
	}
	@SuppressWarnings("unchecked")
	private static Map<String, EventQueue<?>> queues(String scope) {
		final Desktop desktop = current().getDesktop();
		final Object owner;
		// Only the desktop and application scopes are accepted here, and any other scope name
		// gives IllegalArgumentException, unlike ZK, which also has a session scope.
		if (DESKTOP.equals(scope))
			owner = desktop;
		else if (APPLICATION.equals(scope))
			owner = desktop.getWebApp();
		else
			throw new IllegalArgumentException("Unknown scope: " + scope);
		synchronized (owner) {
			Map<String, EventQueue<?>> ques = (Map<String, EventQueue<?>>) attr(owner, null);
			if (ques == null)
				attr(owner, ques = new HashMap<>());
			return ques;
		}
	}
	private static Object attr(Object owner, Object val) {
		if (owner instanceof Desktop dt)
			return val == null ? dt.getAttribute(ATTR) : dt.setAttribute(ATTR, val);
		final org.zkoss.zk.ui.WebApp wapp = (org.zkoss.zk.ui.WebApp) owner;
		return val == null ? wapp.getAttribute(ATTR) : wapp.setAttribute(ATTR, val);
	}
	private static Execution current() {
		final Execution exec = Executions.getCurrent();
		if (exec == null)
			throw new IllegalStateException("Execution required");
		return exec;
	}

	/** Application scope: the publishing desktop's subscribers get the event at once, the other desktops' ones
	 * when their server push runs the scheduled task (the desktop must have server push enabled). */
	private static class AppEventQueue<T extends Event> implements EventQueue<T>, Serializable {
		private final Map<Desktop, DesktopEventQueue<T>> _ques = new LinkedHashMap<>();
		private boolean _closed;

		public void publish(T event) {
			if (event == null)
				throw new IllegalArgumentException();
			final Desktop curr = current().getDesktop();
			final Map<Desktop, DesktopEventQueue<T>> ques;
			synchronized (_ques) {
				ques = new LinkedHashMap<>(_ques);
			}
			for (final Map.Entry<Desktop, DesktopEventQueue<T>> me : ques.entrySet()) {
				final DesktopEventQueue<T> que = me.getValue();
				if (me.getKey() == curr)
					que.publish(event);
				else if (me.getKey().isAlive())
					Executions.schedule(me.getKey(), evt -> { if (!que.isClose()) que.publish(evt); }, event);
			}
		}
		private DesktopEventQueue<T> queue(boolean autoCreate) {
			final Desktop desktop = current().getDesktop();
			synchronized (_ques) {
				DesktopEventQueue<T> que = _ques.get(desktop);
				if (que == null && autoCreate)
					_ques.put(desktop, que = new DesktopEventQueue<>());
				return que;
			}
		}
		public void subscribe(EventListener<T> listener) {
			queue(true).subscribe(listener);
		}
		public void subscribe(EventListener<T> listener, EventListener<T> callback) {
			queue(true).subscribe(listener, callback);
		}
		public void subscribe(EventListener<T> listener, boolean async) {
			queue(true).subscribe(listener, async);
		}
		public boolean unsubscribe(EventListener<T> listener) {
			final DesktopEventQueue<T> que = queue(false);
			return que != null && que.unsubscribe(listener);
		}
		public boolean isSubscribed(EventListener<T> listener) {
			final DesktopEventQueue<T> que = queue(false);
			return que != null && que.isSubscribed(listener);
		}
		public void close() {
			_closed = true;
			synchronized (_ques) {
				for (DesktopEventQueue<T> que : _ques.values())
					que.close();
				_ques.clear();
			}
		}
		public boolean isClose() {
			return _closed;
		}
	}
}
