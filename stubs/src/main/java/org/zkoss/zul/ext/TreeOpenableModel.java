/* Stand-in for the host framework's TreeOpenableModel: a tree model that keeps which paths are open. */
package org.zkoss.zul.ext;

public interface TreeOpenableModel {
	boolean addOpenPath(int[] path);
	boolean removeOpenPath(int[] path);
	boolean isPathOpened(int[] path);
	boolean isOpenEmpty();
}
