/* Stand-in for the host framework's TreeModel: the data behind a tree-shaped component, addressed by
 * parent/index or by a path of child indexes from the root. */
package org.zkoss.zul;

import org.zkoss.zul.event.TreeDataListener;

public interface TreeModel<E> {
	E getRoot();
	E getChild(E parent, int index);
	int getChildCount(E parent);
	boolean isLeaf(E node);
	/** The node at the path (one child index per level), or null; the empty path is the root. */
	E getChild(int[] path);
	/** The child indexes from the root down to the node; empty for the root. */
	int[] getPath(E child);
	void addTreeDataListener(TreeDataListener l);
	void removeTreeDataListener(TreeDataListener l);
}
