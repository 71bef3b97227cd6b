package org.zkoss.zkmax.zul.impl;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zkoss.lang.Strings;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.Sessions;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.CloneableEventListener;
import org.zkoss.zk.ui.event.Deferrable;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.sys.UiEngine;
import org.zkoss.zk.ui.sys.WebAppCtrl;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Group;
import org.zkoss.zul.ListModel;
import org.zkoss.zul.Row;
import org.zkoss.zul.RowRenderer;
import org.zkoss.zul.Rows;
import org.zkoss.zul.event.DataLoadingEvent;
import org.zkoss.zul.event.ListDataEvent;
import org.zkoss.zul.ext.Pageable;
import org.zkoss.zul.ext.Paginal;
import org.zkoss.zul.impl.GridDataLoader;
import org.zkoss.zul.impl.Padding;

/**
 * Loads only a range of items before scrolling.
 *
 */
public class LiveGridDataLoader extends GridDataLoader {
	// event and event listener
	private EventListener<DataLoadingEvent> _dataLoadingListener;
	private EventListener<Event> _onTopPadListener;

	// data
	private int _offset;
	private int _limit = 40;
	private int _oldTotalSize;

	private boolean _renderAll;
	private boolean _doUpdate;

	@Override
	public void init(Component owner, int offset, int limit) {
		super.init(owner, offset, limit);
		_offset = offset;
		_limit = limit;
		// The add methods do nothing when a listener is already held, so calling init again does
		// not register duplicates.
		this.addDataLoadingListener(owner);
		this.addOnTopPadListener(owner);
	}

	public void reset() {
		this.removeDataLoadingListener(getOwner());
		this.removeOnTopPadListener(getOwner());
	}
	
	public int getOffset() {
		return _offset;
	}

	public int getLimit() {
		// if it's paging mold, we should follow page size of the paging
		final Grid grid = getGrid();
		// In paging mold the paginal's page size overrides _limit.
		return (grid != null) && inPagingMold() ? grid.getPaginal()
				.getPageSize() : _limit;
	}

	private Grid getGrid() {
		return (Grid) getOwner();
	}

	@Override
	public void doListDataChange(ListDataEvent event) {
		if (isCropper() && !_renderAll) {
			doLiveListDataChange(event);
		} else
			super.doListDataChange(event);
	}

	private void doLiveListDataChange(ListDataEvent event) {
		// There might be multiple modification at the same moment
		// so we have to know the offset/limit to current data
		// if the update contains the offset/limit, we should update it.

		int newsz = event.getModel().getSize();
		int oldsz = _oldTotalSize;
		// Last index of the window loaded before this event. It is computed before _offset or
		// _limit can change.
		int endindex = _offset + _limit - 1;
		// Stored before the switch so the next event measures its size change against this one,
		// even when this event throws or returns early.
		_oldTotalSize = newsz;

		int min = event.getIndex0(), max = event.getIndex1();

		switch (event.getType()) {
		case ListDataEvent.INTERVAL_ADDED:
			int cnt = newsz - oldsz; // size of added elements
			if (cnt < 0)
				throw new UiException("Adding causes a smaller list?");
			if (cnt == 0)
				return; // nothing to be done

			if (min <= endindex) // sync only when the change starts within the loaded range
				syncModel(-1, -1);
			updateModelInfo();
			return;

		case ListDataEvent.INTERVAL_REMOVED:
			cnt = oldsz - newsz; // size of removed elements
			if (cnt < 0)
				throw new UiException("Removal causes a larger list?");
			if (cnt == 0)
				return; // nothing to be done

			if (min >= 0) {
				max = min + cnt - 1; // max unavailable at event
			} else if (max < 0) {// we don't know either min and max
				min = 0;
				max = cnt - 1;
			}
			if (max > oldsz - 1)
				max = oldsz - 1; // constraint max
			if (min <= endindex) // sync only when the change starts within the loaded range
				syncModel(-1, -1);
			updateModelInfo();
			return;

		case 7:
			// model refreshed: reset progressive change fully
			final Grid grid = getGrid();
			((Padding) grid.getExtraCtrl()).setHeight(-1);
			syncModel(-1, -1);
			grid.invalidate();
			return;

		default:
			// Only a single-index change inside the loaded window [_offset, _offset + _limit) is
			// redrawn in place. Any other change resyncs the data.
			if (min >= 0 && min == max && min >= _offset
					&& min < _offset + _limit) {
				// optimization for the case of an in-place update for a rendered row
				updateSingleRowInPlace(min);
				return;
			}
			break;
		}
		// max might be -1
		syncData(min, max < 0 ? -1 : max - min + 1);
	}

