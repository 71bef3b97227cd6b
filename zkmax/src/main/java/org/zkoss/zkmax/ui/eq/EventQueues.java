package org.zkoss.zkmax.ui.eq;

import java.io.Serializable;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;

/**
 * Looks up and removes event queues in the desktop or application scope.
 */
public class EventQueues {

	/** The desktop scope. */
	public static final String DESKTOP = "desktop";
	/** The application scope. */
	public static final String APPLICATION = "application";

	/** Looks up an event queue.
	 * It returns an instance of the EventQueue interface.
	 *
	 * @param name the event queue name. Two different scopes can have the
	 * same name of queues, but not the same scope
	 * @param scope one of {@link #DESKTOP}, {@link #APPLICATION}.
	 * @param autoCreate whether to create the event queue if not found.
	 * If it is false and the queue is not found, null is returned.
	 */
	public static EventQueue lookup(String name, String scope, boolean autoCreate) {
		final org.zkoss.zk.ui.event.EventQueue eq =
			org.zkoss.zk.ui.event.EventQueues.lookup(name, scope, autoCreate);
		// A null from the ZK lookup stays null rather than being wrapped, so callers passing
		// autoCreate false can test for a missing queue; each non-null lookup builds a new proxy,
		// so two lookups of one queue give distinct wrappers.
		return eq != null ? new EQProxy(eq) : null;
	}
	/** Looks up an event queue in the desktop scope.
	 * It returns an instance of the EventQueue interface.
	 *
	 * @param name the event queue name. Two different scopes can have the
	 * same name of queues, but not the same scope
	 * @param autoCreate whether to create the event queue if not found.
	 * If it is false and the queue is not found, null is returned.
	 */
	public static EventQueue lookup(String name, boolean autoCreate) {
		// Same as the three-argument lookup with the scope fixed to DESKTOP.
		return lookup(name, DESKTOP, autoCreate);
	}
	/** Looks up an event queue in the desktop scope.
	 * It returns an instance of the EventQueue interface.
	 *
	 * <p>Note: if the queue is not found, it creates one.
	 *
	 * @param name the event queue name. Two different scopes can have the
	 * same name of queues, but not the same scope
	 */
	public static EventQueue lookup(String name) {
		// Always creates the desktop queue when absent, so this never returns null.
		return lookup(name, DESKTOP, true);
	}

	/** Removes an event queue.
	 *
	 * @param name the event queue name. Two different scopes can have the
	 * same name of queues, but not the same scope
	 * @param scope one of {@link #DESKTOP}, {@link #APPLICATION}.
	 * @return whether the queue is removed successfully.
	 * It returns false if no such queue is found.
	 */
	public static boolean remove(String name, String scope) {
		// Removal happens on the ZK queue directly; proxies already handed out still hold the
		// removed queue.
		return org.zkoss.zk.ui.event.EventQueues.remove(name, scope);
	}

	/** Wraps a ZK event queue and delegates all calls to it. */
	private static class EQProxy implements EventQueue, Serializable {
		/**
		 * Serializing the proxy also serializes this queue, so it must be serializable itself for
		 * the proxy to survive.
		 */
		private final org.zkoss.zk.ui.event.EventQueue _eq;
		private EQProxy(org.zkoss.zk.ui.event.EventQueue eq) {
			_eq = eq;
		}
		public void publish(Event evt) {
			_eq.publish(evt);
		}
		public void subscribe(EventListener listener) {
			_eq.subscribe(listener);
		}
		public void subscribe(EventListener listener, EventListener callback) {
			_eq.subscribe(listener, callback);
		}
		public void subscribe(EventListener listener, boolean async) {
			_eq.subscribe(listener, async);
		}
		public boolean isSubscribed(EventListener listener) {
			return _eq.isSubscribed(listener);
		}
		public boolean unsubscribe(EventListener listener) {
			return _eq.unsubscribe(listener);
		}
		public void close() {
			_eq.close();
		}
		public boolean isClose() {
			return _eq.isClose();
		}
	}
}
