package org.zkoss.zkmax.zul;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import org.zkoss.zul.AbstractTreeModel;
import org.zkoss.zul.DefaultTreeModel;
import org.zkoss.zul.TreeNode;
import org.zkoss.zul.event.TreeDataEvent;
import org.zkoss.zul.event.TreeDataListener;
import org.zkoss.zul.ext.TristateModel;

public class DefaultTristateTreeModel<E> extends DefaultTreeModel<E> implements TristateModel<E> {

	protected class Path extends AbstractTreeModel.Path {

		protected Path(int[] path) {
			super(path);
		}

		protected Path(AbstractTreeModel.Path p) {
			super(p);
		}
	}

	protected Set<Path> _partial = new LinkedHashSet<Path>();

	public DefaultTristateTreeModel(TreeNode<E> root) {
		this(root, false);
	}
	public DefaultTristateTreeModel(TreeNode<E> root, boolean emptyChildAsLeaf) {
		super(root, emptyChildAsLeaf);
	}

	private boolean ignoreNestedCall = false;
	@Override
	protected void fireSelectionChanged(int[] path) {
		// Changing descendants and ancestors calls back into this method; the flag makes those
		// nested calls only notify, not cascade again.
		if (!ignoreNestedCall) {
			boolean isSelected = isPathSelected(path);
			TreeNode<?> item = (TreeNode<?>) getChild(path);

			try {
				ignoreNestedCall = true;

				// Every node under the item, the item included, takes the item's selected state
				// and loses any partial mark.
				updateDescendantsNodesTristate(item, isSelected);
				// Descendants are settled first so the ancestor counts below see their new states.
				updateAncestorsNodesTristate(item.getParent());
			} finally {
				ignoreNestedCall = false;
			}
		}

		super.fireSelectionChanged(path);
	}

	protected void fireTristateSelectionChanged(int[] path) {
		TreeDataEvent evt =
				new TreeDataEvent(this, TreeDataEvent.PARTIAL_CHANGED, path, 0, 1);
		for (TreeDataListener l: getTreeDataListeners()) {
			l.onChange(evt);
		}
	}

	private void updateDescendantsNodesTristate(TreeNode<?> node, boolean isSelected) {
		Queue<TreeNode<?>> q = new LinkedList<>();
		q.offer(node);

		while (!q.isEmpty()) {
			TreeNode<?> cur = q.remove();

			if (isSelected) {
				addToSelection(cur);
			} else {
				removeFromSelection(cur);
			}
			removeFromPartial(cur);

			List<? extends TreeNode<?>> children = cur.getChildren();
			if (children == null || children.isEmpty()) {
				continue;
			} else {
				q.addAll(children);
			}
		}
	}

	private void updateAncestorsNodesTristate(TreeNode node) {
		TreeNode cur = node;
		while(cur != null) {
			// Each ancestor is recounted from its direct children; all children selected means
			// selected, none selected or partial means unselected, else partial.
			TristateModel.State preState = isSelected(cur) ? State.SELECTED : isPartial(cur) ? State.PARTIAL: State.UNSELECTED;
			int selectedChild = 0;
			int partialChild = 0;
			int numberOfChild = 0;

			List children = cur.getChildren();
			if (children == null || children.isEmpty()) {
				// leaf
			} else {
				for (Object child: children) {
					if (isSelected(child)) {
						++selectedChild;
					}
					if (isPartial(child)) {
						++partialChild;
					}
					++numberOfChild;
				}
			}

			TristateModel.State curState;
			// A node with no children has counts of 0 and 0, so it is treated as selected.
			if (numberOfChild == selectedChild) {
				curState = State.SELECTED;
			} else if (selectedChild + partialChild == 0) {
				curState = State.UNSELECTED;
			} else {
				curState = State.PARTIAL;
			}

			if (preState != curState) {
				if (State.PARTIAL == preState) {
					removeFromPartial(cur);
					if (State.SELECTED == curState) {
						addToSelection(cur);
					}
				} else if (State.SELECTED == preState) {
					removeFromSelection(cur);
					if (State.PARTIAL == curState) {
						addToPartial((E) cur);
					}
				} else {
					if (State.SELECTED == curState) {
						addToSelection(cur);
					} else {
						addToPartial((E) cur);
					}
				}
			}

			cur = cur.getParent();
		}
	}

	@Override
	public Object clone() {
		DefaultTristateTreeModel clone =
				(DefaultTristateTreeModel) super.clone();
		// The partial set is copied so the clone and this model do not share it.
		clone._partial = new LinkedHashSet<Path>(_partial);
		return clone;
	}

