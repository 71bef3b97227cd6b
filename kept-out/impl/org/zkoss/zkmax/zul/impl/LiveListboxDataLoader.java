/*
 * Keeps a Listbox cropped: only a window of rows, starting at _offset and _limit long, is filled
 * with unloaded items made by the renderer, and client events move that window. init records the
 * first window and registers two listeners on the owner. onDataLoading loads and renders a new
 * window, then sends the offset and selection back to the client. onTopPad sets the top padding
 * height. Model changes enter through doListDataChange, which takes the live path only when
 * isCropper holds and then refreshes _oldTotalSize and the paging total. In paging mold the window
 * snaps to page boundaries.
 */
package org.zkoss.zkmax.zul.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.zkoss.lang.Strings;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.Sessions;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Deferrable;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.sys.ComponentsCtrl;
import org.zkoss.zk.ui.sys.UiEngine;
import org.zkoss.zk.ui.sys.WebAppCtrl;
import org.zkoss.zul.ListModel;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listgroup;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.ListitemRenderer;
import org.zkoss.zul.event.DataLoadingEvent;
import org.zkoss.zul.event.ListDataEvent;
import org.zkoss.zul.ext.Paginal;
import org.zkoss.zul.impl.ListboxDataLoader;
import org.zkoss.zul.impl.Padding;

/**
 * The data loader for Listbox.
 *
 * <p>Don't use this class directly unless you are doing advanced customization.
 *
 */
public class LiveListboxDataLoader extends ListboxDataLoader {
	private transient EventListener _dataLoadingListener;
	private transient EventListener _onTopPadListener;
	/**
	 * First model index of the loaded window; loadModel moves it.
	 */
	private transient int _offset;
	/**
	 * Window size outside paging mold; 40 until init replaces it.
	 */
	private transient int _limit = 40;
	/**
	 * Model size seen at the last change; the live path reads it to count rows added or removed
	 * before overwriting it.
	 */
	private transient int _oldTotalSize;

	public void init(Component owner, int offset, int limit) {
		super.init(owner, offset, limit);
		_offset = offset;
		_limit = limit;
		addDataLoadingListener(owner);
		addOnTopPadListener(owner);
	}

	@Override
	public int getOffset() {
		return _offset;
	}

	@Override
	public int getLimit() {
		final Listbox listbox = getListbox();
		// In paging mold the page size wins over _limit.
		return listbox != null && inPagingMold() ? listbox.getPaginal().getPageSize() : _limit;
	}

	private Listbox getListbox() {
		return ((Listbox) getOwner());
	}

	@Override
	public void doListDataChange(ListDataEvent event) {
		if (!isCropper())
			super.doListDataChange(event);
		else
			doLiveListDataChange(event);
		// Runs after either path so the next change is diffed against the current size.
		updateModelSize();
	}

	private void doLiveListDataChange(ListDataEvent event) {
		final int newsz = event.getModel().getSize(); //real size of model
		final int oldsz = _oldTotalSize;
		// Last model index of the window, e.g. offset 20 and limit 40 give 59.
		final int endindex = _offset + _limit - 1; // real index
		_oldTotalSize = newsz;

		int min = event.getIndex0();
		int max = event.getIndex1();
		int cnt;
		switch (event.getType()) {
		case ListDataEvent.INTERVAL_ADDED:
			cnt = newsz - oldsz;
			if (cnt <= 0)
				throw new UiException("Adding causes a smaller list?");
			// Only additions at or before the window end shift visible rows; later ones just grow
			// the total, so nothing reloads.
			if (min <= endindex) // add to visible part.
				syncModel(-1, -1);
			break;

		case ListDataEvent.INTERVAL_REMOVED:
			cnt = oldsz - newsz; //# removed, must be positive
			if (cnt <= 0)
				throw new UiException("Removal causes a larger list? oldsz:" + oldsz + ", newsz:" + newsz);
			// With a valid index0 the range is cnt rows from it; with both indexes negative the
			// removal is taken from the top.
			if (min >= 0)
				max = min + cnt - 1;
			else if (max < 0) {
				min = 0;
				max = cnt - 1;
			}
			if (max > oldsz - 1)
				max = oldsz - 1;
			if (min <= endindex) {
				// Rows left below the window after removal. Example: old 60, new 50, offset 20,
				// limit 40, removed 30..39: fillsz = 50-59 = -9, cnt becomes 19, min 1, and the
				// window reloads at offset 1 so it stays full.
				final int fillsz = newsz - (max > endindex ? max : endindex);
				if (fillsz < cnt) { ///view has reached bottom
					cnt -= fillsz;
					min = _offset - cnt;
					if (min < 0)
						min = 0;
					if (min != _offset)
						syncModel(min, _limit); //re-load if necessary
					else
						syncModel(-1, -1);
				} else
					syncModel(-1, -1);
			}
			break;

		case 7: // reset the top padding and re-load everything
			Listbox lb = getListbox();
			((Padding) lb.getExtraCtrl()).setHeight(-1);
			syncModel(-1, -1);
			lb.invalidate();
			break;

		default:
			// Other event types resync the given range, or -1 for an open range; syncData ignores
			// the range when cropping and reloads the current window.
			syncData(min, max < 0 ? -1 : (max - min) + 1);
			break;
		}
	}

