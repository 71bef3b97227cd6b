/* Stand-in for the host framework's org.zkoss.zk.ui.AbstractComponent: the base of components. Keeps the tree (live
 * child list; insertBefore, setParent and removeChild each call the others' overrides once), page/desktop attachment,
 * attributes, listeners, client events; records smart updates and responses on the current execution once the
 * component is rendered; renders itself in the stand-in's plain format; serves client requests. */
package org.zkoss.zk.ui;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.au.AuResponse;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.impl.PageImpl;
import org.zkoss.zk.ui.metainfo.Annotation;
import org.zkoss.zk.ui.metainfo.AnnotationMap;
import org.zkoss.zk.ui.sys.ComponentCtrl;
import org.zkoss.zk.ui.sys.ContentRenderer;
import org.zkoss.zk.ui.sys.DesktopCtrl;
import org.zkoss.zk.ui.sys.EventListenerMap;
import org.zkoss.zk.ui.sys.JsonContentRenderer;
import org.zkoss.zk.ui.sys.PropertyAccess;
import org.zkoss.zk.ui.sys.UiEngine;
import org.zkoss.zk.ui.sys.WebAppCtrl;
import org.zkoss.zk.ui.util.ComponentCloneListener;
import org.zkoss.zk.ui.util.Template;

public class AbstractComponent implements Component, ComponentCtrl {
	/** Client event flags of addClientEvent. */
	public static final int CE_IMPORTANT = 0x0001, CE_NON_DEFERRABLE = 0x0002, CE_DUPLICATE_IGNORE = 0x2000;

	private static final AtomicLong _nextUuid = new AtomicLong();
	private static final Map<Class<?>, Map<String, Integer>> _clientEvents = new ConcurrentHashMap<>();

	private String _uuid, _id;
	private transient Page _page;
	private AbstractComponent _parent;
	private List<AbstractComponent> _chdl = new ArrayList<>();
	private transient List<Component> _chdlView;
	private Map<String, Object> _attrs = new LinkedHashMap<>();
	private Map<String, List<EventListener<? extends Event>>> _listeners = new LinkedHashMap<>();
	private Map<String, Template> _templates = new HashMap<>();
	private AnnotationMap _annots = new AnnotationMap();
	private boolean _visible = true;
	private transient boolean _initialized, _clientUpdateDisabled;
	/** Set while the tree is changed through one of insertBefore/setParent/removeChild, so the next one links. */
	private transient boolean _linking;
	private transient Component _linkRef;

	//-- identity --//
	public String getUuid() {
		// A global counter gives uuids such as "c1" for 1 and "ca" for 10; ZK derives them from
		// the desktop's ID generator instead.
		if (_uuid == null)
			_uuid = "c" + Long.toString(_nextUuid.incrementAndGet(), 36);
		return _uuid;
	}

	public String getId() {
		return _id;
	}

	public void setId(String id) {
		// No check here; ZK refuses an id already used in the same ID space.
		_id = id;
	}

	//-- page and desktop --//
	public Page getPage() {
		return _page;
	}

	public Desktop getDesktop() {
		return _page != null ? _page.getDesktop() : null;
	}

	public void setPage(Page page) {
		if (_parent != null)
			throw new UiException("Only a root component can be attached to a page: " + this);
		if (_page == page)
			return;
		if (_page != null)
			((PageImpl) _page).removeRoot(this);
		if (page != null)
			((PageImpl) page).addRoot(this);
		attach(page);
	}

	private void attach(Page page) {
		final Page old = _page;
		if (old == page)
			return;
		if (old != null)
			((DesktopCtrl) old.getDesktop()).removeComponent(this);
		_page = page;
		if (page != null)
			((DesktopCtrl) page.getDesktop()).addComponent(this);
		else
			_initialized = false;
		for (AbstractComponent c : _chdl)
			c.attach(page);
		if (page != null)
			onPageAttached(page, old);
		else
			onPageDetached(old);
	}

	public void onPageAttached(Page newpage, Page oldpage) {
	}

	public void onPageDetached(Page page) {
	}

	//-- tree --//
	public Component getParent() {
		return _parent;
	}

	@SuppressWarnings("unchecked")
	public <T extends Component> List<T> getChildren() {
		if (_chdlView == null)
			_chdlView = new ChildList();
		return (List<T>) _chdlView;
	}

	public Component getFirstChild() {
		return _chdl.isEmpty() ? null : _chdl.get(0);
	}

	public Component getLastChild() {
		return _chdl.isEmpty() ? null : _chdl.get(_chdl.size() - 1);
	}

