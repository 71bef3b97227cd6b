/* Stand-in for the host framework's TreeSelectableModel: a tree model whose selection is kept as paths. */
package org.zkoss.zul.ext;

public interface TreeSelectableModel {
	boolean addSelectionPath(int[] path);
	boolean isPathSelected(int[] path);
	boolean isSelectionEmpty();
}