	private void syncData(int offset, int limit) {
		if (!isCropper())
			super.syncModel(offset, limit);
		else
			loadModel(-1, -1);
	}

	private void updateModelSize() {
		final Listbox listbox = getListbox();
		final ListModel model = listbox.getModel();
		if (model != null)
			_oldTotalSize = model.getSize();
		if (inPagingMold()) {
			final Paginal pgi = listbox.getPaginal();
			pgi.setTotalSize(getTotalSize());
		}
	}

	public void syncModel(int offset, int limit) {
		updateModelSize();
		if (!isCropper())
			super.syncModel(offset, limit);
		else
			loadModel(offset, limit);
	}

	private void loadModel(int offset, int limit) {
		// A negative limit keeps the current offset; otherwise the requested offset is used;
		// either is clamped to 0.
		int min = limit < 0 ? _offset < 0 ? 0 : _offset : offset < 0 ? 0 : offset;
		int pgsz = limit < 0 ? _limit : limit;

		Listbox listbox = getListbox();
		final ListModel model = listbox.getModel();
		final int tsz = model.getSize();
		int max = min + pgsz - 1;

		// Example: size 95, page 20, min 83: max 102 passes the end, so max is 94 and min 80, the
		// start of the last page.
		if (inPagingMold()) {
			final Paginal pgi = listbox.getPaginal();
			pgsz = pgi.getPageSize();
			max = min + pgsz - 1;
			if (max >= tsz) {
				max = tsz - 1;
				min = max - (max % pgsz); //first index of last partial page
			} else {
				min -= (min % pgsz);
			}
		}
		// The list is rebuilt only when the window moved or resized, or a negative argument forces
		// a reload.
		if (min != _offset || pgsz != _limit || limit < 0 || offset < 0) {
			// The flag is set for the clear and insert loop and removed in finally, even if the
			// renderer throws.
			listbox.setAttribute("org.zkoss.zul.loadingModel", Boolean.TRUE);
			try {
				listbox.getItems().clear();
				_offset = min;
				_limit = pgsz;
				final ListitemRenderer renderer = (ListitemRenderer) getRealRenderer();
				// Stops at the model end, so the last window may be shorter.
				for (; min <= max && min < tsz; ++min) {
					final Listitem row = newUnloadedItem(renderer, min);
					listbox.insertBefore(row, null);
				}
			} finally {
				listbox.setAttribute("org.zkoss.zul.loadingModel", null);
			}
		}
	}

	/**
	 * With a model the window is rebuilt by loadModel and all its items rendered; without one the
	 * static children are walked to pick the slice.
	 */
	private void loadModelAndRenderItems(int offset, int limit) {
		Listbox listbox = getListbox();
		final ListModel model = listbox.getModel();
		if (model != null)
			loadModel(offset, limit);
		else {
			_offset = offset;
			_limit = limit;
		}

		int pgsz = limit;
		int ofs = offset;

		Set items = new LinkedHashSet();
		if (model != null)
			for (Iterator it = listbox.getItems().iterator(); it.hasNext();)
				items.add((Listitem) it.next());
		else {
			Component item = (Component) listbox.getItems().get(0);
			while (item != null && pgsz != 0) {
				if (item.isVisible() && item instanceof Listitem) {
					// The first offset visible items are skipped, then up to limit items are
					// collected.
					if (--ofs < 0) {
						--pgsz;
						items.add(item);
					}
				}
				if (item instanceof Listgroup) {
					final Listgroup g = (Listgroup) item;
					// A closed group's member items are stepped over so none are collected.
					if (!g.isOpen()) {
						for (int len = g.getItemCount(); len > 0; --len)
							item = (Listitem) item.getNextSibling();
					}
				}
				if (item != null)
					item = item.getNextSibling();
			}
		}
		listbox.renderItems(items);
		// Sends the redrawn items, the offset and the total size to the client.
		updateModelInfo();
	}

