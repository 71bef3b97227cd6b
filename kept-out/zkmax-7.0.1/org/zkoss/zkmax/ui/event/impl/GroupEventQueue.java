package org.zkoss.zkmax.ui.event.impl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.au.AuService;
import org.zkoss.zk.au.out.AuEchoGlobal;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.EventQueue;
import org.zkoss.zk.ui.event.impl.DesktopEventQueue;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zk.ui.util.DesktopCleanup;

/**
 * An event queue used to process events among 
 * all desktops, rather than inside a single desktop.
 * It is useful when an application serves multiple users
 * and there is a single or a few data supplier
 * (aka., background thread) that is capible of generting
 * many information that the users are interested in.
 * In other words, the subscribers (aka., listeners)
 * are normally different from the publisher.
 */
public class GroupEventQueue<T extends Event>
implements EventQueue<T>, Serializable {
	private static final Logger log = LoggerFactory.getLogger(GroupEventQueue.class);
	private static final String
		CMD_PUBLISH = "z_groupeq_publish",
		CMD_CLOSE = "z_groupeq_close";
	private final Map<Desktop, QueueInfo>
		_infs = new HashMap<Desktop, QueueInfo>();
	/** Map(Desktop, List(T)). */
	private final Map<Desktop, List<T>>
		_evts = new HashMap<Desktop, List<T>>();
	private boolean _closed;
	/** Sent with each echo, so a desktop's service takes only this queue's commands. */
	private final String _id = UUID.randomUUID().toString();

	public GroupEventQueue() {
	}
	
	public void publish(T event) {
		if (event == null)
			throw new IllegalArgumentException();

		final DesktopEventQueue<T> que = getDesktopEventQueue(false);
		if (que != null) que.publish(event);

		// Local subscribers receive the event at once; other desktops only get it queued in _evts
		// and are notified by an echo command.
		globalEcho(CMD_PUBLISH, event);
	}
	public void subscribe(EventListener<T> listener) {
		getDesktopEventQueue(true).subscribe(listener);
	}
	public void subscribe(EventListener<T> listener, EventListener<T> callback) {
		getDesktopEventQueue(true).subscribe(listener, callback);
	}
	public void subscribe(EventListener<T> listener, boolean async) {
		getDesktopEventQueue(true).subscribe(listener, async);
	}
	public boolean unsubscribe(EventListener<T> listener) {
		final DesktopEventQueue<T> que = getDesktopEventQueue(false);
		if (que != null && que.unsubscribe(listener)) {
			// Once the last listener is gone, the desktop entry is dropped so later publishes no
			// longer queue events for it.
			if (que.isIdle())
				closeCurrent(true);
			return true;
		}
		return false;
	}
	public boolean isSubscribed(EventListener<T> listener) {
		final DesktopEventQueue<T> que = getDesktopEventQueue(false);
		return que != null && que.isSubscribed(listener);
	}
	public void close() {
		_closed = true;
	
		closeCurrent(true);
		globalEcho(CMD_CLOSE, null);
	}
	public boolean isClose() {
		return _closed;
	}

	private static Execution getExecution() {
		final Execution exec = Executions.getCurrent();
		if (exec == null) throw new IllegalStateException("Execution required");
		return exec;
	}
	/**
	 * Each desktop gets its own DesktopEventQueue plus service and cleanup listeners, created
	 * lazily on first subscribe; publish, unsubscribe and lookups never create one.
	 */
	private DesktopEventQueue<T> getDesktopEventQueue(boolean autoCreate) {
		final Desktop desktop = getExecution().getDesktop();
		QueueInfo qi;
		synchronized (_infs) {
			qi = _infs.get(desktop);
			if (qi == null) {
				if (!autoCreate)
					return null;
				_infs.put(desktop, qi = new QueueInfo(desktop, new EQService(), new EQCleanup()));
			}
		}
		return qi.queue;
	}
	/** Sends the specified command to all desktops except the current
	 * executing desktop (the original caller).
	 */
	private void globalEcho(String cmd, T evt) {
		final Desktop curdt = getExecution().getDesktop();
		final List<Desktop> dts = new LinkedList<Desktop>();
		// Events are queued and desktops collected under the _infs lock, which is always taken
		// before _evts; the echo is sent after both are released.
		synchronized (_infs) {
			for (Desktop dt: _infs.keySet()) {
				if (dt != curdt) {
					dts.add(dt);
					if (evt != null) {
						synchronized (_evts) {
							List<T> evts = _evts.get(dt);
							if (evts == null)
								_evts.put(dt, evts = new LinkedList<T>());
							evts.add(evt);
						}
					}
				}
			}
		}
		// Nothing is sent when the current desktop is the only subscriber.
		if (!dts.isEmpty())
			Clients.response(null, new AuEchoGlobal(cmd, _id, dts));
	}
	private void closeCurrent(boolean unlisten) {
		close(getExecution().getDesktop(), unlisten);
	}
	private void close(Desktop desktop, boolean unlisten) {
		// Pending events are dropped before the queue is removed, under the lock that broadcasts
		// hold, so no stale batch survives a later resubscribe.
		QueueInfo qi;
		synchronized (_infs) {
			synchronized (_evts) {
				_evts.remove(desktop);
			}
			qi = _infs.remove(desktop);
		}
		if (qi != null) {
			// A failure closing the queue is only logged so the listeners are still removed.
			try {
				qi.queue.close();
			} catch (Throwable t) {
				log.warn("Failed to close "+qi.queue, t);
			}

			if (unlisten)
				qi.unlisten(desktop);
		}
	}

	private class EQService implements AuService, Serializable {
		//-- AuService --//
		public boolean service(AuRequest request, boolean everError) {
			final String nm = request.getCommand();
			if (CMD_PUBLISH.equals(nm) && _id.equals(request.getData().get(""))) {
				List<T> evts;
				synchronized (_evts) {
					// Removing the whole batch makes each queued event delivered once even if
					// several echoes arrive for one desktop.
					evts = _evts.remove(request.getDesktop());
				}
				if (evts != null) {
					final DesktopEventQueue<T> que = getDesktopEventQueue(false);
					// The queue may have been closed since the events were queued; they are then
					// discarded.
					if (que != null)  
						for (T evt: evts)
							que.publish(evt);
				}
				return true;
			} else if (CMD_CLOSE.equals(nm) && _id.equals(request.getData().get(""))) {
				closeCurrent(true);
				return true;
			} else
				return false;
		}
	}
	private class EQCleanup implements DesktopCleanup, Serializable {
		//-- DesktopCleanup --//
		public void cleanup(Desktop desktop) throws Exception {
			// The desktop is being destroyed, so its listeners need no removal.
			close(desktop, false); //no need to unlisten (since it has gone)
		}
	}
	private class QueueInfo implements Serializable {
		private final DesktopEventQueue<T> queue= new DesktopEventQueue<T>();
		private final AuService _svc;
		private final DesktopCleanup _clean;
		/**
		 * Registers both listeners on the desktop; unlisten must remove the same instances.
		 */
		private QueueInfo(Desktop desktop, AuService svc, DesktopCleanup clean) {
			_svc = svc;
			desktop.addListener(svc);

			_clean = clean;
			desktop.addListener(clean);
		}
		private void unlisten(Desktop desktop) {
			desktop.removeListener(_svc);
			desktop.removeListener(_clean);
		}
	}
}