	private void updateSingleRowInPlace(int index) {
		Grid grid = getGrid();
		Rows rows = grid.getRows();

		int relativeIndex = index - _offset;
		// The window may hold fewer rows than _limit, so an index with no rendered row is ignored.
		if (rows == null || relativeIndex < 0 || relativeIndex >= rows.getChildren().size()) {
			return;
		}

		Row oldRow = (Row) rows.getChildren().get(relativeIndex);

		@SuppressWarnings({"unchecked", "rawtypes"})
		RowRenderer<?> renderer = (RowRenderer) getRealRenderer();
		Row newRow = (Row) newUnloadedItem(renderer, index);

		// The new row is inserted before the old one is removed, so it keeps the old row's
		// position.
		rows.insertBefore(newRow, oldRow);
		rows.removeChild(oldRow);

		Set<Row> items = new LinkedHashSet<Row>();
		items.add(newRow);
		grid.renderItems(items);
	}

	private void syncData(int offset, int limit) {
		// In cropping mode offset and limit are ignored, and the current window is reloaded.
		if (isCropper() && !_renderAll) // load required content to client only
			loadModel(-1, -1);
		else
			super.syncModel(offset, limit);
	}

	// update the size and the active page of the Paginal
	private void updateModelSize() {
		Grid grid = getGrid();
		ListModel<?> model = grid.getModel();

		if (model != null) {
			_oldTotalSize = model.getSize();
		}

		if (inPagingMold()) {
			Paginal pgi = grid.getPaginal();
			int totalSize = getTotalSize();

			if (model instanceof Pageable) {
				Pageable p = (Pageable) model;
				int actpg = p.getActivePage();
				int maxPageIndex = p.getPageCount() - 1;

				// When the model shrinks, the active page is pulled back to the last page. This
				// happens before the paginal receives the new total size. Three pages at active
				// page 2 shrinking to two pages gives active page 1.
				if (actpg > maxPageIndex) {
					p.setActivePage(maxPageIndex);
				}
			}
			
			pgi.setTotalSize(totalSize);
		}
	}

	@Override
	public  void syncModel(int offset, int limit) {
		// it should call function getTotalSize() of the Paginal
		// and load the model according to offset and limit
		// otherwise the total size will always be 0 in first time.
		updateModelSize();

		if (isCropper() && !_renderAll) // load required content to client only
			loadModel(offset, limit);
		else
			super.syncModel(offset, limit);
	}