	public Component getNextSibling() {
		if (_parent == null)
			return null;
		final int j = _parent._chdl.indexOf(this) + 1;
		return j < _parent._chdl.size() ? _parent._chdl.get(j) : null;
	}

	public Component getPreviousSibling() {
		if (_parent == null)
			return null;
		final int j = _parent._chdl.indexOf(this) - 1;
		return j >= 0 ? _parent._chdl.get(j) : null;
	}

	public boolean appendChild(Component child) {
		return insertBefore(child, null);
	}

	public boolean insertBefore(Component newChild, Component refChild) {
		final AbstractComponent nc = (AbstractComponent) newChild;
		if (refChild != null && refChild.getParent() != this)
			throw new UiException("Not a child: " + refChild);
		if (nc == refChild)
			return false;
		for (Component p = this; p != null; p = p.getParent())
			if (p == nc)
				throw new UiException("A component cannot be added to its own descendant: " + nc);
		beforeChildAdded(nc, refChild);
		if (nc._parent == this) { //move among the children
			final int from = _chdl.indexOf(nc);
			final int to = refChild != null ? _chdl.indexOf(refChild) : _chdl.size();
			if (to == from + 1)
				return false;
			_chdl.remove(from);
			_chdl.add(refChild != null ? _chdl.indexOf(refChild) : _chdl.size(), nc);
			invalidate();
			return true;
		}
		if (nc._linking) { //called from nc.setParent
			link(nc, refChild);
		} else {
			nc._linking = true;
			nc._linkRef = refChild;
			try {
				nc.setParent(this);
			} finally {
				nc._linking = false;
				nc._linkRef = null;
			}
		}
		return nc._parent == this;
	}

	public void setParent(Component parent) {
		if (_parent == parent)
			return;
		if (_linking) { //called from insertBefore or removeChild
			if (parent != null)
				((AbstractComponent) parent).link(this, _linkRef);
			else
				_parent.unlink(this);
			return;
		}
		_linking = true;
		try {
			if (parent != null) {
				parent.insertBefore(this, null);
			} else {
				beforeParentChanged(null);
				_parent.removeChild(this);
			}
		} finally {
			_linking = false;
		}
	}

	public boolean removeChild(Component child) {
		final AbstractComponent c = (AbstractComponent) child;
		if (c._parent != this)
			return false;
		if (c._linking) { //called from setParent or from a move to another parent
			unlink(c);
		} else {
			c.beforeParentChanged(null);
			c._linking = true;
			try {
				c.setParent(null);
			} finally {
				c._linking = false;
			}
		}
		return c._parent != this;
	}

	public void detach() {
		if (_parent != null)
			setParent(null);
		else
			setPage(null);
	}

	private void link(AbstractComponent nc, Component ref) {
		nc.beforeParentChanged(this);
		if (nc._parent != null)
			nc._parent.removeChild(nc);
		else if (nc._page != null)
			nc.setPage(null);
		_chdl.add(ref != null ? _chdl.indexOf(ref) : _chdl.size(), nc);
		nc._parent = this;
		nc.attach(_page);
		final UiEngine engine = _initialized ? getEngine() : null;
		if (engine != null) //rendered: the new child is rendered at the end of the execution
			engine.addInvalidate(nc);
		onChildAdded(nc);
	}

	private void unlink(AbstractComponent c) {
		final boolean rendered = c._initialized;
		_chdl.remove(c);
		c._parent = null;
		c.attach(null);
		if (rendered)
			response(new AuResponse("rm", c, new Object[] {c.getUuid()}));
		onChildRemoved(c);
	}

	/** Refuses children when isChildable() is false. */
	public void beforeChildAdded(Component child, Component refChild) {
		if (!isChildable())
			throw new UiException("Child not allowed in " + this);
	}

	public void beforeParentChanged(Component parent) {
	}

	public void onChildAdded(Component child) {
	}

	public void onChildRemoved(Component child) {
	}

	protected boolean isChildable() {
		return true;
	}

	/** The live child list; add and remove go through insertBefore and removeChild. */
	private class ChildList extends AbstractList<Component> {
		public Component get(int j) {
			return _chdl.get(j);
		}

		public int size() {
			return _chdl.size();
		}

		public void add(int j, Component c) {
			insertBefore(c, j < _chdl.size() ? _chdl.get(j) : null);
		}

		public Component remove(int j) {
			final Component c = _chdl.get(j);
			removeChild(c);
			return c;
		}

		public Component set(int j, Component c) {
			final Component old = _chdl.get(j);
			if (old != c) {
				insertBefore(c, old);
				removeChild(old);
			}
			return old;
		}
	}

