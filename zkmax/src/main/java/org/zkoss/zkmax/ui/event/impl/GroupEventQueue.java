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
 * An event queue used for passing events across sessions.
 *
 * <p>Scope consideration: EventQueue and this version have very different
 * scope policies.
 *
 * <p>The EventQueue instance is created and stored in a session, while
 * GroupEventQueue instance cannot do that (and should store it at application
 * scope). Thus, the metaphor of scope is the following.
 *
 * <p>In terms of EventQueue, it have the following scenario:
 * <ol>
 * <li>If a composer subscribes an EventQueue first, it can receive events sent later
 * (from any other composers).</li>
 * <li>The subscription cannot be made across session, since different session has different EventQueue instance.
 * For example, if composer A intiates an EventQueue in one session,
 * composer B cannot subscribe to this EventQueue in some other session.</li>
 * </ol>
 *
 * <p>In terms of GroupingEventQueue, it shall behave like the last scenario:
 * <ol>
 * <li>If a composer subscribes an GroupingEventQueue first, it can receive events sent later
 * (from any other composers).</li>
 * <li>Unlike EventQueue, the subscription can be made across session, since
 * GroupingEventQueue is stored at application scope for sharing among session.
 * For example, if composer A initiates a GroupingEventQueue (the same as usual EventQueue),
 * composer B can subscribe this EventQueue in some other session.</li>
 * </ol>
 *
 *
 * @see DesktopEventQueue
 */
public class GroupEventQueue<T extends Event> implements EventQueue<T>, Serializable {
	private static final Logger log = LoggerFactory.getLogger(GroupEventQueue.class);
	private static final String CMD_PUBLISH = "z_groupeq_publish";
	private static final String CMD_CLOSE = "z_groupeq_close";
	/**
	 * One entry per desktop that has subscribed; each desktop gets its own DesktopEventQueue plus
	 * listeners registered on it.
	 */
	private final Map<Desktop, QueueInfo> _infs = new HashMap<Desktop, QueueInfo>();
	/**
	 * Events waiting for each other desktop until its CMD_PUBLISH request arrives; drained by
	 * EQService.
	 */
	private final Map<Desktop, List<T>> _evts = new HashMap<Desktop, List<T>>();
	private boolean _closed;
	/**
	 * Service id per desktop, used to build the target list in globalEcho; kept in step with
	 * _infs.
	 */
	private final Map<Desktop, String> _ids = new HashMap<Desktop, String>();

	/**
	 * Publishes the specified event to all desktops containing queue.
	 *
	 * @param event the event to pass to each subscriber
	 * @exception IllegalArgumentException if event is null
	 */
	public void publish(T event) {
		if (event == null) {
			throw new IllegalArgumentException();
		}

		// The current desktop delivers directly; other desktops are reached through globalEcho.
		final DesktopEventQueue<T> que = getDesktopEventQueue(false);
		if (que != null) {
			que.publish(event);
		}
		globalEcho(CMD_PUBLISH, event);
	}

	/**
	 * Registers the specified event listener.
	 *
	 * @param listener the listener to add into this event queue.
	 * It cannot be added more than once.
	 */
	@Override
	public void subscribe(EventListener<T> listener) {
		getDesktopEventQueue(true).subscribe(listener);
	}

	/**
	 * Registers the specified event listener. The callback
	 * is executed immediately after an event is processed.
	 * Refer to
	 * {@link DesktopEventQueue#subscribe(EventListener, EventListener)}
	 * for more information.
	 *
	 * @param listener the listener to add into this event queue.
	 * @param callback the callback. If null, ignored.
	 * It cannot be added more than once.
	 */
	public void subscribe(EventListener<T> listener,
						  EventListener<T> callback) {
		getDesktopEventQueue(true).subscribe(listener, callback);
	}

	public void subscribe(EventListener<T> listener, boolean async) {
		getDesktopEventQueue(true).subscribe(listener, async);
	}

