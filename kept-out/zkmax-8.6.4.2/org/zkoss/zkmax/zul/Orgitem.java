package org.zkoss.zkmax.zul;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;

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
 * An orgitem.
 */
public class Orgitem extends XulElement implements Disable {

	private Orgnode _orgnode;
	private Orgchildren _orgchildren;
	/** The value. */
	private Object _value;
	private boolean _disabled;

	private boolean _open = true;

    private boolean _selectable = true;
    private boolean _selected;
	private boolean _loaded;

    private boolean _rendered;

	static {
		addClientEvent(Orgitem.class, "onOpen", CE_IMPORTANT);
	}
	
	/** Default constructor. */
	public Orgitem() {}

	/** Constructor with the label for the orgitem.
	 *
	 * @param label the label for this orgitem.
	 */
	public Orgitem(String label) {
		setLabel(label);
	}

	/** Constructor with label and value for the orgitem.
	 *
	 * @param label the label for this orgitem.
	 * @param value the value for this orgitem.
	 */
	public Orgitem(String label, Object value) {
		setLabel(label);
		setValue(value);
	}

	/** Returns whether it is selectable.
	 * <p>Default: true.
	 */
	public boolean isSelectable() {
		return _selectable;
	}

	/** Sets whether it is selectable.
	 */
	public void setSelectable(boolean selectable) {
		if (_selectable != selectable) {
			_selectable = selectable;
			if (!_selectable) setSelected(false);
			smartUpdate("selectable", selectable);
		}
	}

	public boolean isDisabled() {
		return _disabled;
	}

	public void setDisabled(boolean disabled) {
		if (_disabled != disabled) {
			_disabled = disabled;
			smartUpdate("disabled", disabled);
		}
	}

    public boolean isRendered() {
        return _rendered;
    }

    void setRendered(boolean rendered) {
        if (_rendered != rendered) {
            _rendered = rendered;
        }
    }

	public boolean isLoaded() {
		return _loaded;
	}

	/**
	 * Sets whether this orgitem has been loaded and updates the client.
	 */
	void setLoaded(boolean loaded) {
		if (_loaded != loaded) {
			_loaded = loaded;
			smartUpdate("loaded", _loaded);
		}
	}

	/**
	 * Returns the index of the item in the current parent (aka.
	 * {@link #getParent}).
	 */
	public int getIndex() {
		// Throws NullPointerException when the item has no parent; callers must only ask for the
		// index of an attached item.
		final List siblings = getParent().getChildren();
		return siblings.indexOf(this);
	}

	/** Returns the orgchildren belonging to this orgitem, or null
	 * if there is none.
	 */
	public Orgchildren getOrgchildren() {
		return _orgchildren;
	}

	/** Returns if this orgitem is a container, i.e., having a orgchildren.
	 */
	public boolean isContainer() {
		return _orgchildren != null;
	}

	/** Returns whether this orgitem is empty, i.e., not containable or empty
	 * (so no child orgitem).
	 */
	public boolean isEmpty() {
		return _orgchildren == null || _orgchildren.getChildren().isEmpty();
	}

	/**
	 * Returns the nesting level of this item.
	 * <p>
	 * Note: The items directly under the {@link Organigram} are at level 0.
	 */
	public int getLevel() {
		// Walks two parents per level, since an item sits in an Orgchildren that sits in an
		// Orgitem or in the Organigram. An item under root Orgchildren is level 0; one under that
		// item's Orgchildren is level 1.
		int level = 0;
		Component comp = this;
		for (;;) {
			comp = comp.getParent();
			if (comp == null) return level;

			comp = comp.getParent();
			if (comp == null || comp instanceof Organigram) return level;

			++level;
		}
	}
	/** Returns the value of this orgitem, or null
	 * if no value was assigned to.
	 *
	 * <p>The value is usually application dependent, and it can be retrieved
	 * by the event listener for a particular purpose.
	 */
	public <T> T getValue() {
		return (T)_value;
	}
	/** Sets the value of this orgitem.
	 */
	public <T> void setValue(T value) {
		_value = value;
	}

