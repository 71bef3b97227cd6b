package org.zkoss.zkmax.zul.api;

import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zul.impl.api.XulElement;

/**
 * A cell inside a table.
 */
public interface Tablechildren extends XulElement {

	/**
	 * Returns the number of columns spanned by this cell.
	 */
	public int getColspan();

	/**
	 * Sets the number of columns spanned by this cell comparing with previous
	 * sibling cells.
	 */
	public void setColspan(int colspan) throws WrongValueException;

	/**
	 * Returns the number of rows spanned by this cell.
	 */
	public int getRowspan();

	/**
	 * Sets the number of rows spanned by this cell in vertical order comparing with
	 * cells under current cell.
	 */
	public void setRowspan(int rowspan) throws WrongValueException;

}
