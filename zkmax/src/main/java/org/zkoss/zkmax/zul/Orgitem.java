package org.zkoss.zkmax.zul;

import java.io.IOException;
import java.io.ObjectInputStream;

import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.OpenEvent;
import org.zkoss.zk.ui.ext.Disable;
import org.zkoss.zk.ui.sys.ContentRenderer;
import org.zkoss.zul.TreeModel;
import org.zkoss.zul.ext.TreeOpenableModel;
import org.zkoss.zul.impl.XulElement;

/**
 * The organization-view item
 *
 * <p>Default {@link #getZclass()}: z-orgitem.
 *
 */
public class Orgitem extends XulElement implements Disable {
	private Orgnode _orgnode;
	private Orgchildren _orgchildren;
	private Object _value;
	private boolean _disabled;
	private boolean _open = true, _selectable = true, _selected, _loaded, _rendered;

	static {
		// onOpen is registered as important, so the client sends it to the server.
		addClientEvent(Orgitem.class, "onOpen", CE_IMPORTANT);
	}

	public Orgitem() {
	}
	public Orgitem(String label) {
		setLabel(label);
	}
	public Orgitem(String label, Object value) {
		setLabel(label);
		setValue(value);
	}

	/** Returns whether this item is selectable
	 * by UI manipulation.
	 * <p>Default: true.
	 */
	public boolean isSelectable() {
		return _selectable;
	}

	/** Sets whether this item is selectable
	 * by UI manipulation.
	 */
	public void setSelectable(boolean selectable) {
		if (_selectable != selectable) {
			_selectable = selectable;
			// Making an item unselectable also deselects it.
			if (!_selectable) setSelected(false);
			smartUpdate("selectable", selectable);
		}
	}

	/** Returns whether it is disabled.
	 * <p>Default: false.
	 */
	public boolean isDisabled() {
		return _disabled;
	}
	/** Sets whether it is disabled.
	 */
	public void setDisabled(boolean disabled) {
		if (_disabled != disabled) {
			_disabled = disabled;
			smartUpdate("disabled", disabled);
		}
	}

	/** Returns whether it is rendered.
	 */
	public boolean isRendered() {
		return _rendered;
	}
	/** Sets whether it is rendered.
	 */
	/*package*/ void setRendered(boolean rendered) {
		if (_rendered != rendered) {
			_rendered = rendered;
		}
	}
	/** Returns whether it is loaded.
	 */
	public boolean isLoaded() {
		return _loaded;
	}
	/** Sets whether it is loaded.
	 */
	/*package*/ void setLoaded(boolean loaded) {
		if (_loaded != loaded) {
			_loaded = loaded;
			smartUpdate("loaded", _loaded);
		}
	}

	/**
	 * Returns the index of this item in the parent orgchildren.
	 */
	public int getIndex() {
		// This requires a parent; the index is this item's position in the parent's child list.
		return getParent().getChildren().indexOf(this);
	}

	/** Returns the Orgchildren object.
	 * <p>Note: it is null if {@link #isContainer} returns false.
	 */
	public Orgchildren getOrgchildren() {
		return _orgchildren;
	}

	/** Returns the Orgnode object.
	 * <p>Note: it is null if no orgnode has been added.
	 */
	public Orgnode getOrgnode() {
		return _orgnode;
	}
	

	/** Returns whether it is a container.
	 * In other words, whether the orgitem container would contain orgchildren.
	 * <p>If it is a container, it does not necessary contain any children.
	 * To test if it is empty, use {@link #isEmpty}.
	 */
	public boolean isContainer() {
		return _orgchildren != null;
	}

	/** Returns whether this org item has no child items.
	 * It also works when this org item is not a container.
	 */
	public boolean isEmpty() {
		return _orgchildren == null || _orgchildren.getChildren().isEmpty();
	}

