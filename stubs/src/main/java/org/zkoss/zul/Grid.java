/* Stand-in for the host framework's Grid: a mesh (see MeshElement) whose rows are in its Rows child; the data loader
 * class is named by the attribute or library property "org.zkoss.zul.grid.dataLoader". */
package org.zkoss.zul;

import org.zkoss.zk.ui.Component;
import org.zkoss.zul.impl.DataLoader;
import org.zkoss.zul.impl.GridDataLoader;
import org.zkoss.zul.impl.MeshElement;

public class Grid extends MeshElement {
	private RowRenderer<?> _renderer;
	private int _visibleRows;

	protected String getDataLoaderKey() {
		return "org.zkoss.zul.grid.dataLoader";
	}

	protected DataLoader newDefaultDataLoader() {
		return new GridDataLoader();
	}

	@SuppressWarnings("unchecked")
	protected void renderItem(Object renderer, Component item, Object data, int index) throws Exception {
		((RowRenderer<Object>) renderer).render((Row) item, data, index);
	}

	/** The Rows child, or null. */
	public Rows getRows() {
		for (Component c : getChildren())
			if (c instanceof Rows)
				return (Rows) c;
		return null;
	}

	public RowRenderer<?> getRowRenderer() {
		return _renderer;
	}

	public void setRowRenderer(RowRenderer<?> renderer) {
		_renderer = renderer;
	}

	public int getVisibleRows() {
		return _visibleRows;
	}

	public void setVisibleRows(int rows) {
		_visibleRows = rows;
	}
}
