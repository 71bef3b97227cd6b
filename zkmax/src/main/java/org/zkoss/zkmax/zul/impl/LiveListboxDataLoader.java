/*
 * Lazily loads a Listbox's items when the listbox crops. Cropping applies with vflex, a height,
 * rows, or paging with a model. Only a window of items (_offset, _limit) is created, as unloaded
 * placeholders. init registers an onDataLoading listener, which rebuilds the window via
 * loadModelAndRenderItems on client scroll and sends the resulting offset back, and an onTopPad
 * listener, which stores the client's top padding height. Model changes go through
 * doListDataChange into syncModel and loadModel, then updateModelInfo queues smart updates for
 * offset, total size and item redraw. Per-execution attributes keyed by the listbox UUID tell
 * getAvailableAtClient what already happened in the current request.
 */
package org.zkoss.zkmax.zul.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.zkoss.lang.Strings;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.Sessions;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.CloneableEventListener;
import org.zkoss.zk.ui.event.Deferrable;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.sys.UiEngine;
import org.zkoss.zk.ui.sys.WebAppCtrl;
import org.zkoss.zul.ListModel;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listgroup;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.ListitemRenderer;
import org.zkoss.zul.event.DataLoadingEvent;
import org.zkoss.zul.event.ListDataEvent;
import org.zkoss.zul.ext.Pageable;
import org.zkoss.zul.ext.Paginal;
import org.zkoss.zul.impl.ListboxDataLoader;
import org.zkoss.zul.impl.Padding;

/**
 * The live data loader of the {@link Listbox}.
 */
@SuppressWarnings("unchecked")
public class LiveListboxDataLoader extends ListboxDataLoader {
	/**
	 * Registered under "onDataLoading" by init and removed by reset; null means not registered,
	 * which stops a second init from adding it twice.
	 */
	private EventListener<DataLoadingEvent> _dataLoadingListener;
	private EventListener<Event> _onTopPadListener;

	/**
	 * Index of the first item in the loaded window; loadModel replaces it together with _limit
	 * whenever it rebuilds the items.
	 */
	private int _offset;
	private int _limit = 40;
	/**
	 * Model size seen at the last change or size update; comparing it with the new size gives how
	 * many items an add or remove changed.
	 */
	private int _oldTotalSize;
	/**
	 * When true, cropping is bypassed and the super class loader handles both data changes and
	 * syncing.
	 */
	private boolean _renderAll;
	/**
	 * Set when a change lands outside the loaded window so the rendered items are not sent again;
	 * cleared when loadModel rebuilds.
	 */
	private boolean _shouldNotInvalidateItems;
	/**
	 * Set by updateModelInfo when the total size ends inside the window, forcing the next
	 * loadModel to rebuild even if the range is unchanged.
	 */
	private boolean _doUpdate;

	@Override
	public void init(Component owner, int offset, int limit) {
		// The super call comes first so getOwner, and the mold checks built on it, see this owner
		// before the window and listeners are set.
		super.init(owner, offset, limit);
		_offset = offset;
		_limit = limit;
		addDataLoadingListener(owner);
		addOnTopPadListener(owner);
	}

	public void reset() {
		// Detaches both listeners and nulls them so a later init can register them again.
		removeDataLoadingListener(getOwner());
		removeOnTopPadListener(getOwner());
	}

	public int getOffset() {
		return _offset;
	}

	public int getLimit() {
		final Listbox listbox = getListbox();
		// In paging mold the window is one page, so a page size of 20 returns 20 even when _limit
		// is 40.
		return listbox != null && inPagingMold() ? listbox.getPaginal().getPageSize() : _limit;
	}

	private Listbox getListbox() {
		return (Listbox) getOwner();
	}

	@Override
	public void doListDataChange(ListDataEvent event) {
		// Only cropping listboxes with load-all off get window-aware handling.
		if (isCropper() && !_renderAll) {
			doLiveListDataChange(event);
		} else {
			super.doListDataChange(event);
		}
	}

