/* Stand-in for the host framework's Listbox: a mesh (see MeshElement) whose children are Listitems; the data loader
 * class is named by the attribute or library property "org.zkoss.zul.listbox.dataLoader". Attached in an execution,
 * it sets the execution attribute "zkoss.Listbox.attached_" + uuid that the loaders read. */
package org.zkoss.zul;

import java.util.List;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zul.impl.DataLoader;
import org.zkoss.zul.impl.ListboxDataLoader;
import org.zkoss.zul.impl.MeshElement;

public class Listbox extends MeshElement {
	private ListitemRenderer<?> _renderer;
	private Listitem _selItem;
	private boolean _multiple;
	private int _rows;

	protected String getDataLoaderKey() {
		return "org.zkoss.zul.listbox.dataLoader";
	}

	protected DataLoader newDefaultDataLoader() {
		return new ListboxDataLoader();
	}

	@SuppressWarnings("unchecked")
	protected void renderItem(Object renderer, Component item, Object data, int index) throws Exception {
		((ListitemRenderer<Object>) renderer).render((Listitem) item, data, index);
	}

	/** The live list of the items (all the children). */
	public List<Listitem> getItems() {
		return getChildren();
	}

	public void beforeChildAdded(Component child, Component refChild) {
		// Only list items may be added here, unlike ZK's Listbox, which also takes a Listhead,
		// Listfoot, Paging and other parts.
		if (!(child instanceof Listitem))
			throw new UiException("Not a list item: " + child);
		super.beforeChildAdded(child, refChild);
	}

	public ListitemRenderer<?> getItemRenderer() {
		return _renderer;
	}

	public void setItemRenderer(ListitemRenderer<?> renderer) {
		_renderer = renderer;
	}

	/** The selected item while it is still an item of this listbox. */
	public Listitem getSelectedItem() {
		return _selItem != null && _selItem.getParent() == this ? _selItem : null;
	}

	public void setSelectedItem(Listitem item) {
		_selItem = item;
	}

	public boolean isMultiple() {
		return _multiple;
	}

	public void setMultiple(boolean multiple) {
		_multiple = multiple;
	}

	public int getRows() {
		return _rows;
	}

	public void setRows(int rows) {
		_rows = rows;
	}

	public void onPageAttached(Page newpage, Page oldpage) {
		super.onPageAttached(newpage, oldpage);
		final Execution exec = Executions.getCurrent();
		if (exec != null)
			exec.setAttribute("zkoss.Listbox.attached_" + getUuid(), Boolean.TRUE);
	}
}
