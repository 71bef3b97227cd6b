/* Stand-in for the host framework's AbstractTreeModel: keeps the data listeners and the selected and
 * open paths of a TreeModel, and fires TreeDataEvents when they change. Selection and path look-ups
 * take any node object (the node type of the subclass). */
package org.zkoss.zul;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.zkoss.zul.event.TreeDataEvent;
import org.zkoss.zul.event.TreeDataListener;
import org.zkoss.zul.ext.Selectable;
import org.zkoss.zul.ext.SelectionControl;
import org.zkoss.zul.ext.TreeOpenableModel;
import org.zkoss.zul.ext.TreeSelectableModel;

public abstract class AbstractTreeModel<E> implements TreeModel<E>, TreeSelectableModel, TreeOpenableModel,
		Selectable<E>, Serializable, Cloneable {
	/** A path of child indexes, compared by value. */
	protected static class Path implements Serializable {
		public final int[] path;

		protected Path(int[] path) {
			this.path = path.clone();
		}
		protected Path(Path p) {
			this(p.path);
		}
		public boolean equals(Object o) {
			return o instanceof Path && Arrays.equals(path, ((Path) o).path);
		}
		public int hashCode() {
			return Arrays.hashCode(path);
		}
	}

	private E _root;
	private transient List<TreeDataListener> _listeners = new ArrayList<>();
	private Set<Path> _selection = new LinkedHashSet<>();
	private Set<Path> _opens = new LinkedHashSet<>();
	private boolean _multiple;
	private SelectionControl<E> _ctrl = (SelectionControl<E> & Serializable) obj -> true;

	protected AbstractTreeModel(E root) {
		_root = root;
	}

	public E getRoot() {
		return _root;
	}
	public E getChild(int[] path) {
		E node = _root;
		for (int j = 0; node != null && j < path.length; ++j)
			node = path[j] >= 0 && path[j] < getChildCount(node) ? getChild(node, path[j]) : null;
		return node;
	}
	/** Looks the node up depth first from the root; null if it is not in the tree. */
	public int[] getPath(Object child) {
		return find(_root, child, new ArrayList<>());
	}
	private int[] find(E node, Object child, List<Integer> at) {
		if (java.util.Objects.equals(node, child))
			return at.stream().mapToInt(Integer::intValue).toArray();
		for (int j = 0, n = isLeaf(node) ? 0 : getChildCount(node); j < n; ++j) {
			at.add(j);
			final int[] p = find(getChild(node, j), child, at);
			at.remove(at.size() - 1);
			if (p != null)
				return p;
		}
		return null;
	}

	//-- data listeners --//
	public void addTreeDataListener(TreeDataListener l) {
		_listeners.add(l);
	}
	public void removeTreeDataListener(TreeDataListener l) {
		_listeners.remove(l);
	}
	public List<TreeDataListener> getTreeDataListeners() {
		return _listeners;
	}
	/** Tells every listener; path is the parent's path for interval and content events, else the node's. An added or
	 * removed interval first moves the selected and open paths after it, and drops those under a removed node. */
	public void fireEvent(int type, int[] path, int indexFrom, int indexTo) {
		if (type == TreeDataEvent.INTERVAL_ADDED || type == TreeDataEvent.INTERVAL_REMOVED) {
			_selection = shift(_selection, type == TreeDataEvent.INTERVAL_ADDED, path, indexFrom, indexTo);
			_opens = shift(_opens, type == TreeDataEvent.INTERVAL_ADDED, path, indexFrom, indexTo);
		}
		final TreeDataEvent evt = new TreeDataEvent(this, type, path, indexFrom, indexTo);
		for (TreeDataListener l : new ArrayList<>(_listeners))
			l.onChange(evt);
	}
	private static Set<Path> shift(Set<Path> paths, boolean added, int[] parent, int from, int to) {
		final Set<Path> shifted = new LinkedHashSet<>();
		final int k = parent.length, n = to - from + 1;
		for (Path p : paths) {
			final int[] q = p.path.clone();
			if (q.length > k && Arrays.equals(parent, 0, k, q, 0, k) && q[k] >= from) {
				if (!added && q[k] <= to)
					continue;
				q[k] += added ? n : -n;
			}
			shifted.add(new Path(q));
		}
		return shifted;
	}
	protected void fireSelectionChanged(int[] path) {
		fireEvent(TreeDataEvent.SELECTION_CHANGED, path, -1, -1);
	}
	protected void fireOpenChanged(int[] path) {
		fireEvent(TreeDataEvent.OPEN_CHANGED, path, -1, -1);
	}

	//-- TreeSelectableModel --//
	public boolean addSelectionPath(int[] path) {
		if (path == null || path.length == 0 || _selection.contains(new Path(path)))
			return false;
		if (!_multiple)
			clearSelection();
		_selection.add(new Path(path));
		fireSelectionChanged(path);
		return true;
	}
	public boolean removeSelectionPath(int[] path) {
		if (path == null || !_selection.remove(new Path(path)))
			return false;
		fireSelectionChanged(path);
		return true;
	}
	public boolean isPathSelected(int[] path) {
		return path != null && _selection.contains(new Path(path));
	}

	//-- Selectable --//
	/** The selected nodes, in selection order (a copy). */
	public Set<E> getSelection() {
		final Set<E> sel = new LinkedHashSet<>();
		for (Path p : _selection)
			sel.add(getChild(p.path));
		return sel;
	}
	public void setSelection(Collection<? extends E> selection) {
		clearSelection();
		for (E e : selection)
			addToSelection(e);
	}
	public boolean isSelected(Object obj) {
		return isPathSelected(getPath(obj));
	}
	public boolean isSelectionEmpty() {
		return _selection.isEmpty();
	}
	public boolean addToSelection(Object obj) {
		return addSelectionPath(getPath(obj));
	}
	public boolean removeFromSelection(Object obj) {
		return removeSelectionPath(getPath(obj));
	}
	public void clearSelection() {
		for (Path p : new ArrayList<>(_selection))
			removeSelectionPath(p.path);
	}
	public void setMultiple(boolean multiple) {
		// Turning multiple off keeps every selected path and fires no event here; ZK's
		// AbstractTreeModel fires MULTIPLE_CHANGED and keeps only the first path.
		_multiple = multiple;
	}
	public boolean isMultiple() {
		return _multiple;
	}
	public SelectionControl<E> getSelectionControl() {
		return _ctrl;
	}
	public void setSelectionControl(SelectionControl<E> ctrl) {
		_ctrl = ctrl;
	}

	//-- TreeOpenableModel --//
	public boolean addOpenPath(int[] path) {
		if (path == null || path.length == 0 || !_opens.add(new Path(path)))
			return false;
		fireOpenChanged(path);
		return true;
	}
	public boolean removeOpenPath(int[] path) {
		if (path == null || !_opens.remove(new Path(path)))
			return false;
		fireOpenChanged(path);
		return true;
	}
	public boolean isPathOpened(int[] path) {
		return path != null && _opens.contains(new Path(path));
	}
	public boolean isOpenEmpty() {
		return _opens.isEmpty();
	}

	public Object clone() {
		try {
			final AbstractTreeModel<E> clone = (AbstractTreeModel<E>) super.clone();
			clone._listeners = new ArrayList<>();
			clone._selection = new LinkedHashSet<>(_selection);
			clone._opens = new LinkedHashSet<>(_opens);
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}
	private void readObject(java.io.ObjectInputStream s) throws java.io.IOException, ClassNotFoundException {
		s.defaultReadObject();
		_listeners = new ArrayList<>();
	}
}