	/**
	 * Removes the specified event listener.
	 *
	 * @param listener the listener to remove from this event queue.
	 * @return whether successfully removed
	 */
	@Override
	public boolean unsubscribe(EventListener<T> listener) {
		final DesktopEventQueue<T> que = getDesktopEventQueue(false);
		if (que != null && que.unsubscribe(listener)) {
			if (que.isIdle()) {
				//release the desktop's queue once no listener remains
				closeCurrent(true);
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns whether the specified listener has been added to this
	 * event queue previously.
	 */
	@Override
	public boolean isSubscribed(EventListener<T> listener) {
		final DesktopEventQueue<T> que = getDesktopEventQueue(false);
		return que != null && que.isSubscribed(listener);
	}

	/**
	 * Closes the specified event queue.
	 */
	@Override
	public void close() {
		_closed = true;
		// Closing only tears down the current desktop's queue; other desktops close when they
		// receive CMD_CLOSE.
		closeCurrent(true);
		globalEcho(CMD_CLOSE, null);
	}

	/**
	 * Returns whether this event queue is closed.
	 */
	public boolean isClose() {
		return _closed;
	}

	/**
	 * Every per-desktop operation keys on the current execution's desktop, so callers outside an
	 * execution fail here.
	 */
	private static Execution getExecution() {
		final Execution exec = Executions.getCurrent();
		if (exec == null) {
			throw new IllegalStateException("Execution required");
		}
		return exec;
	}

	private DesktopEventQueue<T> getDesktopEventQueue(boolean autoCreate) {
		final Desktop desktop = getExecution().getDesktop();
		QueueInfo qi;

		synchronized (_infs) {
			qi = _infs.get(desktop);
			if (qi == null) {
				if (!autoCreate) {
					return null;
				}

				// A random id per desktop lets EQService recognise whether a broadcast targets it.
				final String serviceId = UUID.randomUUID().toString();
				// Creating QueueInfo registers the service and cleanup listeners on the desktop as
				// a side effect.
				_infs.put(desktop, qi = new QueueInfo(desktop, new EQService(serviceId), new EQCleanup()));
				_ids.put(desktop, serviceId);
			}
		}
		return qi.queue;
	}

	/** Sends a command to each other desktop that contains the event queue. */
	private void globalEcho(String cmd, T evt) {
		final Desktop curdt = getExecution().getDesktop();
		final List<Desktop> dts = new LinkedList<>();
		// The id list starts and ends with "|", e.g. "|a|b|", so EQService can match "|" + id +
		// "|" without partial matches.
		String id = "|";
		synchronized (_infs) {
			for (final Desktop dt : _infs.keySet()) {
				if (dt != curdt) {
					id = id + _ids.get(dt) + "|";
					dts.add(dt);
					// Close commands pass a null event, so nothing is queued for them.
					if (evt != null) {
						synchronized (_evts) {
							List<T> evts = _evts.get(dt);
							if (evts == null) {
								_evts.put(dt, evts = new LinkedList<>());
							}
							evts.add(evt);
						}
					}
				}
			}
		}
		//id is like |serv1|serv2|
		//it is parsed again in EQService
		if (!dts.isEmpty()) {
			// Null target sends the echo to the current client, which relays the command to the
			// listed desktops.
			Clients.response(null, new AuEchoGlobal(cmd, id, dts));
		}
	}

	/** Closes the queue of the current desktop. */
	private void closeCurrent(boolean unlisten) {
		close(getExecution().getDesktop(), unlisten);
	}

	/** Closes the queue of the given desktop. */
	private void close(Desktop desktop, boolean unlisten) {

		// Pending events, the id and the queue are dropped under the lock that broadcasts hold, so
		// no later broadcast targets this desktop.
		QueueInfo qi;
		synchronized (_infs) {
			synchronized (_evts) {
				_evts.remove(desktop);
			}
			_ids.remove(desktop);
			qi = _infs.remove(desktop);
		}
		if (qi != null) {
			try {
				qi.queue.close();
			} catch (Throwable t) {
				log.warn("Failed to close " + qi.queue, t);
			}
			// The cleanup path passes false because the desktop is being destroyed.
			if (unlisten) {
				qi.unlisten(desktop);
			}
		}
	}

	private class EQService implements AuService, Serializable {
		private final String _serviceId;

		public EQService(String id) {
			_serviceId = id;
		}

		@Override
		public boolean service(AuRequest request, boolean everError) {
			final String nm = request.getCommand();
			if (CMD_PUBLISH.equals(nm)) {
				final String id = (String) request.getData().get("");
				// Requests whose id list does not name this service are left for other handlers by
				// returning false.
				if (id == null || !id.contains("|" + _serviceId + "|")) {
					return false;
				}

				List<T> evts;
				synchronized (_evts) {
					// Removing the list hands all pending events to this request, so each event is
					// published at most once per desktop.
					evts = _evts.remove(request.getDesktop());
				}
				if (evts != null) {
					// The queue may already be closed, in which case drained events are discarded.
					final DesktopEventQueue<T> que = getDesktopEventQueue(false);
					if (que != null) {
						for (final T evt : evts) {
							que.publish(evt);
						}
					}
				}
				return true;
			} else if (CMD_CLOSE.equals(nm)) {
				final String id = (String) request.getData().get("");
				if (id == null || !id.contains("|" + _serviceId + "|")) {
					return false;
				}
				closeCurrent(true);
				return true;
			} else {
				return false;
			}
		}
	}

	/** Used to clean up when desktop is destroyed. */
	private class EQCleanup implements DesktopCleanup, Serializable {
		@Override
		public void cleanup(Desktop desktop) throws Exception {
			close(desktop, false);
		}
	}

	private class QueueInfo implements Serializable {
		private final DesktopEventQueue<T> queue = new DesktopEventQueue();
		private final AuService _svc;
		private final DesktopCleanup _clean;

		private QueueInfo(Desktop desktop, AuService svc, DesktopCleanup clean) {
			desktop.addListener(_svc = svc);
			desktop.addListener(_clean = clean);
		}

		private void unlisten(Desktop desktop) {
			desktop.removeListener(_svc);
			desktop.removeListener(_clean);
		}
	}
}
