/* Stand-in for the host framework's GridDataLoader: the plain data loader of a Grid (see DataLoader); its items are
 * the rows of the grid's Rows, which it adds when missing. */
package org.zkoss.zul.impl;

import java.util.List;

import org.zkoss.zk.ui.Component;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Label;
import org.zkoss.zul.Row;
import org.zkoss.zul.RowRenderer;
import org.zkoss.zul.Rows;

public class GridDataLoader extends DataLoader {
	private static final RowRenderer<Object> DEFAULT = (row, data, index) -> row.appendChild(new Label(String.valueOf(data)));

	protected List<Component> getItems() {
		final Grid grid = (Grid) getOwner();
		Rows rows = grid.getRows();
		if (rows == null) {
			rows = new Rows();
			rows.setParent(grid);
		}
		return rows.getChildren();
	}

	protected Component newItem() {
		return new Row();
	}

	public Object getRealRenderer() {
		final RowRenderer<?> r = ((Grid) getOwner()).getRowRenderer();
		return r != null ? r : DEFAULT;
	}
}
