package org.zkoss.zkmax.zul.api;

import org.zkoss.zul.Panel;
import org.zkoss.zul.impl.api.XulElement;

/**
 * A portal layout including portlets.
 */
public interface Portallayout extends XulElement {

	/**
	 * Gets a panel at the given column and row.
	 *
	 * @param column nth column started from 0.
	 * @param row nth row started from 0;
	 */
	public Panel getPanel(int column, int row);

	/**
	 * Sets a {@link Panel} to the given column and row.
	 *
	 * @param panel the panel to be added.
	 * @param nCol nth column of panel.
	 * @param nRow nth row for the panel in the given column
	 */
	public boolean setPanel(Panel panel, int nCol, int nRow);

	/**
	 * Gets the panel position as the values of nCol and nRow.
	 */
	public int[] getPosition(Panel panel);

	/**
	 * Sets maximized mode.
	 * @param mode the panel id of maximized panel.
	 */
	public void setMaximizedMode(String mode);

	/**
	 * Returns maximized mode.
	 * @return the panel id of the maximized panel.
	 */
	public String getMaximizedMode();

}
