/* Stand-in for the host framework's org.zkoss.zk.ui.event.SelectEvent: a selection made at the client, with the
 * selected, previously selected and unselected items and model objects. */
package org.zkoss.zk.ui.event;

import java.util.Set;

import org.zkoss.zk.ui.Component;

public class SelectEvent<T extends Component, E> extends Event {
	private final Set<T> _selectedItems, _prevSelectedItems, _unselectedItems;
	private final Set<E> _selectedObjects, _prevSelectedObjects, _unselectedObjects;
	private final Component _ref;
	private final int _keys;

	/** keys: the AuRequests key flags. */
	public SelectEvent(String name, Component target, Set<T> selectedItems, Set<T> previousSelectedItems,
			Set<T> unselectedItems, Set<E> selectedObjects, Set<E> previousSelectedObjects,
			Set<E> unselectedObjects, Component ref, Object data, int keys) {
		super(name, target, data);
		_selectedItems = selectedItems;
		_prevSelectedItems = previousSelectedItems;
		_unselectedItems = unselectedItems;
		_selectedObjects = selectedObjects;
		_prevSelectedObjects = previousSelectedObjects;
		_unselectedObjects = unselectedObjects;
		_ref = ref;
		_keys = keys;
	}

	public Set<T> getSelectedItems() {
		return _selectedItems;
	}

	public Set<T> getPreviousSelectedItems() {
		return _prevSelectedItems;
	}

	public Set<T> getUnselectedItems() {
		return _unselectedItems;
	}

	public Set<E> getSelectedObjects() {
		return _selectedObjects;
	}

	public Set<E> getPreviousSelectedObjects() {
		return _prevSelectedObjects;
	}

	public Set<E> getUnselectedObjects() {
		return _unselectedObjects;
	}

	public Component getReference() {
		return _ref;
	}

	public int getKeys() {
		return _keys;
	}
}
