/* Stand-in for the host framework's org.zkoss.zul.event.ListDataListener: told of a list model's changes. */
package org.zkoss.zul.event;

public interface ListDataListener {
	void onChange(ListDataEvent event);
}