	private void loadModel(int offset, int limit) {

		// assign right value according to offset and limit
		final int requestedOffset = offset;
		final int requestedLimit = limit;
		// A negative limit means "reload the current window": start from the stored _offset
		// (clamped to 0) and use the stored _limit.
		int min = limit < 0 ? (_offset < 0 ? 0 : _offset)
				: (offset < 0 ? 0 : offset);
		int pgsz = limit < 0 ? _limit : limit;

		final Grid grid = getGrid();
		final ListModel<?> model = grid.getModel();
		final int tsz = model.getSize();
		int max = min + pgsz - 1;

		if (inPagingMold()) {
			Paginal pgi = grid.getPaginal();
			pgsz = pgi.getPageSize();
			if (requestedOffset < 0) {
				min = Math.min(pgi.getActivePage() * pgsz, tsz);
			}
			max = min + pgsz - 1;
			if (max >= tsz) {
				// Math.max keeps max at 0 for an empty model, so min also comes out as 0.
				max = Math.max(tsz - 1, 0);
				// Past the model's end the window snaps back to the start of the last page. With
				// 95 items, a page size of 20 and active page 5, min is 95, max becomes 94 and min
				// becomes 80.
				min = max - (max % pgsz);
			} else {
				// Snaps min down to a page boundary, so 45 with a page size of 20 becomes 40.
				min = min - (min % pgsz);
			}
		}

		// Rows are rebuilt only when the window moved, its size changed, either argument is
		// negative, or updateModelInfo set _doUpdate. Otherwise the current rows are kept.
		if (min != _offset || pgsz != _limit || requestedLimit < 0 || requestedOffset < 0
				|| _doUpdate) {
			_doUpdate = false;
			// regenerate the Row components
			Rows rows = grid.getRows();
			if (rows != null) {
				rows.getChildren().clear();
			} else {
				rows = new Rows();
				rows.setParent(grid);
			}
			_offset = min;
			_limit = pgsz;

			Set<Row> items = new LinkedHashSet<Row>();
			RowRenderer<?> renderer = (RowRenderer<?>) getRealRenderer();
			// Stops at the model size, so the last window may hold fewer than pgsz rows.
			for (; min <= max && min < tsz; ++min) {
				Row row = (Row) newUnloadedItem(renderer, min);
				rows.insertBefore(row, null);
				items.add(row);
			}
		}
	}

	private void loadModelAndRenderItems(int offset, int limit) {
		Grid grid = getGrid();
		ListModel<?> model = grid.getModel();
		// update grid's rows according max,min and renderer
		if (model != null && !_renderAll) {
			loadModel(offset, limit);
		} else {
			_offset = offset;
			_limit = limit;
		}

		Rows rows = grid.getRows();
		if (rows != null) {
			// fetch content and set into grid's rows.
			Set<Row> items = new LinkedHashSet<Row>();
			if (model != null) {
				Row row;
				if (!_renderAll) {
					for (Iterator<?> it = rows.getChildren().iterator(); it
							.hasNext();) {
						row = (Row) it.next();
						items.add(row);
					}
				} else {
					// In load-all mode every row exists, so only rows offset through offset +
					// limit - 1 are rendered.
					for (Iterator<?> it = rows.getChildren().listIterator(
							offset); it.hasNext() && limit > 0; --limit) {
						row = (Row) it.next();
						items.add(row);
					}
					rows.invalidate();
				}
				grid.renderItems(items);
			} else { // non-model
				Row row = (Row) rows.getFirstChild();
				while (row != null && limit != 0) {
					// Skips the first offset visible rows, then collects limit visible rows. A
					// negative limit never reaches 0, so every remaining visible row is collected.
					if (row.isVisible() && --offset < 0) {
						--limit;
						items.add(row);
					}

					if (row instanceof Group) {
						final Group g = (Group) row;
						// Steps past a closed group's items so they are neither counted nor
						// rendered.
						if (!g.isOpen()) {
							for (int j = 0, len = g.getItemCount(); j < len
									&& row != null; ++j, 
									row = (Row) row.getNextSibling());
						}
					}

					if (row != null)
						row = (Row) row.getNextSibling();
				}
				rows.invalidate();
			}
		}
	}

	// smart update
	private void smartUpdate(Component comp, String key, Object value) {
		final UiEngine engine = ((WebAppCtrl) Sessions.getCurrent().getWebApp())
				.getUiEngine();
		engine.addSmartUpdate(comp, key, value, false);
	}

	// listeners
	private void removeDataLoadingListener(Component owner) {
		if (_dataLoadingListener != null) {
			owner.removeEventListener("onDataLoading", _dataLoadingListener);
			_dataLoadingListener = null;
		}
	}

