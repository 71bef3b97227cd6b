/* Stand-in for the host framework's DefaultTreeModel: a TreeModel over TreeNodes. Typed by the data
 * type E (its nodes are TreeNode<E>), so that getChild(int[]) answers E for the subclasses. */
package org.zkoss.zul;

public class DefaultTreeModel<E> extends AbstractTreeModel<E> {
	private final boolean _emptyChildAsLeaf;

	public DefaultTreeModel(TreeNode<E> root) {
		this(root, false);
	}
	/** With emptyChildAsLeaf, a node without children counts as a leaf. */
	public DefaultTreeModel(TreeNode<E> root, boolean emptyChildAsLeaf) {
		super((E) root);
		_emptyChildAsLeaf = emptyChildAsLeaf;
		root.setModel(this);
	}

	public E getChild(E parent, int index) {
		return (E) ((TreeNode<E>) parent).getChildAt(index);
	}
	public int getChildCount(E parent) {
		return ((TreeNode<E>) parent).getChildCount();
	}
	public boolean isLeaf(E node) {
		final TreeNode<E> n = (TreeNode<E>) node;
		return n.isLeaf() || (_emptyChildAsLeaf && n.getChildCount() == 0);
	}
	/** Climbs the parents of the node; null if it is not under this model's root. */
	public int[] getPath(Object child) {
		TreeNode<E> top = (TreeNode<E>) child;
		int n = 0;
		for (; top != null && top.getParent() != null; top = top.getParent())
			++n;
		if (top == null || top != getRoot())
			return null;
		final TreeNode<E> node = (TreeNode<E>) child;
		final int[] path = new int[n];
		for (TreeNode<E> p = node; p.getParent() != null; p = p.getParent())
			path[--n] = p.getParent().getIndex(p);
		return path;
	}
}