	private void smartUpdate(Component comp, String attr, Object value) {
		((WebAppCtrl) Sessions.getCurrent().getWebApp()).getUiEngine().addSmartUpdate(comp, attr, value);
	}

	private void addDataLoadingListener(Component owner) {
		if (_dataLoadingListener == null) {
			_dataLoadingListener = new EventListener() {
				public void onEvent(Event event) {
					final Listbox listbox = (Listbox) event.getTarget();
					// Paging mold ignores scroll loading; the paginal drives the window there.
					if (inPagingMold())
						return;

					final DataLoadingEvent evt = (DataLoadingEvent) event;
					int offset = evt.getOffset();
					int limit = evt.getLimit();
					smartUpdate(listbox, "_scrolling", Boolean.TRUE);
					loadModelAndRenderItems(offset, limit);

					// Reports the offset actually loaded and, in single selection, the selected
					// item's uuid.
					Map map = new HashMap();
					map.put("offset", new Integer(getOffset()));
					if (!listbox.isMultiple()) {
						final Listitem sel = listbox.getSelectedItem();
						if (sel != null) {
							map.put("sel", sel.getUuid());
						}
					}
					smartUpdate(listbox, "scrollPads_", map);
				}
			};
			// The null check stops a repeated init from adding a second listener.
			owner.addEventListener("onDataLoading", _dataLoadingListener);
		}
	}

	private void addOnTopPadListener(Component owner) {
		if (_onTopPadListener == null) {
			_onTopPadListener = new TopPadListener();
			owner.addEventListener("onTopPad", _onTopPadListener);
		}
	}

	/**
	 * Being Deferrable with true lets the client hold onTopPad until a non-deferrable event is
	 * sent.
	 */
	private static class TopPadListener implements EventListener, Deferrable {
		public void onEvent(Event event) throws Exception {
			((Padding) ((Listbox) event.getTarget()).getExtraCtrl()).setHeight((Integer) event.getData());
		}

		public boolean isDeferrable() {
			return true;
		}
	}

	public void updateModelInfo() {
		final Listbox listbox = getListbox();
		final Page page = listbox.getPage();
		// Without a page there is no engine and no update is queued.
		final UiEngine engine =
				page == null ? null : ((WebAppCtrl) page.getDesktop().getWebApp()).getUiEngine();
		if (engine != null) {
			engine.addSmartUpdate(listbox, "itemsInvalid_",
					ComponentsCtrl.redraw(listbox.getItems()));
			engine.addSmartUpdate(listbox, "_offset", new Integer(getOffset()));
			engine.addSmartUpdate(listbox, "totalSize", new Integer(getTotalSize()));
		}
	}

	/**
	 * Returns true if implementation has to create a cropper which will render
	 * a limited number of items.
	 */
	public boolean isCropper() {
		final Listbox listbox = getListbox();
		if (listbox != null) {
			final String height = listbox.getHeight();
			final String vflex = listbox.getVflex();
			// Select mold never crops; otherwise cropping applies with a height, vflex "min" or
			// positive, rows set, paging with a model, or the superclass rule.
			return !inSelectMold()
					&& (!Strings.isBlank(height) || "min".equals(vflex) || isPositive(vflex) || listbox.getRows() > 0
							|| (inPagingMold() && listbox.getModel() != null) || super.isCropper());
		}
		return false;
	}

	private boolean isPositive(String vflex) {
		if ("true".equals(vflex)) {
			return true;
		} else if (!Strings.isBlank(vflex) && !"false".equals(vflex)) {
			// A numeric vflex crops only when above zero.
			return Integer.parseInt(vflex) > 0;
		}
		return false;
	}

	public Set getAvailableAtClient() {
		final Listbox listbox = getListbox();
		if (listbox != null && isCropper()) {
			final ListModel model = listbox.getModel();
			if (model == null && inPagingMold()) {
				return super.getAvailableAtClient();
			} else if (listbox.getAttribute("zkoss.Listbox.attached") == null && !listbox.isInvalidated()) {
				if (model != null)
					return getAvailableAtClient(0, 0);
				return getAvailableAtClient(getOffset(), getLimit());
			} else {
				// The flag is cleared so only this call takes this branch.
				listbox.setAttribute("zkoss.Listbox.attached", null);
				return getAvailableAtClient(model != null ? 0 : getOffset(), getLimit());
			}
		}
		return null; //no cropper, just render them all
	}
}
