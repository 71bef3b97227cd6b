/* Stand-in for the host framework's TreeDataListener: told of every TreeDataEvent of a model. */
package org.zkoss.zul.event;

public interface TreeDataListener {
	void onChange(TreeDataEvent event);
}