	private void addDataLoadingListener(Component owner) {
		if (_dataLoadingListener == null) {
			_dataLoadingListener = new CloneableEventListener<DataLoadingEvent>() {

				@Override
				public void onEvent(DataLoadingEvent event) {
					Grid grid = (Grid) event.getTarget();
					// Paging mold loads by page through the paginal, so scroll loading requests
					// are ignored.
					if (inPagingMold())
						return;
					int offset = event.getOffset();
					int limit = event.getLimit();
					// in client, _scroll is like XulElement's _scrolling
					smartUpdate(grid, "_scrolling", Boolean.TRUE);
					// use loadModelAndRenderItems instead of syncModel than
					// overwrite the content in _scrollMold.
					loadModelAndRenderItems(offset, limit);
					// tell client that we do scroll and also pass offset
					// for readjust positions of paddings.
					smartUpdate(grid, "scrollPads_",
							new Integer(getOffset()));
				}

				@Override
				public Object willClone(Component comp) {
					// A cloned owner gets no copy of this listener.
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
	 * Deferrable events wait to be sent with the next request instead of triggering one of their
	 * own.
	 */
	private static class TopPadListener implements EventListener<Event>, 
	Deferrable {
		@Override
		public void onEvent(Event event) throws Exception {
			Grid grid = (Grid) event.getTarget();
			// let progressive effect as early as possible
			((Padding) grid.getExtraCtrl()).setHeight((Integer) event.getData());
		}

		// deferrable
		@Override
		public boolean isDeferrable() {
			return true;
		}
	}

	/**
	 * update the Paginal's total size in client side after server side data is
	 * changed.
	 */
	public void updateModelInfo() {
		// re-calculate total size
		updateModelSize();

		// Makes the next loadModel rebuild the rows even if the window did not move.
		if (_oldTotalSize > _offset && _oldTotalSize < _offset + _limit) {
			// update content immediately if it will be awkward to show
			// due to insufficient content.
			_doUpdate = true;
		}

		Grid grid = getGrid();

		// if grid's total size change ,ex:someone change data via model -
		// increase or decrease by list
		// zkau smartUpdate offset and totalSize
		final Page page = grid.getPage();
		final UiEngine engine = page == null ? null : ((WebAppCtrl) page
				.getDesktop().getWebApp()).getUiEngine();
		// With no page there is no engine, so data events that arrive before the grid is rendered
		// send no smart updates.
		if (engine != null) {// for data events before render
			engine.addSmartUpdate(grid, "_offset", new Integer(getOffset()), false);
			engine.addSmartUpdate(grid, "totalSize", new Integer(getTotalSize()), false);
		}
	}

	public void setLoadAll(boolean b) {
		if (_renderAll != b) {
			_renderAll = b;
			if (b) {
				// force sync model
				final Grid grid = getGrid();
				if (grid != null) {
					final ListModel<?> model = grid.getModel();
					if (model != null) {
						// In load-all mode the window spans the whole model.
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
		Grid grid = getGrid();
		if (grid != null) {
			final String height = grid.getHeight();
			final boolean isVflex = grid.isVflex();
			final String vflex = grid.getVflex();
			return isVflex || "min".equals(vflex) || !Strings.isBlank(height)
					|| (inPagingMold() && grid.getModel() != null)
					|| super.isCropper() || grid.getVisibleRows() != 0;
		}
		return false;
	}

	@Override
	public Set<? extends Component> getAvailableAtClient() {
		Grid grid = getGrid();
		if (grid != null && isCropper()) {
			final ListModel<?> model = grid.getModel();
			if (model == null && inPagingMold())
				return super.getAvailableAtClient();
			// With a model and no load-all, the rows list holds only the window, so indexing
			// starts at 0. Otherwise the offset indexes into the full list.
			return getAvailableAtClient((model != null && !_renderAll) ? 0
					: getOffset(), getLimit());
		}
		return null;
	}

}
