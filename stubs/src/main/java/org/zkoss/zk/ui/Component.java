/* Stand-in for the host framework's org.zkoss.zk.ui.Component: a node of the component tree, with uuid, id, parent,
 * live child list, page/desktop, attributes, event listeners, templates and visibility. */
package org.zkoss.zk.ui;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.util.Template;

public interface Component extends Serializable, Cloneable {
	String getUuid();
	String getId();
	void setId(String id);

	Desktop getDesktop();
	Page getPage();
	/** Attaches this root component to a page (null detaches); only for components without a parent. */
	void setPage(Page page);

	Component getParent();
	void setParent(Component parent);
	/** The live list of children: adding and removing go through insertBefore and removeChild. */
	<T extends Component> List<T> getChildren();
	Component getFirstChild();
	Component getLastChild();
	Component getNextSibling();
	Component getPreviousSibling();
	boolean insertBefore(Component newChild, Component refChild);
	boolean appendChild(Component child);
	boolean removeChild(Component child);
	/** Removes this component from its parent, or from its page if it is a root. */
	void detach();

	Object getAttribute(String name);
	/** With recurse, looks up the ancestors too when this component has no such attribute. */
	Object getAttribute(String name, boolean recurse);
	Object setAttribute(String name, Object value);
	Object removeAttribute(String name);
	boolean hasAttribute(String name);
	Map<String, Object> getAttributes();

	boolean addEventListener(String evtnm, EventListener<? extends Event> listener);
	boolean removeEventListener(String evtnm, EventListener<? extends Event> listener);
	Iterable<EventListener<? extends Event>> getEventListeners(String evtnm);

	Template getTemplate(String name);
	Template setTemplate(String name, Template template);

	boolean isVisible();
	/** Returns the previous visibility. */
	boolean setVisible(boolean visible);

	/** Asks for this component to be rendered again at the end of the execution. */
	void invalidate();
	/** Applies the properties of the component's definition (the stand-in has no definitions: nothing to apply). */
	void applyProperties();
	Object clone();
}