	/** Returns whether this element is open.
	 *
	 * <p>Default: true.
	 */
	public boolean isOpen() {
		return _open;
	}
	/** Sets whether this element is open.
	 */
 	public void setOpen(boolean open) {
 		if (_open != open) {
 			_open = open;
 			smartUpdate("open", _open);
 			// Opening adds the descendants' visible count to the ancestors and closing subtracts
 			// it. The item itself stays counted either way.
 			if (_orgchildren != null)
 				addVisibleItemCount(_open? _orgchildren.getVisibleItemCount(): -_orgchildren.getVisibleItemCount());
			Organigram organigram = getOrganigram();
	    	// With a model, children are rendered lazily the first time the item is opened.
	    	if (organigram != null && organigram.getModel() != null &&
 					_open && !isLoaded()) {
 				organigram.renderItem(this);
			}
	    }
	}
	/** Returns whether this orgitem is selected
	 */
	public boolean isSelected() {
		return _selected;
	}
	/** Sets whether this orgitem is selected.
	 */
	public void setSelected(boolean selected) {
		// When attached, the organigram decides selection so single-select mode can clear other
		// items; it is expected to call setSelectedDirectly.
		if (_selected != selected) {
			final Organigram organigram = getOrganigram();
			if (organigram != null)
				organigram.toggleItemSelection(this);
			else
				_selected = selected;
		}
	}
	/** Sets the selection state without notifying the organigram. */
	void setSelectedDirectly(boolean selected) {
		_selected = selected;
	}

	/** Returns the label of the orgnode of this orgitem.
	 * <p>Default: null.
	 */
	public String getLabel() {
		return _orgnode != null ? _orgnode.getLabel(): null;
	}
	/** Sets the label of this orgitem.
	 *
	 * <p>The label of an orgitem is stored in an internal, automatic-created
	 * orgnode.
	 *
	 * @param label the label to be displayed.
	 */
	public void setLabel(String label) {
		autoOrgnode().setLabel(label);
	}
	/**
	 * The orgnode is created on first label or image set and placed before any existing
	 * orgchildren, so the orgnode always stays the first child.
	 */
	private Orgnode autoOrgnode() {
		if (_orgnode == null) {
			final Orgnode node = new Orgnode();
			node.applyProperties();
			if (getOrgchildren() != null)
				insertBefore(node, _orgchildren);
			else
				node.setParent(this);
		}
		return _orgnode;
	}
	public String getImage() {
		return _orgnode != null ? _orgnode.getImage() : null;
	}
	public void setImage(String image) {
		autoOrgnode().setImage(image);
	}
	/** Returns the Organigram that this orgitem belongs to, or null
	 * if it is not attached to any.
	 */
	public Organigram getOrganigram() {
		Component comp = this;
		while ((comp = comp.getParent()) != null) {
			if (comp instanceof Organigram)
				return (Organigram)comp;
		}
		return null;
	}

	/** Returns the parent orgitem that contains this orgitem, or null
	 * if parent orgitem doesn't exist.
	 */
	public Orgitem getParentItem() {
		final Component chl = getParent();
		final Component p = chl != null ? chl.getParent(): null;
		return p instanceof Orgitem ? (Orgitem)p: null;
	}

	public boolean setVisible(boolean visible) {
		if (isVisible() != visible) {
			smartUpdate("visible", visible);
			// Hiding or showing an open container changes the count by itself plus its visible
			// descendants. For example, three visible descendants give a change of 4; a closed
			// item gives 1.
			int count = 	isOpen() && _orgchildren != null ?
							_orgchildren.getVisibleItemCount()+1: 1;
			if (visible) {
				// The count is added after becoming visible and subtracted before hiding, because
				// addVisibleItemCount only propagates while this item is visible.
				final boolean ret = super.setVisible(visible);
				addVisibleItemCount(count);
				return ret;
			}else {
				addVisibleItemCount(-count);
				return super.setVisible(visible);
			}
		}
		// When nothing changes, the requested value is returned, which also equals the current
		// visibility.
		return visible;
	}

