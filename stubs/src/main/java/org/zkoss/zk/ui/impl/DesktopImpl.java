/* Stand-in for the host framework's org.zkoss.zk.ui.impl.DesktopImpl: a desktop with its pages, an index of its
 * attached components by uuid, attributes, listeners (AuServices serve desktop requests, DesktopCleanups are called when it is destroyed), active execution
 * and server push (with the tasks it scheduled). A desktop of a session joins the session's desktop cache. */
package org.zkoss.zk.ui.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.au.AuResponse;
import org.zkoss.zk.au.AuService;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.Session;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.WebApp;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.sys.DesktopCtrl;
import org.zkoss.zk.ui.sys.ServerPush;
import org.zkoss.zk.ui.sys.WebAppCtrl;
import org.zkoss.zk.ui.util.DesktopCleanup;
import org.zkoss.zk.ui.util.Storage;

public class DesktopImpl implements Desktop, DesktopCtrl {
	private static final AtomicInteger _nextId = new AtomicInteger();

	private final String _id;
	private final WebApp _wapp;
	private final Session _sess;
	private final String _path, _query;
	private final AtomicInteger _nextUuid = new AtomicInteger();
	private final List<Page> _pages = new CopyOnWriteArrayList<>();
	private final Map<String, Component> _comps = new ConcurrentHashMap<>();
	private final Map<String, Object> _attrs = new ConcurrentHashMap<>();
	private final List<Object> _listeners = new CopyOnWriteArrayList<>();
	private volatile Execution _exec;
	private volatile boolean _alive = true;
	private volatile ServerPush _sp;
	private final Storage _storage = new Storage();
	/** The tasks scheduled by the server push, run by onPiggyback. */
	private final List<Task> _schedules = new ArrayList<>();
	private final List<AuResponse> _piggyResponses = new ArrayList<>();

	private record Task(EventListener<Event> listener, Event event) {
	}

	/** A desktop of the session's web application for the page at requestPath (queryString may be null). */
	public DesktopImpl(Session sess, String requestPath, String queryString) {
		_id = "d" + Integer.toString(_nextId.incrementAndGet(), 36);
		_sess = sess;
		_wapp = sess != null ? sess.getWebApp() : null;
		_path = requestPath;
		_query = queryString;
		if (_wapp instanceof WebAppCtrl)
			((WebAppCtrl) _wapp).getDesktopCache(sess).addDesktop(this);
	}

	public String getId() {
		return _id;
	}

	public WebApp getWebApp() {
		return _wapp;
	}

	public Session getSession() {
		return _sess;
	}

	public Execution getExecution() {
		return _exec;
	}

	public void setExecution(Execution exec) {
		_exec = exec;
	}

	public Collection<Page> getPages() {
		return Collections.unmodifiableList(_pages);
	}

	public Page getFirstPage() {
		return _pages.isEmpty() ? null : _pages.get(0);
	}

	public void addPage(Page page) {
		_pages.add(page);
	}

	public void removePage(Page page) {
		_pages.remove(page);
	}

	/**
	 * An unknown uuid gives null in this stub, unlike ZK, which throws ComponentNotFoundException.
	 */
	public Component getComponentByUuid(String uuid) {
		return getComponentByUuidIfAny(uuid);
	}

	public Component getComponentByUuidIfAny(String uuid) {
		return uuid != null ? _comps.get(uuid) : null;
	}

	public void addComponent(Component comp) {
		_comps.put(comp.getUuid(), comp);
	}

	public void removeComponent(Component comp) {
		_comps.remove(comp.getUuid(), comp);
	}

	public String getNextUuid(Page page) {
		return _id + "_" + Integer.toString(_nextUuid.incrementAndGet(), 36);
	}

	public String getNextUuid(Component comp) {
		return getNextUuid((Page) null);
	}

	public Object getAttribute(String name) {
		return _attrs.get(name);
	}

	public Object setAttribute(String name, Object value) {
		return value != null ? _attrs.put(name, value) : _attrs.remove(name);
	}

	public Object removeAttribute(String name) {
		return _attrs.remove(name);
	}