	private void doLiveListDataChange(ListDataEvent event) {
		// endindex is the window's last index: offset 40 and limit 40 give 79.
		final int newsz = event.getModel().getSize(), oldsz = _oldTotalSize, endindex = _offset + _limit - 1;
		_oldTotalSize = newsz;

		int min = event.getIndex0(), max = event.getIndex1();
		switch (event.getType()) {
		case ListDataEvent.INTERVAL_ADDED: {
			// cnt is the number of added items; equal sizes mean the event changed nothing and it
			// is ignored.
			final int cnt = newsz - oldsz;
			if (cnt < 0) {
				throw new UiException("Adding causes a smaller list?");
			}
			if (cnt == 0) {
				return;
			}

			// An insert at or before the window end shifts what the window shows, so items are
			// rebuilt; an insert past it only changes the total size.
			if (min <= endindex) {
				syncModel(-1, -1);
			}

			// An insert outside the window leaves the rendered items alone; updateModelInfo still
			// sends the new offset and total size.
			if (min < _offset || min > endindex) {
				_shouldNotInvalidateItems = true;
			}
			updateModelInfo();
			break;
		}
		case ListDataEvent.INTERVAL_REMOVED: {
			final int cnt = oldsz - newsz;
			if (cnt < 0) {
				throw new UiException("Removal causes a larger list? oldsz:" + oldsz + ", newsz:" + newsz);
			}
			if (cnt == 0) {
				return;
			}

			// With a known index0 the removed range is cnt items from it (index0 5, three removed
			// gives 5..7); with both indexes negative it is assumed to start at 0, then clamped to
			// the old last index.
			if (min >= 0) {
				max = min + cnt - 1;
			} else if (max < 0) {
				min = 0;
				max = cnt - 1;
			}

			if (max > oldsz - 1) {
				max = oldsz - 1;
			}

			if (min <= endindex) {
				syncModel(-1, -1);
			}

			if (min < _offset || min > endindex) {
				_shouldNotInvalidateItems = true;
			}
			updateModelInfo();
			break;
		}
		// For this event type the top padding is recalculated and the whole listbox is redrawn
		// rather than patched.
		case 7:
			final Listbox listbox = getListbox();
			// re-calculate the padding at the top
			((Padding) listbox.getExtraCtrl()).setHeight(-1);
			syncModel(-1, -1);
			listbox.invalidate(); // send full content to client.
			break;
		default:
			// Other event types sync the changed range; a negative index1 passes -1 as the limit.
			syncData(min, max < 0 ? -1 : max - min + 1);
			break;
		}
	}

	/**
	 * Reloads the model when cropping, otherwise lets the super class sync the given range.
	 */
	private void syncData(int offset, int limit) {
		// When cropping, the given range is ignored and the current window is reloaded.
		if (isCropper() && !_renderAll) {
			loadModel(-1, -1);
		} else {
			super.syncModel(offset, limit);
		}
	}

	/**
	 * Records the model size and, in paging mold, pushes it to the paginal after clamping the
	 * Pageable's active page: page 4 with 3 pages becomes page 2.
	 */
	private void updateModelSize() {
		final Listbox listbox = getListbox();
		final ListModel model = listbox.getModel();
		if (model != null) {
			_oldTotalSize = model.getSize();
		}
		if (inPagingMold()) {
			final Paginal pgi = listbox.getPaginal();
			final int totalSize = getTotalSize();
			if (model instanceof Pageable) {
				final Pageable p = (Pageable) model;
				// Recalculate _activePage when the data is changed by user that
				// might cause the activePage be greater than the maxPageIndex.
				final int actpg = p.getActivePage(), maxPageIndex = p.getPageCount() - 1;
				if (actpg > maxPageIndex) {
					p.setActivePage(maxPageIndex);
				}
			}
			pgi.setTotalSize(totalSize);
		}
	}

	/**
	 * Load the Listbox contents according to the information in the model.
	 */
	@Override
	public void syncModel(int offset, int limit) {
		// The size is refreshed first so paging mold computes the page from the new total.
		updateModelSize();

		if (isCropper() && !_renderAll) {
			loadModel(offset, limit);
		} else {
			super.syncModel(offset, limit);
		}
	}

