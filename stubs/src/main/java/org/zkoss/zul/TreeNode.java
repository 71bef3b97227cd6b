/* Stand-in for the host framework's TreeNode: a node holding data, a parent and (unless a leaf) a
 * list of children, inside a DefaultTreeModel. */
package org.zkoss.zul;

import java.util.List;

public interface TreeNode<E> {
	E getData();
	void setData(E data);
	/** The children, or null for a leaf. */
	List<TreeNode<E>> getChildren();
	TreeNode<E> getChildAt(int index);
	int getChildCount();
	boolean isLeaf();
	int getIndex(TreeNode<E> child);
	TreeNode<E> getParent();
	void setParent(TreeNode<E> parent);
	/** The model of the tree this node is in (held by its root), or null. */
	DefaultTreeModel<E> getModel();
	void setModel(DefaultTreeModel<E> model);
	void add(TreeNode<E> child);
	void insert(TreeNode<E> child, int index);
	void remove(int index);
}
