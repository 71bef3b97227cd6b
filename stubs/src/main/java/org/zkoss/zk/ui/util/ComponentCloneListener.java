/* Stand-in for the host framework's org.zkoss.zk.ui.util.ComponentCloneListener: an object (such as a model or an
 * attribute) that gives the copy to use when its component is cloned. */
package org.zkoss.zk.ui.util;

import org.zkoss.zk.ui.Component;

public interface ComponentCloneListener {
	Object willClone(Component comp);
}
