/* Stand-in for the host framework's org.zkoss.zul.ListModelList: a list model backed by a list; changes through the
 * List methods fire the matching ListDataEvents. */
package org.zkoss.zul;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.zkoss.zul.event.ListDataEvent;

public class ListModelList<E> extends AbstractListModel<E> implements List<E> {
	private final List<E> _list;
	private final List<E> _view = new AbstractList<E>() {
		public E get(int j) {
			return _list.get(j);
		}

		public int size() {
			return _list.size();
		}

		public E set(int j, E e) {
			final E old = _list.set(j, e);
			fireEvent(ListDataEvent.CONTENTS_CHANGED, j, j);
			return old;
		}

		public void add(int j, E e) {
			_list.add(j, e);
			fireEvent(ListDataEvent.INTERVAL_ADDED, j, j);
		}

		public E remove(int j) {
			final E old = _list.remove(j);
			removeFromSelection(old);
			fireEvent(ListDataEvent.INTERVAL_REMOVED, j, j);
			return old;
		}
	};

	public ListModelList() {
		_list = new ArrayList<>();
	}

	public ListModelList(Collection<? extends E> c) {
		_list = new ArrayList<>(c);
	}

	@SafeVarargs
	public ListModelList(E... array) {
		_list = new ArrayList<>(List.of(array));
	}

	public E getElementAt(int j) {
		return _list.get(j);
	}

	public int getSize() {
		return _list.size();
	}

	//-- List, through the firing view --//
	public int size() { return _view.size(); }
	public boolean isEmpty() { return _view.isEmpty(); }
	public boolean contains(Object o) { return _view.contains(o); }
	public Iterator<E> iterator() { return _view.iterator(); }
	public Object[] toArray() { return _view.toArray(); }
	public <T> T[] toArray(T[] a) { return _view.toArray(a); }
	public boolean add(E e) { return _view.add(e); }
	public boolean remove(Object o) { return _view.remove(o); }
	public boolean containsAll(Collection<?> c) { return _view.containsAll(c); }
	/**
	 * Adding a collection fires one INTERVAL_ADDED event per element in this stub (AbstractList
	 * adds them one at a time), where the framework's ListModelList fires a single event for the
	 * whole added range.
	 */
	public boolean addAll(Collection<? extends E> c) { return _view.addAll(c); }
	public boolean addAll(int j, Collection<? extends E> c) { return _view.addAll(j, c); }
	public boolean removeAll(Collection<?> c) { return _view.removeAll(c); }
	public boolean retainAll(Collection<?> c) { return _view.retainAll(c); }
	/**
	 * Clearing fires one INTERVAL_REMOVED event per element here, where the framework fires one
	 * for 0..size-1.
	 */
	public void clear() { _view.clear(); }
	public E get(int j) { return _view.get(j); }
	public E set(int j, E e) { return _view.set(j, e); }
	public void add(int j, E e) { _view.add(j, e); }
	public E remove(int j) { return _view.remove(j); }
	public int indexOf(Object o) { return _view.indexOf(o); }
	public int lastIndexOf(Object o) { return _view.lastIndexOf(o); }
	public ListIterator<E> listIterator() { return _view.listIterator(); }
	public ListIterator<E> listIterator(int j) { return _view.listIterator(j); }
	public List<E> subList(int from, int to) { return _view.subList(from, to); }

	public boolean equals(Object o) {
		return this == o || o instanceof List && _list.equals(o);
	}

	public int hashCode() {
		return _list.hashCode();
	}

	public String toString() {
		return _list.toString();
	}
}