	/** Returns the level of this Org-item, starting from 0.
	 */
	public int getLevel() {
		int j = 0;
		// Each level climbs two parents: the Orgchildren, then the Orgitem that owns it. The loop
		// stops at the root or at the Organigram, so an item in the organigram's top Orgchildren
		// is level 0 and its child items are level 1.
		for (Component item = this;;) {
			Component orgchildren = item.getParent();
			if (orgchildren == null) break;
			if ((item = orgchildren.getParent()) == null
			|| item instanceof Organigram) break;
			++j;
		}
		return j;
	}

	/** Returns the value of this item.
	 * <p>Default: null.
	 * <p>The value is used to associate an object to this org-item.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getValue() {
		return (T) _value;
	}
	/** Sets the value of this item.
	 */
	public <T> void setValue(T value) {
		_value = value;
	}

	/** Returns whether this item is open.
	 * <p>Default: true.
	 */
	public boolean isOpen() {
		return _open;
	}
	/** Opens or closes this item.
	 * <p>If the item is closed, all children (and descendant) will be collapsed.
	 */
	public void setOpen(boolean open) {
		if (_open != open) {
			_open = open;
			smartUpdate("open", _open);

			if (_orgchildren != null) {
				// Opening adds the descendants' visible count to the ancestors and closing
				// subtracts it; e.g. 3 visible descendants give +3 or -3.
				addVisibleItemCount((_open ? 1: -1) * _orgchildren.getVisibleItemCount());
			}
			//update tree data to keep consistent if open is invoked by server
			Organigram organigram = getOrganigram();
			if (organigram != null) {
				TreeModel model = organigram.getModel();
				if (model != null) {
					// With a tree model, opening an item whose children are not yet loaded renders
					// them on demand.
					if (_open && !isLoaded()) {
						organigram.renderItem(this);
					}
				}
			}
		}
	}

	/** Returns whether it is selected.
	 */
	public boolean isSelected() {
		return _selected;
	}
	/** Selects or unselects this item.
	 */
	public void setSelected(boolean selected) {
		if (_selected != selected) {
			Organigram organigram = getOrganigram();
			// Inside an organigram, selection goes through the organigram. Toggling is correct
			// here because selected differs from the current state.
			if (organigram != null)
				organigram.toggleItemSelection(this);
			else
				_selected = selected;
		}
	}
	/*package*/ void setSelectedDirectly(boolean selected) {
		_selected = selected;
	}

	/** Returns the label, i.e.,the label attribute of {@link Orgnode}.
	 *
	 * <p>Default: null.
	 * <p>Note: if Orgnode is null ({@link #getOrgnode()} returns null),
	 * null is returned.
	 */
	public String getLabel() {
		return _orgnode != null ? _orgnode.getLabel(): null;
	}
	/** Sets the label, i.e.the label attribute of {@link Orgnode}.
	 * <p>It is a shortcut to {@link Orgnode#setLabel(String)}.
	 * It configures Orgnode properly if necessary.
	 */
	public void setLabel(String label) {
		autoOrgnode().setLabel(label);
	}

	private Orgnode autoOrgnode() {
		// The Orgnode is created on first use and placed ahead of any Orgchildren.
		if (_orgnode == null) {
			final Orgnode node = new Orgnode();
			node.applyProperties();
			if (getOrgchildren() != null)
				insertBefore(node, _orgchildren);
			else
				node.setParent(this);
		}
		// _orgnode is assigned when the node is attached through insertBefore.
		return _orgnode;
	}

	/** Returns the image, i.e.,the image attribute of {@link Orgnode}.
	 *
	 * <p>Default: null.
	 * <p>Note: if Orgnode is null ({@link #getOrgnode()} returns null),
	 * null is returned.
	 */
	public String getImage() {
		return _orgnode != null ? _orgnode.getImage(): null;
	}
	/** Sets the image, i.e.,the image attribute of {@link Orgnode}.
	 *
	 * <p>It is a shortcut to {@link Orgnode#setImage(String)}.
	 * It configures Orgnode properly if necessary.
	 */
	public void setImage(String image) {
		autoOrgnode().setImage(image);
	}
	
	/** Returns the owner organigram containing this item.
	 */
	public Organigram getOrganigram() {
		Component p = this;
		while ((p = p.getParent()) != null) {
			if (p instanceof Organigram)
				return (Organigram)p;
		}
		return null;
	}

