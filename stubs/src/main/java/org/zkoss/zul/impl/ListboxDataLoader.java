/* Stand-in for the host framework's ListboxDataLoader: the plain data loader of a Listbox (see DataLoader), with its
 * select mold and DeferredRedraw, the smart-update value that redraws some items. */
package org.zkoss.zul.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.zkoss.zk.au.DeferredValue;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.sys.ComponentCtrl;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.ListitemRenderer;

public class ListboxDataLoader extends DataLoader {
	private static final ListitemRenderer<Object> DEFAULT = (item, data, index) -> item.setLabel(String.valueOf(data));

	protected List<Component> getItems() {
		return getOwner().getChildren();
	}

	protected Component newItem() {
		return new Listitem();
	}

	public Object getRealRenderer() {
		final ListitemRenderer<?> r = ((Listbox) getOwner()).getItemRenderer();
		return r != null ? r : DEFAULT;
	}

	protected Listitem newUnloadedItem(Object renderer, int index) {
		return (Listitem) super.newUnloadedItem(renderer, index);
	}

	protected boolean inSelectMold() {
		return "select".equals(((Listbox) getOwner()).getMold());
	}

	public Set<? extends Component> getAvailableAtClient() {
		return getAvailableAtClient(true);
	}

	/** The items at the client (the listbox has no other children than items, so itemOnly changes nothing). */
	protected Set<? extends Component> getAvailableAtClient(boolean itemOnly) {
		return super.getAvailableAtClient();
	}

	protected Set<? extends Component> getAvailableAtClient(int offset, int limit, boolean itemOnly) {
		return getAvailableAtClient(offset, limit);
	}

	/** The smart-update value that redraws the items when the update is sent: their renders. */
	public static class DeferredRedraw implements DeferredValue {
		private final Collection<? extends Component> _items;

		public DeferredRedraw(Collection<? extends Component> items) {
			_items = items;
		}

		public Object getValue() {
			final List<Object> out = new ArrayList<>();
			try {
				for (Component item : _items) {
					if (item.getParent() instanceof MeshElement)
						((MeshElement) item.getParent()).renderItems(Set.of(item));
					out.add(((ComponentCtrl) item).redraw());
				}
			} catch (IOException ex) {
				throw new UiException(ex);
			}
			return out;
		}
	}
}