	//-- attributes, listeners, templates --//
	public Object getAttribute(String name) {
		return _attrs.get(name);
	}

	/** With recurse, looks up the ancestors too when this component has no such attribute. */
	public Object getAttribute(String name, boolean recurse) {
		Object v = _attrs.get(name);
		if (v == null && recurse && _parent != null)
			v = _parent.getAttribute(name, true);
		return v;
	}

	public Object setAttribute(String name, Object value) {
		return value != null ? _attrs.put(name, value) : _attrs.remove(name);
	}

	public Object removeAttribute(String name) {
		return _attrs.remove(name);
	}

	public boolean hasAttribute(String name) {
		return _attrs.containsKey(name);
	}

	public Map<String, Object> getAttributes() {
		return _attrs;
	}

	public boolean addEventListener(String evtnm, EventListener<? extends Event> listener) {
		final List<EventListener<? extends Event>> l = _listeners.computeIfAbsent(evtnm, k -> new ArrayList<>());
		if (l.contains(listener))
			return false;
		return l.add(listener);
	}

	public boolean removeEventListener(String evtnm, EventListener<? extends Event> listener) {
		final List<EventListener<? extends Event>> l = _listeners.get(evtnm);
		return l != null && l.remove(listener);
	}

	public Iterable<EventListener<? extends Event>> getEventListeners(String evtnm) {
		final List<EventListener<? extends Event>> l = _listeners.get(evtnm);
		return l != null ? new ArrayList<>(l) : Collections.emptyList();
	}

	/** The listeners of this component by event name (live). */
	public EventListenerMap getEventListenerMap() {
		return new EventListenerMap(_listeners);
	}

	public Template getTemplate(String name) {
		return _templates.get(name);
	}

	public Template setTemplate(String name, Template template) {
		return template != null ? _templates.put(name, template) : _templates.remove(name);
	}

	public boolean isVisible() {
		return _visible;
	}

	public boolean setVisible(boolean visible) {
		final boolean old = _visible;
		if (old != visible) {
			_visible = visible;
			smartUpdate("visible", visible);
		}
		return old;
	}

	public void applyProperties() {
	}

	//-- client events and requests --//
	/** Registers a client event of a component class with its CE_ flags. */
	protected static void addClientEvent(Class<? extends Component> cls, String evtnm, int flags) {
		_clientEvents.computeIfAbsent(cls, k -> new ConcurrentHashMap<>()).put(evtnm, flags);
	}

