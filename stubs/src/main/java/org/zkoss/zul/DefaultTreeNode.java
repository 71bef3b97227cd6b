/* Stand-in for the host framework's DefaultTreeNode: a TreeNode with a live child list; adding,
 * removing and changing data make its model fire the matching TreeDataEvent. */
package org.zkoss.zul;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.zkoss.zul.event.TreeDataEvent;

public class DefaultTreeNode<E> implements TreeNode<E>, Serializable {
	private E _data;
	private List<TreeNode<E>> _children;
	private TreeNode<E> _parent;
	private DefaultTreeModel<E> _model;

	/** A leaf. */
	public DefaultTreeNode(E data) {
		_data = data;
	}
	/** A node that can have children. */
	public DefaultTreeNode(E data, Collection<? extends TreeNode<E>> children) {
		_data = data;
		_children = new ArrayList<>();
		for (TreeNode<E> c : children)
			add(c);
	}

	public E getData() {
		return _data;
	}
	public void setData(E data) {
		_data = data;
		if (_parent != null) {
			int j = _parent.getIndex(this);
			fire(_parent, TreeDataEvent.CONTENTS_CHANGED, j);
		}
	}
	/**
	 * This stub returns its plain list, so adding to or removing from getChildren() directly sets
	 * no parent and fires no TreeDataEvent; ZK's DefaultTreeNode returns a child list whose add
	 * and remove do both.
	 */
	public List<TreeNode<E>> getChildren() {
		return _children;
	}
	public TreeNode<E> getChildAt(int index) {
		return _children != null && index >= 0 && index < _children.size() ? _children.get(index) : null;
	}
	public int getChildCount() {
		return _children != null ? _children.size() : 0;
	}
	public boolean isLeaf() {
		return _children == null;
	}
	public int getIndex(TreeNode<E> child) {
		return _children != null ? _children.indexOf(child) : -1;
	}
	public TreeNode<E> getParent() {
		return _parent;
	}
	public void setParent(TreeNode<E> parent) {
		_parent = parent;
	}
	public DefaultTreeModel<E> getModel() {
		return _parent != null ? _parent.getModel() : _model;
	}
	public void setModel(DefaultTreeModel<E> model) {
		_model = model;
	}
	public void add(TreeNode<E> child) {
		insert(child, getChildCount());
	}
	public void insert(TreeNode<E> child, int index) {
		if (_children == null)
			throw new UnsupportedOperationException("a leaf has no children");
		_children.add(index, child);
		child.setParent(this);
		fire(this, TreeDataEvent.INTERVAL_ADDED, index);
	}
	public void remove(int index) {
		_children.remove(index).setParent(null);
		fire(this, TreeDataEvent.INTERVAL_REMOVED, index);
	}

	/** The string form of the data. */
	public String toString() {
		return String.valueOf(_data);
	}

	private static <E> void fire(TreeNode<E> parent, int type, int index) {
		final DefaultTreeModel<E> model = parent.getModel();
		if (model != null)
			model.fireEvent(type, model.getPath(parent), index, index);
	}
}
