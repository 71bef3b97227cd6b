/* Stand-in for the host framework's Group: a grid row heading the rows after it (up to the next group), which it
 * can close. */
package org.zkoss.zul;

public class Group extends Row {
	private boolean _open = true;

	public boolean isOpen() {
		return _open;
	}

	public void setOpen(boolean open) {
		_open = open;
	}

	/** The number of rows up to the next group. */
	public int getItemCount() {
		return Listgroup.countItems(this, Group.class);
	}
}