	public Map<String, Integer> getClientEvents() {
		final Map<String, Integer> evts = new HashMap<>();
		for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
			final Map<String, Integer> m = _clientEvents.get(c);
			if (m != null)
				m.forEach(evts::putIfAbsent);
		}
		return evts;
	}

	/** Passes "setAttr" to updateByClient, posts the event of a registered client event; refuses other commands. */
	public void service(AuRequest request, boolean everError) {
		final String cmd = request.getCommand();
		if ("setAttr".equals(cmd)) {
			updateByClient((String) request.getData().get("name"), request.getData().get("value"));
			return;
		}
		if (!getClientEvents().containsKey(cmd))
			throw new UiException("Request not supported: " + cmd + " by " + this);
		Events.postEvent(Event.getEvent(request));
	}

	/** A property the client changed (request "setAttr", data name and value); refused unless a subclass takes it. */
	protected void updateByClient(String name, Object value) {
		throw new UiException("Not allowed to update " + name + " by client: " + this);
	}

	//-- updates to the client --//
	public boolean isInitialized() {
		return _initialized;
	}

	/** While disabled, smartUpdate records nothing. */
	protected void disableClientUpdate(boolean disable) {
		_clientUpdateDisabled = disable;
	}

	private UiEngine getEngine() {
		final Desktop dt = getDesktop();
		final Execution exec = Executions.getCurrent();
		return dt != null && exec != null && exec.getDesktop() == dt
			? ((WebAppCtrl) dt.getWebApp()).getUiEngine() : null;
	}

	/** Records a property update on the current execution, once this component is rendered. */
	protected void smartUpdate(String attr, Object value) {
		smartUpdate(attr, value, false);
	}

	/** With append, earlier updates of the same name are kept, so each reaches the client. */
	protected void smartUpdate(String attr, Object value, boolean append) {
		final UiEngine engine = _initialized && !_clientUpdateDisabled ? getEngine() : null;
		if (engine != null)
			engine.addSmartUpdate(this, attr, value, append);
	}

	/** Records a response on the current execution while attached to a desktop. */
	protected void response(AuResponse response) {
		response(null, response);
	}

	/** A keyed response replaces this component's earlier one of the same key. */
	protected void response(String key, AuResponse response) {
		final UiEngine engine = getEngine();
		if (engine != null)
			engine.addResponse(key != null ? getUuid() + '/' + key : null, response);
	}

	public void invalidate() {
		final UiEngine engine = _initialized ? getEngine() : null;
		if (engine != null)
			engine.addInvalidate(this);
	}

	//-- rendering --//
	protected void renderProperties(ContentRenderer renderer) throws IOException {
		render(renderer, "id", _id);
		if (!_visible)
			renderer.render("visible", false);
	}

	/** Renders the value unless it is null. */
	protected void render(ContentRenderer renderer, String name, Object value) throws IOException {
		if (value != null)
			renderer.render(name, value);
	}

	/** Renders the value only if it is true. */
	protected void render(ContentRenderer renderer, String name, boolean value) throws IOException {
		if (value)
			renderer.render(name, true);
	}

	/**
	 * Returns the rendered tree as a map; ZK's redraw writes its output to a Writer and returns
	 * nothing.
	 */
	public Map<String, Object> redraw() throws IOException {
		final JsonContentRenderer renderer = new JsonContentRenderer();
		renderProperties(renderer);
		if (_page != null)
			_initialized = true;
		final Map<String, Object> out = new LinkedHashMap<>();
		out.put("$type", getClass().getName());
		out.put("$uuid", getUuid());
		out.putAll(renderer.getProperties());
		if (!_chdl.isEmpty()) {
			final List<Object> children = new ArrayList<>();
			for (AbstractComponent c : new ArrayList<>(_chdl))
				children.add(c.redraw());
			out.put("$children", children);
		}
		return out;
	}

	/** The access of a property by name; the base offers none. */
	public PropertyAccess getPropertyAccess(String prop) {
		return null;
	}

	public Object getExtraCtrl() {
		return null;
	}

	//-- annotations --//
	public void addAnnotation(String propName, String annotName, Map<String, String[]> annotAttrs) {
		_annots.addAnnotation(propName, annotName, annotAttrs);
	}

	public List<String> getAnnotatedProperties() {
		return _annots.getAnnotatedProperties();
	}

	public List<Annotation> getAnnotations(String propName) {
		return _annots.getAnnotations(propName);
	}

	public List<Annotation> getAnnotations(String propName, String annotName) {
		return _annots.getAnnotations(propName, annotName);
	}

	public Annotation getAnnotation(String propName, String annotName) {
		return _annots.getAnnotation(propName, annotName);
	}

	//-- serialization and cloning --//
	public void sessionWillPassivate(Page page) {
		// Only recurses into the children; ZK also tells this component's activation-aware
		// attributes and listeners.
		for (AbstractComponent c : _chdl)
			c.sessionWillPassivate(page);
	}

	public void sessionDidActivate(Page page) {
		for (AbstractComponent c : _chdl)
			c.sessionDidActivate(page);
	}

	/** Notifies o that the session passivates (no notified listener types in the stand-in). */
	protected void willPassivate(Object o) {
	}

	protected void didActivate(Object o) {
	}

	protected void willSerialize(Object o) {
	}

	protected void didDeserialize(Object o) {
	}

	/** A detached copy with a new uuid, copies of the children, attributes (ComponentCloneListener values give their
	 * own copy), listeners and templates. */
	public Object clone() {
		final AbstractComponent clone;
		try {
			clone = (AbstractComponent) super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new UiException(ex);
		}
		clone._uuid = null;
		clone._page = null;
		clone._parent = null;
		clone._initialized = false;
		clone._chdlView = null;
		clone._attrs = new LinkedHashMap<>();
		_attrs.forEach((k, v) -> clone._attrs.put(k,
			v instanceof ComponentCloneListener ? ((ComponentCloneListener) v).willClone(clone) : v));
		clone._listeners = new LinkedHashMap<>();
		_listeners.forEach((k, v) -> clone._listeners.put(k, new ArrayList<>(v)));
		clone._templates = new HashMap<>(_templates);
		clone._chdl = new ArrayList<>();
		for (AbstractComponent c : _chdl) {
			final AbstractComponent cc = (AbstractComponent) c.clone();
			cc._parent = clone;
			clone._chdl.add(cc);
		}
		return clone;
	}

	public String toString() {
		return getClass().getSimpleName() + "[" + getUuid() + (_id != null ? "#" + _id : "") + "]";
	}
}