	@Override
	public void setMultiple(boolean multiple) {
		// Partial state is only meaningful when many nodes can be selected at once.
		if (!multiple) {
			throw new IllegalArgumentException(
					"Tristate tree model must be multiple selection");
		}
		super.setMultiple(multiple);
	}

	/** Adds a partial path to the partial set.
	 *
	 * @param path the path to add
	 * @return whether the partial set is changed
	 */
	public boolean addPartialPath(int[] path) {
		if (path != null && path.length > 0) {
			int[][] paths = new int[1][path.length];
			paths[0] = path;
			return addPartialPaths(paths);
		}

		return false;
	}
	/** Adds partial paths to the partial set.
	 *
	 * @param paths the paths to add
	 * @return whether the partial set is changed
	 */
	public boolean addPartialPaths(int[][] paths) {
		boolean added = false;
		for (int j = 0, len = paths != null ? paths.length: 0; j < len; ++j) {
			if (paths[j] != null) {
				final Path path = new Path(paths[j]);
				if (_partial.add(path)) {
					added = true;
					fireTristateSelectionChanged(path.path);
				}
			}
		}
		return added;
	}
	/** Removes a partial path from the partial set.
	 *
	 * @param path the path to remove
	 * @return whether a path is found and removed.
	 */
	public boolean removePartialPath(int[] path) {
		if (path != null && path.length > 0) {
			int[][] paths = new int[1][path.length];
			paths[0] = path;
			return removePartialPaths(paths);
		}

		return false;
	}
	/** Removes partial paths from the partial set.
	 *
	 * @param paths the paths to remove
	 * @return whether a path is found and removed.
	 */
	public boolean removePartialPaths(int[][] paths) {
		boolean found = false;
		for (int j = 0, len = paths != null ? paths.length: 0; j < len; ++j) {
			// Once the set is empty, later paths are not built or tested.
			if (!_partial.isEmpty()) { 
				final Path path = new Path(paths[j]);
				if (_partial.remove(path)) {
					found = true;
					fireTristateSelectionChanged(path.path);
				}
			}
		}
		return found;
	}
	/** Tests whether the specified path is part of the partial path.
	 *
	 * @param path the path to test
	 * @return whether it is part of the partial path.
	 */
	public boolean isPathPartial(int[] path) {
		return path != null && _partial.contains(new Path(path));
	}
	/** Returns the first path of the partial paths.
	 */
	public int[] getPartialPath() {
		// An empty array, not null, is returned when nothing is partial.
		return _partial.isEmpty() ? new int[0]: 
			_partial.iterator().next().path;
	}
	/** Returns all pathes of partial.
	 */
	public int[][] getPartialPaths() {
		if (_partial.isEmpty()) {
			return new int[0][0];
		}
		final int[][] paths = new int[_partial.size()][];
		int j = 0; 
		for (Path path: _partial) {
			paths[j++] = path.path;
		}
		return paths;
	}
	/** Clears all partial paths.
	 */
	public void clearPartial() {
		if (!_partial.isEmpty()) {
			final int[][] paths = getPartialPaths();
			if (paths != null) {
				_partial.clear();

				for (int j = 0; j < paths.length; ++j) {
					// Each cleared path is told as a partial change; the selection stays as it is.
					fireTristateSelectionChanged(paths[j]);
				}
			}
		}
	}
	/** Returns all partial.
	 */
	public Set<E> getPartials() {
		return Arrays.stream(getPartialPaths()).map(p -> getChild(p)).collect(Collectors.toSet());
	}
	/** Checks whether the partial set differs from the specified collection.
	 */
	@SuppressWarnings("unused")
	private boolean isPartialChanged(Collection<? extends E> partial) {
		if (_partial.size() != partial.size()) {
			return true;
		}

		for (E e: partial) {
			if (!_partial.contains(e)) {
				return true;
			}
		}
		return false;
	}

	public boolean isPartial(Object child) {
		final int[] path = getPath((TreeNode)child);
		if (path != null && path.length > 0) {
			return isPathPartial(path);
		}
		return false;
	}

	public boolean addToPartial(E child) {
		final int[] path = getPath((TreeNode) child);
		if (path != null && path.length > 0) {
			return addPartialPath(path);
		}
		return false;
	}

	public boolean removeFromPartial(Object child) {
		final int[] path = getPath((TreeNode)child);
		if (path != null && path.length > 0) {
			return removePartialPath(path);
		}
		return false;
	}
}