	/**
	 * Load the Listbox contents according to the information in the model.
	 */
	private void loadModel(int offset, int limit) {
		// A negative limit reuses the current window (_offset floored at 0, size _limit);
		// otherwise the given offset, floored at 0, and limit are used.
		int min = limit < 0 ? _offset < 0 ? 0 : _offset : offset < 0 ? 0 : offset;
		int pgsz = limit < 0 ? _limit : limit;

		final Listbox listbox = getListbox();
		final ListModel<?> model = listbox.getModel();
		final int tsz = model.getSize();
		int max = min + pgsz - 1;
		// Paging mold aligns the window to a page; with 45 items and page size 20, a start of 40
		// gives max 59, past the end, so max becomes 44 and min 44 - 4 = 40.
		if (inPagingMold()) {
			final Paginal pgi = listbox.getPaginal();
			pgsz = pgi.getPageSize();
			if (offset < 0) {
				min = Math.min(pgi.getActivePage() * pgsz, tsz);
			}

			max = min + pgsz - 1;
			if (max >= tsz) {
				min = Math.max(max = Math.max(tsz - 1, 0), 0);
				min = max - max % pgsz;
			} else {
				min = min - min % pgsz;
			}
		}
		/**
		 * For performance consideration, we should avoid re-render Listitems that already rendered.
		 */
		if (min != _offset || pgsz != _limit || limit < 0 || offset < 0 || _doUpdate) {
			_doUpdate = false;
			_shouldNotInvalidateItems = false;
			// mark loading model phase.
			listbox.setAttribute("org.zkoss.zul.loadingModel", Boolean.TRUE);
			listbox.getItems().clear();
			_offset = min;
			_limit = pgsz;
			final ListitemRenderer<?> renderer = (ListitemRenderer<?>) getRealRenderer();
			// Each index becomes an unloaded placeholder appended at the end; the loop stops at
			// the model size, so an empty model yields no items.
			for (; min <= max && min < tsz; ++min) {
				listbox.insertBefore(newUnloadedItem(renderer, min), null);
			}

			listbox.setAttribute("org.zkoss.zul.loadingModel", null);
		}
	}

	/**
	 * Load the Listbox contents according to the information in the model
	 * and render the items in the given range.
	 */
	private void loadModelAndRenderItems(int offset, int limit) {
		// With a model and load-all off, loadModel rebuilds the window and every item in it is
		// rendered; with load-all, limit items from offset; without a model, visible items are
		// walked.
		final Listbox listbox = getListbox();
		ListModel model = listbox.getModel();

		if (model != null && !_renderAll) {
			loadModel(offset, limit);
		} else {
			_offset = offset;
			_limit = limit;
		}
		int pgsz = limit;
		int ofs = offset;

		// render specific items by using iterator
		final Set<Listitem> items = new LinkedHashSet<Listitem>();
		if (model != null) {
			if (!_renderAll) {
				for (Listitem row : listbox.getItems()) {
					items.add(row);
				}
			} else {
				for (Iterator<Listitem> it = listbox.getItems().listIterator(offset); it.hasNext() && limit > 0; --limit) {
					items.add(it.next());
				}
			}
		} else {
			// Without a model, offset 10 and limit 5 skip the first 10 visible Listitems and
			// collect the next 5.
			for (Component item = listbox.getItems().isEmpty() ? null : (Component) listbox.getItems().get(0);
				item != null && pgsz != 0; item = item == null
					? null : item.getNextSibling()) {
				if (item.isVisible() && item instanceof Listitem) {
					if (--ofs < 0) {
						--pgsz;
						items.add((Listitem) item);
					}
				}

				// skip children of closed Listgroup
				if (item instanceof Listgroup) {
					// A closed group's members are stepped over by its item count, so hidden
					// members are neither counted nor rendered.
					final Listgroup g = (Listgroup) item;
					if (!g.isOpen()) {
						final int len = g.getItemCount();

						for (int j = 0; j < len; ++j)
							item = item.getNextSibling();
					}
				}
			}
		}

		if (shallUpdateItemsInvalid(items)) {
			listbox.renderItems(items);
		}
		updateModelInfo();
	}

	/**
	 * Queues the update on the current session's UI engine, unlike updateModelInfo, which uses the
	 * page's desktop.
	 */
	private void smartUpdate(Component comp, String key, Object value) {
		((WebAppCtrl) Sessions.getCurrent().getWebApp()).getUiEngine().addSmartUpdate(comp, key, value, false);
	}

