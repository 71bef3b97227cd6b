/* Stand-in for the host framework's data loader of a mesh (the base of ListboxDataLoader and GridDataLoader): the
 * plain, non-live loading. It renders every model entry as an unloaded item (the attribute UNLOADED holds its model
 * index until the mesh renders it), reloads on any data event, and names the items at the client: the active page
 * in paging mold, else all (null). */
package org.zkoss.zul.impl;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.zkoss.zk.ui.Component;
import org.zkoss.zul.ListModel;
import org.zkoss.zul.event.ListDataEvent;
import org.zkoss.zul.ext.Paginal;

public abstract class DataLoader {
	public static final String UNLOADED = "org.zkoss.zul.impl.unloaded";
	private MeshElement _owner;

	/** The live list of the owner's items. */
	protected abstract List<Component> getItems();

	protected abstract Component newItem();

	/** The owner's renderer, else a default one that shows the entry as text. */
	public abstract Object getRealRenderer();

	public void init(Component owner, int offset, int limit) {
		_owner = (MeshElement) owner;
	}

	public Component getOwner() {
		return _owner;
	}

	protected boolean inPagingMold() {
		return "paging".equals(_owner.getMold());
	}

	/** Whether only some of the items are at the client. */
	public boolean isCropper() {
		return inPagingMold();
	}

	/** The model size, else the number of items. */
	public int getTotalSize() {
		final ListModel<?> model = _owner.getModel();
		return model != null ? model.getSize() : getItems().size();
	}

	/** Replaces the items by unloaded ones for the entries from offset, limit of them (all with a negative limit). */
	public void syncModel(int offset, int limit) {
		final ListModel<?> model = _owner.getModel();
		if (model == null)
			return;
		final List<Component> items = getItems();
		items.clear();
		final Object renderer = getRealRenderer();
		final int min = Math.max(offset, 0), max = limit < 0 ? model.getSize() : Math.min(min + limit, model.getSize());
		for (int j = min; j < max; ++j)
			items.add(newUnloadedItem(renderer, j));
		if (inPagingMold())
			_owner.getPaginal().setTotalSize(getTotalSize());
	}

	public void doListDataChange(ListDataEvent event) {
		syncModel(-1, -1);
	}

	protected Component newUnloadedItem(Object renderer, int index) {
		final Component item = newItem();
		item.setAttribute(UNLOADED, index);
		return item;
	}

	/** The items at the client: the active page in paging mold, else all (null). */
	public Set<? extends Component> getAvailableAtClient() {
		if (!inPagingMold())
			return null;
		final Paginal pgi = _owner.getPaginal();
		return getAvailableAtClient(pgi.getActivePage() * pgi.getPageSize(), pgi.getPageSize());
	}

	/** The items from offset, limit of them (all after offset with a negative limit). */
	public Set<? extends Component> getAvailableAtClient(int offset, int limit) {
		final List<Component> items = getItems();
		final Set<Component> avail = new LinkedHashSet<>();
		for (int j = Math.max(offset, 0); j < items.size() && (limit < 0 || j < offset + limit); ++j)
			avail.add(items.get(j));
		return avail;
	}
}
