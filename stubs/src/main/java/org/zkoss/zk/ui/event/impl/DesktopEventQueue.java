/* Stand-in for the host framework's DesktopEventQueue: an event queue of one desktop. Synchronous subscribers get
 * the event in the publishing execution; asynchronous ones in a new thread, their callback then scheduled
 * to the desktop through its server push. */
package org.zkoss.zk.ui.event.impl;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.EventQueue;

public class DesktopEventQueue<T extends Event> implements EventQueue<T>, Serializable {
	private final List<Sub<T>> _subs = new CopyOnWriteArrayList<>();
	private boolean _closed;

	public void publish(T event) {
		if (event == null)
			throw new IllegalArgumentException();
		if (_closed)
			throw new IllegalStateException("closed");
		final Execution exec = Executions.getCurrent();
		if (exec == null)
			throw new IllegalStateException("Execution required");
		final Desktop desktop = exec.getDesktop();
		for (final Sub<T> sub : _subs) {
			// Synchronous subscribers run right here inside publish, unlike ZK's desktop queue,
			// which posts the event and calls them when that event is processed after publish
			// returns.
			if (!sub.async) {
				onEvent(sub.listener, event);
				if (sub.callback != null)
					onEvent(sub.callback, event);
			} else {
				final Thread t = new Thread(() -> {
					onEvent(sub.listener, event);
					if (sub.callback != null)
						Executions.schedule(desktop, sub.callback, event);
				}, "DesktopEventQueue");
				t.setDaemon(true);
				t.start();
			}
		}
	}
	private static <T extends Event> void onEvent(EventListener<T> listener, T event) {
		try {
			listener.onEvent(event);
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	public void subscribe(EventListener<T> listener) {
		add(new Sub<>(listener, null, false));
	}
	public void subscribe(EventListener<T> listener, EventListener<T> callback) {
		add(new Sub<>(listener, callback, true));
	}
	public void subscribe(EventListener<T> listener, boolean async) {
		add(new Sub<>(listener, null, async));
	}
	private void add(Sub<T> sub) {
		if (sub.listener == null)
			throw new IllegalArgumentException();
		if (_closed)
			throw new IllegalStateException("closed");
		_subs.add(sub);
	}
	public boolean unsubscribe(EventListener<T> listener) {
		return _subs.removeIf(s -> s.listener == listener);
	}
	public boolean isSubscribed(EventListener<T> listener) {
		return _subs.stream().anyMatch(s -> s.listener == listener);
	}
	/** Whether no listener is subscribed. */
	public boolean isIdle() {
		return _subs.isEmpty();
	}
	public void close() {
		_closed = true;
		_subs.clear();
	}
	public boolean isClose() {
		return _closed;
	}

	private static class Sub<T extends Event> implements Serializable {
		private final EventListener<T> listener, callback;
		private final boolean async;
		private Sub(EventListener<T> listener, EventListener<T> callback, boolean async) {
			this.listener = listener;
			this.callback = callback;
			this.async = async;
		}
	}
}