	/**
	 * Remove the data loading listener.
	 */
	private void removeDataLoadingListener(Component owner) {
		if (_dataLoadingListener != null) {
			owner.removeEventListener("onDataLoading", _dataLoadingListener);
			_dataLoadingListener = null;
		}
	}

	/**
	 * Adds the event listener for processing data loading.
	 */
	private void addDataLoadingListener(Component owner) {
		if (_dataLoadingListener == null) {
			// willClone returns null, so a cloned listbox does not get this listener.
			_dataLoadingListener = new CloneableEventListener<DataLoadingEvent>() {
				@Override
				public void onEvent(DataLoadingEvent event) {
					final Listbox listbox = (Listbox) event.getTarget();
					// In paging mold the page comes from the paginal, so scroll-driven loads are
					// ignored.
					if (inPagingMold()) // nothing to load in paging mold
						return;

					int offset = event.getOffset();
					int limit = event.getLimit();

					// indicate UiEngine to stop refresh because of scrolling
					smartUpdate(listbox, "_scrolling", Boolean.TRUE);

					// update the listbox
					loadModelAndRenderItems(offset, limit);

					// notify new offset for scroll positioning after smart
					// updating caused by scrolling
					Map<String, Object> map = new HashMap<String, Object>();
					// loadModel may floor or align the requested offset, so the actual one is sent
					// back; single-selection listboxes also send the selected item's UUID.
					map.put("offset", new Integer(getOffset())); // offset after loadModel
					if (!listbox.isMultiple()) {
						Listitem sel = listbox.getSelectedItem();
						if (sel != null)
							map.put("sel", sel.getUuid());
					}
					smartUpdate(listbox, "scrollPads_", map);
				}

				public Object willClone(Component comp) {
					return null;
				}
			};
			owner.addEventListener("onDataLoading", _dataLoadingListener);
		}
	}

	private void removeOnTopPadListener(Component owner) {
		if (_onTopPadListener != null) {
			owner.removeEventListener("onTopPad", _onTopPadListener);
			_onTopPadListener = null;
		}
	}

	private void addOnTopPadListener(Component owner) {
		if (_onTopPadListener == null) {
			_onTopPadListener = new TopPadListener();
			owner.addEventListener("onTopPad", _onTopPadListener);
		}
	}

	/**
	 * Stores the client-reported top padding height; isDeferrable returning true lets onTopPad
	 * wait for another request instead of being sent at once.
	 */
	private static class TopPadListener implements EventListener<Event>, Deferrable {
		@Override
		public void onEvent(Event event) throws Exception {
			final Listbox listbox = (Listbox) event.getTarget();
			final Padding padding = (Padding) listbox.getExtraCtrl();
			padding.setHeight((Integer) event.getData());
		}

		public boolean isDeferrable() {
			return true;
		}
	}

	/**
	 * No item redraw in select mold, none when the whole listbox is redrawn anyway, and none after
	 * an out-of-window change.
	 */
	private boolean shallUpdateItemsInvalid(Collection<? extends Component> items) {
		return !inSelectMold()
				&& !getListbox().isInvalidated()
				&& items != null && !_shouldNotInvalidateItems;
	}

