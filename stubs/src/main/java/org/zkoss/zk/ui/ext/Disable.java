/* Stand-in for the host framework's org.zkoss.zk.ui.ext.Disable: a component that can be disabled. */
package org.zkoss.zk.ui.ext;

public interface Disable {
	boolean isDisabled();
	void setDisabled(boolean disabled);
}