	/** Returns the parent item, or null if it is not available.
	 */
	public Orgitem getParentItem() {
		final Component p = getParent();
		final Component gp = p != null ? p.getParent(): null;
		return gp instanceof Orgitem ? (Orgitem)gp: null;
	}



	//'hidden'-optimization//
	//-super-//
	/** Sets the visibility of this component.
	 */
	public boolean setVisible(boolean visible) {
		if (isVisible() != visible) {
			smartUpdate("visible", visible);
			// An item counts as itself plus, when open, its visible descendants: open with 3
			// visible descendants counts 4, closed counts 1.
			final int cnt = isOpen() && _orgchildren != null ?
				_orgchildren.getVisibleItemCount() + 1: 1;
			// Order matters because addVisibleItemCount does nothing while this item is hidden.
			// Showing therefore changes visibility before adding, and hiding subtracts before
			// visibility changes.
			if (visible) {
				boolean result = super.setVisible(visible);
				addVisibleItemCount(cnt);
				return result;
			} else {
				addVisibleItemCount(-cnt);
				return super.setVisible(visible);
			}
		}
		// Nothing changed, because the requested visibility already matches the current one.
		return visible;
	}
	public int getVisibleItemCount() {
		return isVisible() ?
			1 + (_open && _orgchildren != null ?
				_orgchildren.getVisibleItemCount(): 0): 0;
	}
	/*package*/ void addVisibleItemCount(int cnt) {
		// A hidden item's subtree is not counted by its parent, so changes inside it are not
		// propagated.
		final Orgchildren orgchildren = (Orgchildren)getParent();
		if (orgchildren == null || !isVisible()) return;
		orgchildren.addVisibleItemCount(cnt);
	}

	//-- super --//
	@Override
	public void beforeParentChanged(Component parent) {
		if (parent != null && !(parent instanceof Orgchildren))
			throw new UiException("Wrong parent: "+parent);
		super.beforeParentChanged(parent);
	}
	@Override
	public void setParent(Component parent) {
		Component oldp = getParent();
		if (oldp == parent)
			return; //nothing changed

		// The old organigram is looked up before reparenting, because it is unreachable
		// afterwards.
		Organigram oldOrganigram = oldp != null ? getOrganigram(): null;
		super.setParent(parent);
		if (oldOrganigram != null)
			oldOrganigram.onOrgitemRemoved(this);
		if (parent != null) {
			final Organigram organigram = getOrganigram();
			if (organigram != null)
				organigram.onOrgitemAdded(this);
		}
	}
	/**
	 * Accepts at most one Orgnode and one Orgchildren as children.
	 */
	@Override
	public void beforeChildAdded(Component child, Component insertBefore) {
		if (child instanceof Orgnode) {
			// Re-adding the same Orgnode or Orgchildren is allowed; a second distinct one is
			// rejected.
			if (_orgnode != null && _orgnode != child)
				throw new UiException("Only one orgnode is allowed: "+this);
		} else if (child instanceof Orgchildren) {
			if (_orgchildren != null && _orgchildren != child)
				throw new UiException("Only one orgchildren is allowed: "+this);
		} else
			throw new UiException("Unsupported child for Orgitem: "+child);

		super.beforeChildAdded(child, insertBefore);
	}
	@Override
	public boolean insertBefore(Component newChild, Component refChild) {
		if (newChild instanceof Orgnode) {
			// The field is updated only if the insertion succeeded.
			if (super.insertBefore(newChild, refChild)) {
				_orgnode = (Orgnode)newChild;
				return true;
			}
		} else if (newChild instanceof Orgchildren) {
			if (super.insertBefore(newChild, refChild)) {
				_orgchildren = (Orgchildren)newChild;
				return true;
			}
		} else {
			return super.insertBefore(newChild, refChild);
		}
		return false;
	}
	public void onChildAdded(Component child) {
		super.onChildAdded(child);

		// _orgchildren is set only after the child is added; a closed item counts its descendants
		// when it is opened.
		if (child instanceof Orgchildren && isOpen())
			addVisibleItemCount(((Orgchildren) child).getVisibleItemCount());
	}
	public void onChildRemoved(Component child) {
		if (child instanceof Orgnode) {
			_orgnode = null;
		} else if (child instanceof Orgchildren) {
			// The count is subtracted while _orgchildren still refers to the removed child.
			if (isOpen()) addVisibleItemCount(-_orgchildren.getVisibleItemCount());
			_orgchildren = null;
		}
		super.onChildRemoved(child);
	}
	public Object clone() {
		final Orgitem clone = (Orgitem)super.clone();
		// The cloned fields still reference the source item's children. cnt is how many must be
		// found again among the clone's children, so the scan can stop early.
		int cnt = 0;
		if (clone._orgnode != null) ++cnt;
		if (clone._orgchildren != null) ++cnt;
		if (cnt > 0) clone.afterUnmarshal(cnt);
		return clone;
	}
	private void afterUnmarshal(int cnt) {
		for (Component child: getChildren()) {
			if (child instanceof Orgnode) {
				_orgnode = (Orgnode)child;
				if (--cnt == 0)
					break;
			} else if (child instanceof Orgchildren){
				_orgchildren = (Orgchildren)child;
				if (--cnt == 0)
					break;
			}
		}
	}