	/**
	 * Sync the model info, such as the offset and the total size, with the client
	 * when the listbox is not invalidated.
	 */
	public void updateModelInfo() {
		updateModelSize(); // update the total size
		// A total size inside the window, such as 60 with offset 40 and limit 40, marks the window
		// for rebuild on the next loadModel.
		if (_oldTotalSize > _offset && _oldTotalSize < _offset + _limit) {
			_doUpdate = true;
		}
		final Listbox listbox = getListbox();
		final boolean attached = Executions.getCurrent() != null
				&& Executions.getCurrent().getAttribute("zkoss.Listbox.attached_" + listbox.getUuid()) != null;
		// Smart updates are sent only for a listbox neither attached in this execution nor
		// invalidated, outside select mold; a full redraw would send everything anyway.
		if (!inSelectMold() && !attached && !listbox.isInvalidated()) {
			final Page page = listbox.getPage();
			final UiEngine engine = page == null ? null
					: ((WebAppCtrl) page.getDesktop().getWebApp()).getUiEngine();
			if (engine != null) {
				// indicate this listbox ever once processed updateModelInfo()
				Executions.getCurrent().setAttribute("zkoss.Listbox.updateModelInfo_" + listbox.getUuid(), Boolean.TRUE);

				Collection<? extends Component> items;
				// Without a model the item set comes from getAvailableAtClient, which reads the
				// execution attribute set just above.
				if (listbox.getModel() == null) {
					items = getAvailableAtClient(true);
				} else {
					items = listbox.getItems();
				}
				if (shallUpdateItemsInvalid(items)) {
					engine.addSmartUpdate(listbox, "itemsInvalid_", new ListboxDataLoader.DeferredRedraw((Collection) items), 10000);
					Executions.getCurrent().setAttribute("zkoss.Listbox.itemsInvalid_" + listbox.getUuid(), Boolean.TRUE);
				}
				engine.addSmartUpdate(listbox, "offset", new Integer(getOffset()), false);
				engine.addSmartUpdate(listbox, "totalSize", new Integer(getTotalSize()), false);
			}
		}
	}

	/**
	 * Enabling stretches the window over the whole model and resyncs through the super class,
	 * since _renderAll is already true; disabling only clears the flag.
	 */
	public void setLoadAll(boolean b) {
		if (_renderAll != b) {
			_renderAll = b;
			if (b) {
				final Listbox listbox = getListbox();
				if (listbox != null) {
					final ListModel<?> model = listbox.getModel();
					if (model != null) {
						_offset = 0;
						_limit = model.getSize();
						syncModel(-1, -1);
					}
				}
			}
		}
	}

	@Override
	public boolean isCropper() {
		final Listbox listbox = getListbox();
		if (listbox != null) {
			final String height = listbox.getHeight();

			final boolean isVflex = listbox.isVflex();
			final String vflex = listbox.getVflex();
			return !inSelectMold() && (isVflex || "min".equals(vflex) || !Strings.isBlank(height)
					|| listbox.getRows() > 0 || (inPagingMold() && listbox.getModel() != null) || super.isCropper());
		}
		return false;
	}

	@Override
	protected Set<? extends Component> getAvailableAtClient(boolean itemOnly) {
		final Listbox listbox = getListbox();
		if (listbox != null) {
			// The two removeAttribute calls consume their flags, so each counts only once per
			// execution.
			final boolean attached = Executions.getCurrent().getAttribute("zkoss.Listbox.attached_" + listbox.getUuid()) != null;
			final boolean everUpdateModelInfo = Executions.getCurrent()
					.getAttribute("zkoss.Listbox.updateModelInfo_" + listbox.getUuid()) != null;
			final boolean itemsInvalid = Executions.getCurrent()
					.removeAttribute("zkoss.Listbox.itemsInvalid_" + listbox.getUuid()) != null;
			final boolean invalidateListitems = Executions.getCurrent()
					.removeAttribute("zkoss.Listbox.invalidateListitems" + listbox.getUuid()) != null;
			// An explicit item-invalidation request takes precedence over the cropping ranges.
			if (invalidateListitems && !listbox.isInvalidated()) {
				return getAvailableAtClient(0, 0, itemOnly);
			} else if (isCropper()) {
				final ListModel model = listbox.getModel();
				int offset = getOffset();
				int limit = getLimit();
				if (model == null && inPagingMold()) {
					// Since there is no modelInfo update, the rows maybe more than the expected.
					// Thus, we cannot return precisely.
					return super.getAvailableAtClient(itemOnly);
				} else if (everUpdateModelInfo && !attached && !listbox.isInvalidated()) {
					// synchronize the range of items if the came request is not a programming invalidation
					// (i.e. A activity caused by data-loading) need to render only the position of corresponding item
					if (itemsInvalid) {
						offset = 0;
						limit = 0;
					}
					return getAvailableAtClient(offset, limit, itemOnly);
				} else {
					// With a model and load-all off, the listbox holds only the window items, so
					// the range starts at 0.
					return getAvailableAtClient((model != null && !_renderAll) ? 0 : offset, limit, itemOnly);
				}
			}
		}
		return null;
	}
}
