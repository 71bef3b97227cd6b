/* Stand-in for the host framework's org.zkoss.zul.ListModel: an indexed data model that tells listeners of changes. */
package org.zkoss.zul;

import org.zkoss.zul.event.ListDataListener;

public interface ListModel<E> {
	E getElementAt(int index);
	int getSize();
	void addListDataListener(ListDataListener l);
	void removeListDataListener(ListDataListener l);
}
