/* Stand-in for the host framework's org.zkoss.zk.ui.impl.PageImpl: a page of a desktop with its root components;
 * its owner is the component that includes it (null for a top-level page). */
package org.zkoss.zk.ui.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.sys.DesktopCtrl;

public class PageImpl implements Page {
	private final Desktop _desktop;
	private final String _uuid;
	private String _id;
	private Component _owner;
	private final List<Component> _roots = new ArrayList<>();

	/** A page added to the desktop. */
	public PageImpl(Desktop desktop) {
		_desktop = desktop;
		_uuid = ((DesktopCtrl) desktop).getNextUuid(this);
		((DesktopCtrl) desktop).addPage(this);
	}

	public String getUuid() {
		return _uuid;
	}

	public String getId() {
		return _id != null ? _id : _uuid;
	}

	public void setId(String id) {
		_id = id;
	}

	public Desktop getDesktop() {
		return _desktop;
	}

	public Component getOwner() {
		return _owner;
	}

	public void setOwner(Component owner) {
		_owner = owner;
	}

	public Collection<Component> getRoots() {
		return Collections.unmodifiableList(_roots);
	}

	public Component getFirstRoot() {
		return _roots.isEmpty() ? null : _roots.get(0);
	}

	/** Called by Component.setPage. */
	public void addRoot(Component comp) {
		_roots.add(comp);
	}

	public void removeRoot(Component comp) {
		_roots.remove(comp);
	}

	public String toString() {
		return "[Page " + getId() + "]";
	}
}
