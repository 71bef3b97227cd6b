package org.zkoss.zkmax.zul.api;

import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zul.impl.api.XulElement;

/**
 * A container to cut the space occupied extent in matrix.
 */
public interface Tablelayout extends XulElement {

	/**
	 * Sets the number of columns.
	 *
	 * @throws org.zkoss.zk.ui.WrongValueException if fewer columns are set
	 * than the currently maximum used column(of {@link Tablechildren#getColspan()}
	 * and {@link Tablechildren#getRowspan()}) in this children.
	 */
	public void setColumns(int cols) throws WrongValueException;

	/**
	 * Returns the number of columns
	 */
	public int getColumns();

}