	private void readObject(ObjectInputStream s)
	throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		// Starting from -1, the counter never reaches zero after decrementing, so all children are
		// scanned.
		afterUnmarshal(-1);
	}
	
	protected void renderProperties(ContentRenderer renderer)
	throws IOException {
		org.zkoss.zkex.rt.Runtime.init(this);
		
		super.renderProperties(renderer);
		
		render(renderer, "selected", isSelected());
		render(renderer, "disabled", isDisabled());
		render(renderer, "loaded", isLoaded());
		// open and selectable default to true and are sent only when false.
		if (!isOpen()) renderer.render("open", false);
		if (!isSelectable()) renderer.render("selectable", false);
	}

	/** Processes an AU request.
	 *
	 * <p>Handles onOpen; other commands are passed to the super class.
	 */
	public void service(AuRequest request, boolean everError) {
		final String cmd = request.getCommand();
		if (cmd.equals("onOpen")) {
			final boolean open = (Boolean) request.getData().get("open");
			Organigram organigram = getOrganigram();
			boolean hasOpenableModel = false;
			if (organigram != null) {
				TreeModel model = organigram.getModel();
				
				// load me if necessary
				if (organigram != null && model != null) {
					// Children are loaded lazily on the first open.
					if (open && !isLoaded()) {
						organigram.renderItem(this);
						
						// re-render this item when many children were loaded at once
						if (_orgchildren != null && _orgchildren.getChildren().size() >= 5) {
							invalidate();
						}
					}
				}
				
				if (model instanceof TreeOpenableModel) {
					// update openPath of openable model at server too
					if (model != null) {
						final int[] itemPath = organigram.getOrgitemPath(organigram, this);
						if (open) {
							// hasOpenableModel takes the result of addOpenPath or removeOpenPath;
							// when it is true, the visible count is not adjusted below.
							hasOpenableModel = ((TreeOpenableModel)model).addOpenPath(itemPath);
						} else {
							hasOpenableModel = ((TreeOpenableModel)model).removeOpenPath(itemPath);
						}
					}
				}
			}
			
			// re-calculate visible item count only if no openable model
			// if closing, then reduce count by sub-items visible count
			if (!hasOpenableModel && _orgchildren != null && super.isVisible()) {
				if (open) {
					addVisibleItemCount(_orgchildren.getVisibleItemCount());
				} else {
					addVisibleItemCount(-_orgchildren.getVisibleItemCount());
				}
			}
			
			// _open is assigned directly rather than through setOpen. This means no smartUpdate is
			// sent back to the client that reported the change, and the count is not adjusted
			// twice.
			_open = open;
			
			Events.postEvent(new OpenEvent("onOpen", this, open));
		} else {
			super.service(request, everError);
		}
	}
	
	public String getZclass() {
		return _zclass == null ? "z-orgitem" : _zclass;	
	}
}