	public int getVisibleItemCount() {
		// Counts this item plus its visible descendants only while it is open; a hidden item
		// counts 0.
		return isVisible()?
			1 + (_open ?
				(_orgchildren != null?
					_orgchildren.getVisibleItemCount(): 0): 0): 0;
	}
	void addVisibleItemCount(int count) {
		final Orgchildren orgchildren = (Orgchildren)getParent();
		if (orgchildren != null && isVisible())
			orgchildren.addVisibleItemCount(count);
	}
	public void beforeParentChanged(Component parent) {
		if (parent != null && !(parent instanceof Orgchildren))
			throw new UiException("Wrong parent: "+parent);
		super.beforeParentChanged(parent);
	}
	public void setParent(Component parent) {
		final Component oldp = getParent();
		if (oldp == parent)
			return; //nothing changed

		// The old organigram must be looked up before the move, because getOrganigram follows the
		// new parent chain afterwards.
		final Organigram oldOrganigram = oldp != null ? getOrganigram(): null;
		super.setParent(parent); //might throw an exception if not allowed
		if (oldOrganigram != null) {
			oldOrganigram.onOrgitemRemoved(this);
		}
		if (parent != null) {
			final Organigram organigram = getOrganigram();
			if (organigram != null) {
				organigram.onOrgitemAdded(this);
			}
		}
	}
	public void beforeChildAdded(Component child, Component insertBefore) {
		if (child instanceof Orgnode) {
			if (_orgnode != null && _orgnode != child)
				throw new UiException("Only one orgnode is allowed: "+this);
		} else if (child instanceof Orgchildren) {
			if (_orgchildren != null && _orgchildren != child)
				throw new UiException("Only one orgchildren is allowed: "+this);
		} else {
			throw new UiException("Unsupported child for Orgitem: "+child);
		}
		super.beforeChildAdded(child, insertBefore);
	}
	/** Inserts the child and keeps track of the orgnode and
	 * orgchildren of this orgitem.
	 */
	public boolean insertBefore(Component newChild, Component refChild) {
		if (newChild instanceof Orgnode) {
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
		if (child instanceof Orgchildren && isOpen()) {
			// A newly attached orgchildren adds its visible items to the ancestors only while the
			// item is open, like the subtraction in onChildRemoved. _orgchildren is set only after
			// the child is added.
			addVisibleItemCount(((Orgchildren) child).getVisibleItemCount());
		}
	}
	public void onChildRemoved(Component child) {
		if (child instanceof Orgnode)
			_orgnode =  null;
		else if (child instanceof Orgchildren) {
			// The subtraction happens before the field is cleared, because getVisibleItemCount is
			// read from it.
			if (isOpen())
				addVisibleItemCount(-_orgchildren.getVisibleItemCount());
			_orgchildren = null;
		}
		super.onChildRemoved(child);
	}

	public Object clone() {
		final Orgitem clone = (Orgitem)super.clone();
		int cnt = 0;
		if (clone._orgnode != null) ++cnt;
		if (clone._orgchildren != null) ++cnt;
		// The clone's fields still point at the original's children, so they are rebound to the
		// cloned children. cnt stops the scan once both are found.
		if (cnt > 0) clone.afterUnmarshal(cnt);
		return clone;
	}
	private void afterUnmarshal(int cnt) {
		for (Component child: getChildren()) {
			if (child instanceof Orgnode) {
				_orgnode = (Orgnode)child;
				if (--cnt == 0) break;
			} else if (child instanceof Orgchildren) {
				_orgchildren = (Orgchildren)child;
				if (--cnt == 0) break;
			}
		}
	}
	//Serializable//
	private void readObject(ObjectInputStream s)
	throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		// A count of -1 never reaches 0 when decremented, so every child is scanned after
		// deserialization.
		afterUnmarshal(-1);
	}

	// super//
	protected void renderProperties(ContentRenderer renderer) throws IOException {
		org.zkoss.zkex.rt.Runtime.init(this);
		super.renderProperties(renderer);

		render(renderer, "selected", isSelected());
		render(renderer, "disabled", isDisabled());
		render(renderer, "label", getLabel());
		render(renderer, "loaded", isLoaded());
		// Open and selectable are sent only when false, because true is the default.
		if (!isOpen()) renderer.render("open", false);
		if (!isSelectable()) renderer.render("selectable", false);
	}

	public void service(AuRequest request, boolean everError) {
		final String cmd = request.getCommand();
		if ("onOpen".equals(cmd)) {
			boolean open = ((Boolean) request.getData().get("open")).booleanValue();
			//when the node is opened, render its children
			Organigram organigram = getOrganigram();
			boolean optimized = false;
			if (organigram != null && organigram.getModel() != null) {
				if (open && !isLoaded()) {
					organigram.renderItem(this);
					// from performance's viewpoint, invalidate is better than response in many items situation
					if(_orgchildren != null && _orgchildren.getChildren().size() >= 5) {
						invalidate();
					}
				}
				TreeModel dataModel = organigram.getModel();
				if (dataModel instanceof TreeOpenableModel) {
					int[] path = organigram.getOrgitemPath(organigram, this);
					// An openable model records the open path. When it reports success, the
					// visible count is not adjusted here.
					optimized =  open ? 
							((TreeOpenableModel) dataModel).addOpenPath(path) : 
							((TreeOpenableModel) dataModel).removeOpenPath(path);						
				}
			}
			
			if(!optimized) {
				if (_orgchildren != null && super.isVisible()) { //if optimized, don't need to do this
					if (open) {
						addVisibleItemCount(_orgchildren.getVisibleItemCount());
					} else {
						addVisibleItemCount(-_orgchildren.getVisibleItemCount());
					}
				}
			}
			// The client has already changed its state, so the field is set directly without
			// smartUpdate.
			_open = open;
			Events.postEvent(new OpenEvent("onOpen", this, open));
		} else
			super.service(request, everError);
	}

	public String getZclass() {
		return _zclass == null ? "z-orgitem" : _zclass;
	}
}
