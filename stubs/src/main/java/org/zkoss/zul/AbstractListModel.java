/* Stand-in for the host framework's org.zkoss.zul.AbstractListModel: keeps the listeners and the selection of a
 * list model and fires its ListDataEvents. */
package org.zkoss.zul;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.zkoss.zul.event.ListDataEvent;
import org.zkoss.zul.event.ListDataListener;
import org.zkoss.zul.ext.Selectable;

public abstract class AbstractListModel<E> implements ListModel<E>, Selectable<E>, Serializable {
	private transient List<ListDataListener> _listeners = new ArrayList<>();
	private final Set<E> _selection = new LinkedHashSet<>();
	private boolean _multiple;

	public void addListDataListener(ListDataListener l) {
		if (l == null)
			throw new NullPointerException();
		_listeners.add(l);
	}

	public void removeListDataListener(ListDataListener l) {
		_listeners.remove(l);
	}

	protected void fireEvent(int type, int index0, int index1) {
		final ListDataEvent evt = new ListDataEvent(this, type, index0, index1);
		for (ListDataListener l : new ArrayList<>(_listeners))
			l.onChange(evt);
	}

	public Set<E> getSelection() {
		return Collections.unmodifiableSet(_selection);
	}

	public void setSelection(Collection<? extends E> selection) {
		_selection.clear();
		// With multiple off, this stub keeps only the first item of the collection and drops the
		// rest without a word; ZK's AbstractListModel throws IllegalArgumentException when more
		// than one item is given in that case.
		for (E o : selection)
			if (_multiple || _selection.isEmpty())
				_selection.add(o);
		fireEvent(ListDataEvent.SELECTION_CHANGED, -1, -1);
	}

	public boolean isSelected(Object obj) {
		return _selection.contains(obj);
	}

	public boolean isSelectionEmpty() {
		return _selection.isEmpty();
	}

	/** Adds obj to the selection (replacing it unless multiple). */
	public boolean addToSelection(E obj) {
		if (_selection.contains(obj))
			return false;
		if (!_multiple)
			_selection.clear();
		_selection.add(obj);
		fireEvent(ListDataEvent.SELECTION_CHANGED, -1, -1);
		return true;
	}

	public boolean removeFromSelection(Object obj) {
		if (!_selection.remove(obj))
			return false;
		fireEvent(ListDataEvent.SELECTION_CHANGED, -1, -1);
		return true;
	}

	public void clearSelection() {
		if (!_selection.isEmpty()) {
			_selection.clear();
			fireEvent(ListDataEvent.SELECTION_CHANGED, -1, -1);
		}
	}

	public void setMultiple(boolean multiple) {
		if (_multiple != multiple) {
			_multiple = multiple;
			fireEvent(ListDataEvent.MULTIPLE_CHANGED, -1, -1);
		}
	}

	public boolean isMultiple() {
		return _multiple;
	}

	private void readObject(java.io.ObjectInputStream s) throws java.io.IOException, ClassNotFoundException {
		s.defaultReadObject();
		_listeners = new ArrayList<>();
	}
}
