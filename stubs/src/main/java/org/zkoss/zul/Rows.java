/* Stand-in for the host framework's Rows: the rows of a Grid; it is rendered with its grid, so invalidating it
 * (as a change of its rows does) invalidates the grid. */
package org.zkoss.zul;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zul.impl.XulElement;

public class Rows extends XulElement {
	public void beforeChildAdded(Component child, Component refChild) {
		if (!(child instanceof Row))
			throw new UiException("Not a row: " + child);
		super.beforeChildAdded(child, refChild);
	}

	public void onChildAdded(Component child) {
		super.onChildAdded(child);
		if (isInitialized())
			invalidate();
	}

	public void onChildRemoved(Component child) {
		super.onChildRemoved(child);
		if (isInitialized())
			invalidate();
	}

	public void invalidate() {
		if (getParent() != null)
			getParent().invalidate();
		else
			super.invalidate();
	}
}
