/* Stand-in for the host framework's Listgroup: a list item heading the items after it (up to the next group),
 * which it can close. */
package org.zkoss.zul;

import org.zkoss.zk.ui.Component;

public class Listgroup extends Listitem {
	private boolean _open = true;

	public boolean isOpen() {
		return _open;
	}

	public void setOpen(boolean open) {
		_open = open;
	}

	/** The number of items up to the next group. */
	public int getItemCount() {
		return countItems(this, Listgroup.class);
	}

	/** The number of siblings after group up to the next one of the class groupClass. */
	static int countItems(Component group, Class<?> groupClass) {
		int n = 0;
		for (Component c = group.getNextSibling(); c != null && !groupClass.isInstance(c); c = c.getNextSibling())
			++n;
		return n;
	}
}