	public boolean addListener(Object listener) {
		return !_listeners.contains(listener) && _listeners.add(listener);
	}

	public boolean removeListener(Object listener) {
		return _listeners.remove(listener);
	}

	/** The listeners of the given type. */
	public <T> List<T> getListeners(Class<T> type) {
		final List<T> l = new ArrayList<>();
		for (Object o : _listeners)
			if (type.isInstance(o))
				l.add(type.cast(o));
		return l;
	}

	public boolean service(AuRequest request, boolean everError) {
		for (AuService svc : getListeners(AuService.class))
			if (svc.service(request, everError))
				return true;
		return false;
	}

	/**
	 * Always "ajax" in this stub, unlike ZK, where the device type can be changed with
	 * setDeviceType.
	 */
	public String getDeviceType() {
		return "ajax";
	}

	public String getRequestPath() {
		return _path;
	}

	public String getQueryString() {
		return _query;
	}

	public boolean isAlive() {
		return _alive;
	}

	/** Ends the desktop: it is no longer alive, its server push stops, its DesktopCleanup listeners are called and it
	 * forgets its components. */
	public void destroy() {
		_alive = false;
		enableServerPush(null);
		for (DesktopCleanup c : getListeners(DesktopCleanup.class))
			try {
				c.cleanup(this);
			} catch (Exception ex) {
				throw UiException.Aide.wrap(ex);
			}
		_comps.clear();
	}

	//-- server push --//
	public ServerPush getServerPush() {
		return _sp;
	}

	/** Stops the current server push and starts sp (null: none); whether it changed. A push that sp.start() puts in
	 * its place stays. */
	public boolean enableServerPush(ServerPush sp) {
		final ServerPush old = _sp;
		if (old == sp)
			return false;
		_sp = null;
		if (old != null)
			old.stop();
		_sp = sp;
		if (sp != null)
			sp.start(this);
		return true;
	}

	public boolean enableServerPush(boolean enable) {
		if (!enable)
			return enableServerPush((ServerPush) null);
		if (_sp != null)
			return false;
		final Class<?> cls = _wapp.getConfiguration().getServerPushClass();
		if (cls == null)
			throw new UiException("No server push class configured");
		try {
			return enableServerPush((ServerPush) cls.getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException ex) {
			throw UiException.Aide.wrap(ex);
		}
	}

	public Storage getStorage() {
		return _storage;
	}

	/** Asks the server push to schedule the task, run by the next onPiggyback of this desktop. */
	@SuppressWarnings("unchecked")
	public <T extends Event> void scheduleServerPush(EventListener<T> listener, T event) {
		final ServerPush sp = _sp;
		if (sp == null)
			throw new IllegalStateException("Server push not enabled: " + this);
		sp.schedule(listener, event, (l, e) -> {
			synchronized (_schedules) {
				_schedules.add(new Task((EventListener<Event>) l, e));
			}
		});
	}

	public boolean scheduledServerPush() {
		synchronized (_schedules) {
			return !_schedules.isEmpty();
		}
	}

	/** Called while a client request of this desktop is served: runs the scheduled tasks, then tells the server push. */
	public void onPiggyback() {
		for (;;) {
			final Task t;
			synchronized (_schedules) {
				if (_schedules.isEmpty())
					break;
				t = _schedules.remove(0);
			}
			try {
				t.listener().onEvent(t.event());
			} catch (Exception ex) {
				throw UiException.Aide.wrap(ex);
			}
		}
		final ServerPush sp = _sp;
		if (sp != null)
			sp.onPiggyback();
	}

	/** Adds the responses (if not null) to those waiting for the next request; returns them (null if none), then
	 * forgets them if reset. */
	public List<AuResponse> piggyResponse(Collection<AuResponse> responses, boolean reset) {
		synchronized (_piggyResponses) {
			if (responses != null)
				_piggyResponses.addAll(responses);
			final List<AuResponse> l = _piggyResponses.isEmpty() ? null : new ArrayList<>(_piggyResponses);
			if (reset)
				_piggyResponses.clear();
			return l;
		}
	}

	public String toString() {
		return "[Desktop " + _id + "]";
	}
}
