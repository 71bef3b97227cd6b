package org.zkoss.zkmax.zul;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zul.impl.XulElement;

/**
 * Child of a {@link Orgitem} denoting there are children of the {@link Orgitem}.
 * 
 */
public class Orgchildren extends XulElement {
	private int _visibleItemCount;

	public Orgchildren() {
	}

	/** Returns the organigram that this orgchildren belongs to. */
	public Organigram getOrganigram() {
		// Walks up through any depth of Orgitem and Orgchildren nesting; null when not under an
		// Organigram.
		for (Component p = this; (p = p.getParent()) != null;)
			if (p instanceof Organigram)
				return (Organigram) p;
		return null;
	}

	/** Returns a readonly, live collection of all orgitems, including nested ones. */
	public Collection<Orgitem> getItems() {
		// Reads the children on every call, so later changes are seen; remove always throws.
		return new AbstractCollection<Orgitem>() {
			public int size() {
				return Orgchildren.this.getItemCount();
			}

			public boolean isEmpty() {
				// Checks direct children only, which is empty exactly when the nested count is
				// zero.
				return Orgchildren.this.getChildren().isEmpty();
			}

			public Iterator<Orgitem> iterator() {
				return new Iterator<Orgitem>() {
					private final Iterator<Component> _it;
					private Iterator<Orgitem> _sub;

					{
						_it = Orgchildren.this.getChildren().iterator();
					}

					public boolean hasNext() {
						return _sub != null && _sub.hasNext() || _it.hasNext();
					}

					// Depth-first pre-order: an item first, then all of its nested items, then its
					// next sibling.
					public Orgitem next() {
						if (_sub != null && _sub.hasNext())
							return _sub.next();

						final Orgitem item = (Orgitem) _it.next();
						final Orgchildren children = item.getOrgchildren();
						// The sub-iterator is taken after the item is returned from the outer
						// iterator, so the item comes before its descendants.
						_sub = children != null ? children.getItems().iterator() : null;
						return item;
					}

					public void remove() {
						throw new UnsupportedOperationException("readonly");
					}
				};
			}
		};
	}

	/**
	 * Returns the number of all orgitems, including nested ones.
	 */
	public int getItemCount() {
		// Counts each direct item plus all of its descendants, visible or not.
		int sz = 0;
		for (final Iterator it = getChildren().iterator(); it.hasNext();) {
			final Orgitem item = (Orgitem) it.next();
			final Orgchildren children = item.getOrgchildren();
			if (children != null)
				sz += children.getItemCount();
			++sz;
		}
		return sz;
	}

	/** Returns the number of visible {@link Orgitem}. */
	public int getVisibleItemCount() {
		return _visibleItemCount;
	}

	/**
	 * Adds the visible item count (could be negative).
	 * <p>
	 * Called when a new orgitem is added or removed, or some orgitems are shown or
	 * hidden
	 */
	void addVisibleItemCount(int count) {
		// A zero change is skipped so ancestors are not walked for nothing.
		if (count == 0)
			return;

		final Component parent = getParent();
		// The change travels up only through open items; a closed parent keeps its own count but
		// passes nothing higher.
		if (parent instanceof Orgitem && ((Orgitem) parent).isOpen())
			((Orgitem) parent).addVisibleItemCount(count);
		_visibleItemCount += count;
	}

	// -- Component --//
	public void onChildAdded(Component child) {
		super.onChildAdded(child);
		// A newly added item brings its whole visible subtree into the count; removal subtracts
		// the same amount.
		addVisibleItemCount(((Orgitem) child).getVisibleItemCount());
	}

	public void onChildRemoved(Component child) {
		super.onChildRemoved(child);
		addVisibleItemCount(-((Orgitem) child).getVisibleItemCount());
	}

	public void beforeParentChanged(Component parent) {
		if (parent != null && !(parent instanceof Organigram) && !(parent instanceof Orgitem))
			throw new UiException("Wrong parent: " + parent);
		super.beforeParentChanged(parent);
	}

	public void setParent(Component parent) {
		final Component oldp = getParent();
		if (oldp == parent)
			return;

		// The old Organigram must be found before the parent changes, since it can't be reached
		// afterward.
		final Organigram oldOrganigram = oldp != null ? getOrganigram() : null;
		super.setParent(parent);
		if (oldOrganigram != null)
			oldOrganigram.onOrgchildrenRemoved(this);
		if (parent != null) {
			Organigram organigram = getOrganigram();
			if (organigram != null)
				organigram.onOrgchildrenAdded(this);
		}
	}

	public void beforeChildAdded(Component child, Component insertBefore) {
		if (!(child instanceof Orgitem))
			throw new UiException("Unsupported child for orgchildren: " + child);
		super.beforeChildAdded(child, insertBefore);
	}

	public String getZclass() {
		return _zclass == null ? "z-orgchildren" : _zclass;
	}

	/**
	 * Width and hflex are ignored here; the call has no effect.
	 */
	public void setHflex(String hflex) {
	}

	public void setWidth(String width) {
	}
}
