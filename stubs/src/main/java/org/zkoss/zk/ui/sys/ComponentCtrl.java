/* Stand-in for the host framework's org.zkoss.zk.ui.sys.ComponentCtrl: the host's side of a component (tree hooks,
 * client requests, rendering, client events). */
package org.zkoss.zk.ui.sys;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.metainfo.Annotation;

public interface ComponentCtrl {
	/** Called before a child is added (or moved); throws to refuse it. */
	void beforeChildAdded(Component child, Component refChild);
	/** Called before the parent changes (null: removed); throws to refuse it. */
	void beforeParentChanged(Component parent);
	void onChildAdded(Component child);
	void onChildRemoved(Component child);
	void onPageAttached(Page newpage, Page oldpage);
	void onPageDetached(Page page);
	void sessionWillPassivate(Page page);
	void sessionDidActivate(Page page);
	/** Handles a client request sent to this component. */
	void service(AuRequest request, boolean everError);
	/** Whether the component was rendered while attached to a page. */
	boolean isInitialized();
	/** Renders this component and its children in the stand-in's plain format: the rendered properties, plus
	 * "$type" (class name), "$uuid" and "$children" (list of the children's maps, when there are any). */
	Map<String, Object> redraw() throws IOException;
	/** The client events registered with addClientEvent for this class and its superclasses, with their flags. */
	Map<String, Integer> getClientEvents();
	Object getExtraCtrl();
	/** The names of the properties (or events) that have annotations, such as @bind(vm.name) on "name". */
	List<String> getAnnotatedProperties();
	List<Annotation> getAnnotations(String propName);
	/** The first annotation of the name on the property, or null. */
	Annotation getAnnotation(String propName, String annotName);
}
