/*
 * Binds a Selectable ListModel to a client-side search box. Each model element is rendered to an
 * HTML string and given a desktop uuid, and the client receives (uuid, content) pairs, the
 * selected uuids and a label. Model changes arrive through a ListDataListener and are forwarded as
 * _updateItems invocations. Full rebuilds all go through one onInitRender event, which an
 * attribute keeps from being queued twice. When the model is a ListSubModel, items are not sent up
 * front: each onSearching event builds a sub model for the typed text and pushes only its items.
 * Client onSelect requests map uuids back to elements and write them into the model, while a flag
 * suppresses the model's echoing SELECTION_CHANGED.
 */
package org.zkoss.zkmax.zul;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.zkoss.io.Serializables;
import org.zkoss.lang.Classes;
import org.zkoss.lang.Objects;
import org.zkoss.lang.Strings;
import org.zkoss.util.Converter;
import org.zkoss.util.Maps;
import org.zkoss.xml.XMLs;
import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.au.AuRequests;
import org.zkoss.zk.au.out.AuInvoke;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.HtmlBasedComponent;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.InputEvent;
import org.zkoss.zk.ui.event.OpenEvent;
import org.zkoss.zk.ui.event.SelectEvent;
import org.zkoss.zk.ui.ext.Disable;
import org.zkoss.zk.ui.sys.ContentRenderer;
import org.zkoss.zk.ui.sys.DesktopCtrl;
import org.zkoss.zk.ui.sys.ShadowElementsCtrl;
import org.zkoss.zk.ui.util.ComponentCloneListener;
import org.zkoss.zk.ui.util.ForEachStatus;
import org.zkoss.zk.ui.util.Template;
import org.zkoss.zul.Html;
import org.zkoss.zul.ItemRenderer;
import org.zkoss.zul.Label;
import org.zkoss.zul.ListModel;
import org.zkoss.zul.ListSubModel;
import org.zkoss.zul.event.ListDataEvent;
import org.zkoss.zul.event.ListDataListener;
import org.zkoss.zul.ext.Selectable;
import org.zkoss.zul.impl.Utils;

public class Searchbox<E> extends HtmlBasedComponent implements Disable {
	private static final long serialVersionUID = 20190715143656L;

	static {
		addClientEvent(Searchbox.class, "onOpen", CE_IMPORTANT | CE_DUPLICATE_IGNORE);
		addClientEvent(Searchbox.class, "onSearching", CE_DUPLICATE_IGNORE);
		addClientEvent(Searchbox.class, "onSelect", CE_IMPORTANT | CE_NON_DEFERRABLE);
		addClientEvent(Searchbox.class, "onFocus", CE_DUPLICATE_IGNORE);
		addClientEvent(Searchbox.class, "onBlur", CE_DUPLICATE_IGNORE);
	}

	/**
	 * Marks that an onInitRender event is already queued, so several triggers within one request
	 * lead to a single rebuild.
	 */
	private static final String ATTR_ON_INIT_RENDER_POSTED = "org.zkoss.zul.onInitLaterPosted";
	/**
	 * Transient because writeObject and readObject write and read it explicitly through
	 * Serializables.smartWrite.
	 */
	private transient ListModel<E> _model;
	/**
	 * Sub model built for the latest search text; only used when the model is a ListSubModel, and
	 * dropped when the model is replaced.
	 */
	private transient ListModel<E> _subModel;
	private transient ListDataListener _dataListener;
	private transient EventListener<InputEvent> _onSearchingListener;
	private transient ItemRenderer<E> _renderer;
	private transient Converter<Collection<E>, String> _converter;
	/**
	 * True while service applies a client selection to the model, so the resulting
	 * SELECTION_CHANGED events do not push the same selection back to the client.
	 */
	private transient boolean _ignoreDataSelectionEvent;

	private String _searchMessage;
	private String _placeholder;
	private boolean _multiple;
	private boolean _open;
	private boolean _disabled;
	private boolean _autoclose;
	/**
	 * Returned by isChildable; set to true only inside prepareItems so a renderer template can
	 * create children temporarily.
	 */
	private boolean _childable;

	/**
	 * Elements in model order from the last prepareItems; null after resetItemRelations until
	 * rebuilt.
	 */
	private transient List<E> _items;
	/**
	 * Element to rendered HTML, element to uuid, and uuid to element; the two uuid maps are kept
	 * as inverses, and because keys use equals/hashCode, equal elements share one entry.
	 */
	private transient Map<E, String> _itemHtmlRelations;
	private transient Map<E, String> _itemUuidRelations;
	private transient Map<String, E> _uuidItemRelations;
	private String _searchText;
	/**
	 * Resolved on the first list data event through Utils.testAttribute with a default of false,
	 * then cached for later events.
	 */
	private Boolean SELECTIVE_COMPONENT_UPDATE = null;

	public ListModel<E> getModel() {
		return _model;
	}

	private Selectable<E> getSelectableModel() {
		return (Selectable<E>) _model;
	}

	/**
	 * Non-Selectable models are rejected because the selection lives in the model. Passing the
	 * current model does nothing; otherwise the old model's listeners are detached, the new one is
	 * attached, the client learns the search mode and a rebuild is queued.
	 */
	public void setModel(ListModel<E> model) {
		if (model != null && !(model instanceof Selectable)) {
			throw new UiException(model.getClass() + " must implement Selectable class");
		}
		if (_model != model) {
			if (_model != null) {
				_model.removeListDataListener(_dataListener);
				if (isRenderByServer()) {
					removeEventListener("onSearching", _onSearchingListener);
					_subModel = null;
				}
			}
			_model = model;
			if (_model != null) {
				initDataListener();
			}
			smartUpdate("renderByServer", isRenderByServer());
			postOnInitRender();
		}

	}

	/**
	 * With a ListSubModel the client does not filter; the server builds a sub model for each
	 * search text.
	 */
	private boolean isRenderByServer() {
		return _model instanceof ListSubModel;
	}

	/**
	 * Listener instances are created once and reused so later removeListDataListener and
	 * removeEventListener calls find the same objects.
	 */
	private void initDataListener() {
		if (_dataListener == null)
			_dataListener = this::onListDataChange;
		if (_onSearchingListener == null)
			_onSearchingListener = (event) -> onSearching(event);
		_model.addListDataListener(_dataListener);
		if (isRenderByServer()) {
			addEventListener("onSearching", _onSearchingListener);
		}
	}

	private void onListDataChange(ListDataEvent event) {
		if (SELECTIVE_COMPONENT_UPDATE == null) {
			SELECTIVE_COMPONENT_UPDATE = Utils.testAttribute(this,
					"org.zkoss.zul.model.selectiveComponentUpdate.enable", false, true);
		}
		int eventType = event.getType();
		switch (eventType) {
		case ListDataEvent.CONTENTS_CHANGED:
		case ListDataEvent.INTERVAL_ADDED:
		case ListDataEvent.INTERVAL_REMOVED:
			// The whole model is re-rendered even for an interval event, because _items and the
			// HTML map are rebuilt from scratch.
			int startIndex = event.getIndex0();
			int endIndex = event.getIndex1();
			boolean isIntervalRemoved = eventType == ListDataEvent.INTERVAL_REMOVED;
			// A negative index means no range is given, so the whole item list is sent instead of
			// a slice.
			boolean isPartialUpdate = (startIndex >= 0 && endIndex >= 0);

			// reset items
			prepareItems(_model);

			if (!isRenderByServer()) {
				List<Map<String, Object>> contents;
				if (isPartialUpdate) {
					// For a removal no contents are sent; the client gets only the indices. For
					// INTERVAL_ADDED with indices 2 and 3, elements 2..3 are sent.
					contents = isIntervalRemoved ? null : encloseItems(getItems().subList(startIndex, endIndex + 1));
				} else {
					contents = encloseItems(getItems());
				}

				response(new AuInvoke(this, "_updateItems", new Object[] { contents, isPartialUpdate, eventType,
						startIndex, endIndex }));

				// After an add or remove, without selective update, the tail from startIndex to
				// the last model index is resent as CONTENTS_CHANGED. Removing 1..2 from six
				// elements leaves four, so elements 1..3 are resent.
				if (!SELECTIVE_COMPONENT_UPDATE && isPartialUpdate
						&& eventType != ListDataEvent.CONTENTS_CHANGED) {
						endIndex = _model.getSize() - 1;
						response(new AuInvoke(this, "_updateItems",
								new Object[] { encloseItems(getItems().subList(startIndex, endIndex + 1)),
										isPartialUpdate, ListDataEvent.CONTENTS_CHANGED, startIndex, endIndex }));
				}
			}
			break;
		case ListDataEvent.SELECTION_CHANGED:
			// Skipped while service is applying a client selection; otherwise label, placeholder
			// and selected uuids are refreshed.
			if (!_ignoreDataSelectionEvent) {
				doSelectionChanged();
			}
			break;
		case ListDataEvent.MULTIPLE_CHANGED:
			// setMultiple writes back to the model only when the flag differs, so this does not
			// loop.
			setMultiple(getSelectableModel().isMultiple());
			break;
		default:
			// Any other event type schedules a full rebuild.
			postOnInitRender();
			break;
		}
	}

	private void onSearching(InputEvent event) {
		if (isRenderByServer()) {
			String value = event.getValue();
			// Empty text clears the client list instead of asking the sub model for matches.
			if (Strings.isEmpty(value)) {
				smartUpdate("items", new String[0]);
			} else {
				_subModel = ((ListSubModel) _model).getSubModel(value, -1);
				// Replaces _items with the sub model's elements so uuids sent now resolve in a
				// later onSelect; the relation maps are not reset here and keep growing across
				// searches.
				prepareItems(_subModel);
				smartUpdate("items", encloseItems(getItems()));
			}
		}
	}

	private void doSelectionChanged() {
		updateLabel();
		updatePlaceholderVisible();
		smartUpdate("selectedUuids", getItemUuids(getReadonlySelectedItems()));
	}

	/**
	 * In client-filter mode every model element is rendered; in both modes the multiple flag is
	 * copied from the model.
	 */
	private void prepareData() {
		if (!isRenderByServer())
			prepareItems(_model);
		if (_model != null) {
			Selectable<E> smodel = getSelectableModel();
			setMultiple(smodel.isMultiple());
		}
	}

	/**
	 * Renders each element with the real renderer while _childable is true, then clears any
	 * created children in finally so none stay attached. _items is replaced only after every
	 * element renders; on failure it keeps its old value and the exception is wrapped in
	 * UiException. A null model changes nothing.
	 */
	private void prepareItems(ListModel<E> model) {
		if (model != null) {
			int sz = model.getSize();
			List<E> items = new ArrayList<>(sz);
			boolean oldChildable = _childable;
			try {
				_childable = true;
				Map<E, String> itemHtmlRelations = getItemHtmlRelations();
				ItemRenderer<E> renderer = getRealRenderer();
				for (int i = 0; i < sz; i++) {
					E item = model.getElementAt(i);
					itemHtmlRelations.put(item, renderer.render(this, item, i));
					items.add(item);
				}
				_items = items;
			} catch (Exception e) {
				throw UiException.Aide.wrap(e);
			} finally {
				_childable = oldChildable;
				getChildren().clear();
			}

		}
	}

	private void postOnInitRender() {
		// The attribute is cleared in onInitRender, so only one event is pending at a time.
		if (getAttribute(ATTR_ON_INIT_RENDER_POSTED) == null) {
			setAttribute(ATTR_ON_INIT_RENDER_POSTED, Boolean.TRUE);
			Events.postEvent("onInitRender", this, null);
		}
	}

	/** Rebuilds the items from the model and sends them to the client. */
	public void onInitRender() {
		// Clearing the flag first lets changes made during or after this rebuild queue another
		// one; resetting the relations makes fresh uuids get allocated as items are enclosed. In
		// server-render mode no items are sent here, only through searches.
		removeAttribute(ATTR_ON_INIT_RENDER_POSTED);
		resetItemRelations();
		prepareData();
		updateLabel();
		updatePlaceholderVisible();
		if (!isRenderByServer()) {
			smartUpdate("items", encloseItems(getItems()));
			smartUpdate("selectedUuids", getItemUuids(getReadonlySelectedItems()));
		}
		Events.postEvent("onAfterRender", this, null);

	}

	private ItemRenderer<E> getRealRenderer() {
		// Falls back to the shared default renderer, which uses the model template or escaped
		// toString.
		return _renderer != null ? _renderer : (ItemRenderer<E>) DEFAULT_ITEM_RENDERER;
	}

	public ItemRenderer<E> getItemRenderer() {
		return _renderer;
	}

	public void setItemRenderer(ItemRenderer<E> renderer) {
		if (_renderer != renderer) {
			_renderer = renderer;
			// This class's invalidate may queue an onInitRender instead of a full redraw.
			invalidate();
		}
	}

	public void setItemRenderer(String clsnm) throws ReflectiveOperationException {
		// The class is instantiated through the thread's class loader; a null name is ignored.
		if (clsnm != null)
			setItemRenderer((ItemRenderer<E>) Classes.newInstanceByThread(clsnm));
	}

	public Converter<Collection<E>, String> getItemConverter() {
		return _converter;
	}

	public void setItemConverter(Converter<Collection<E>, String> converter) {
		if (_converter != converter) {
			this._converter = converter;
			// Only the label depends on the converter, so no item rebuild is needed.
			updateLabel();
		}
	}

	public void setItemConverter(String clsnm) throws ReflectiveOperationException {
		if (clsnm != null)
			setItemConverter((Converter<Collection<E>, String>) Classes.newInstanceByThread(clsnm));
	}

	private void updateLabel() {
		smartUpdate("label", getLabel());
	}

	private void updatePlaceholderVisible() {
		// The placeholder shows only while the model selection is empty or no model is set.
		smartUpdate("placeholderVisible", getReadonlySelectedItems().isEmpty());
	}

	/**
	 * Without a converter, selected elements are joined by toString with ", ": a selection of a
	 * and b gives "a, b", an empty one gives "".
	 */
	private String getLabel() {
		Set<E> selectedItems = getReadonlySelectedItems();
		if (_converter != null) {
			return _converter.convert(selectedItems);
		}
		return DEFAULT_CONVERTER.convert(selectedItems);
	}

	public String getSearchMessage() {
		return _searchMessage;
	}

	public void setSearchMessage(String searchMessage) {
		if (!Objects.equals(_searchMessage, searchMessage)) {
			_searchMessage = searchMessage;
			smartUpdate("searchMessage", _searchMessage);
		}
	}

	public String getPlaceholder() {
		return _placeholder;
	}

	public void setPlaceholder(String placeholder) {
		if (!Objects.equals(_placeholder, placeholder)) {
			_placeholder = placeholder;
			smartUpdate("placeholder", _placeholder);
		}
	}

	public boolean isMultiple() {
		return _multiple;
	}

	public void setMultiple(boolean multiple) {
		if (_multiple != multiple) {
			_multiple = multiple;
			// The model's multiple flag is kept in step with the component's.
			if (_model != null)
				getSelectableModel().setMultiple(multiple);
			smartUpdate("multiple", _multiple);
		}
	}

	public boolean isOpen() {
		return _open;
	}

	public void setOpen(boolean open) {
		if (_open != open) {
			_open = open;
			smartUpdate("open", _open);
		}
	}

	@Override
	public boolean isDisabled() {
		return _disabled;
	}

	public void setDisabled(boolean disabled) {
		if (_disabled != disabled) {
			_disabled = disabled;
			smartUpdate("disabled", _disabled);
		}
	}

	public boolean isAutoclose() {
		return _autoclose;
	}

	public void setAutoclose(boolean autoclose) {
		if (_autoclose != autoclose) {
			_autoclose = autoclose;
			smartUpdate("autoclose", _autoclose);
		}
	}

	/**
	 * Returns a LinkedHashSet copy, so caller changes do not touch the model; internal code reads
	 * the model's own set through getReadonlySelectedItems.
	 */
	public Set<E> getSelectedItems() {
		if (_model == null)
			return Collections.emptySet();
		return new LinkedHashSet<>(getSelectableModel().getSelection());
	}

	private Set<E> getReadonlySelectedItems() {
		if (_model == null)
			return Collections.emptySet();
		return getSelectableModel().getSelection();
	}

	public void setSelectedItems(Collection<E> selectedItems) {
		// A null argument throws; with no model the cast yields null and nothing happens. The
		// model's SELECTION_CHANGED then updates the client.
		java.util.Objects.requireNonNull(selectedItems);
		Selectable<E> smodel = getSelectableModel();
		if (smodel != null)
			smodel.setSelection(selectedItems);
	}

	public E getSelectedItem() {
		Set<E> selectedItems = getReadonlySelectedItems();
		// First element in the iteration order of the model's selection, or null when none.
		return selectedItems.isEmpty() ? null : selectedItems.iterator().next();
	}

	public void setSelectedItem(E item) {
		// Compares by reference, then clears and selects the single item; null just clears.
		if (item != getSelectedItem()) {
			clearSelection();
			if (item != null)
				setSelectedItems(Collections.singleton(item));
		}
	}

	public int getSelectedCount() {
		return getReadonlySelectedItems().size();
	}

	public void clearSelection() {
		Selectable<E> smodel = getSelectableModel();
		if (smodel != null)
			smodel.clearSelection();
	}

	public String getSearchText() {
		return _searchText;
	}

	public void setSearchText(String searchText) {
		if(!Objects.equals(_searchText, searchText)) {
			_searchText = searchText;
			smartUpdate("searchText", _searchText);
		}
	}
	

	@Override
	protected void renderProperties(ContentRenderer renderer) throws IOException {
		org.zkoss.zkex.rt.Runtime.init(this);
		
		super.renderProperties(renderer);

		render(renderer, "searchMessage", _searchMessage);
		render(renderer, "placeholder", _placeholder);
		render(renderer, "multiple", _multiple);
		render(renderer, "open", _open);
		render(renderer, "disabled", _disabled);
		render(renderer, "autoclose", _autoclose);
		render(renderer, "items", encloseItems(getItems()));
		render(renderer, "label", getLabel());
		Set<E> selection = getReadonlySelectedItems();
		render(renderer, "selectedUuids", getItemUuids(selection));
		render(renderer, "placeholderVisible", selection.isEmpty());
		render(renderer, "renderByServer", isRenderByServer());
		render(renderer, "searchText", _searchText);
	}

	@Override
	public void service(AuRequest request, boolean everError) {
		final String cmd = request.getCommand();
		final Map<String, Object> data = request.getData();

		// The client already knows it opened or closed, so the field is set directly without a
		// smartUpdate.
		if (cmd.equals("onOpen")) {
			final OpenEvent evt = OpenEvent.getOpenEvent(request);
			_open = evt.isOpen();
			Events.postEvent(evt);
		} else if (cmd.equals("onSearching")) {
			final InputEvent inputEvent = InputEvent.getInputEvent(request, data.get("oldValue"));
			// The text is stored before posting, and in server-render mode the posted event
			// reaches onSearching, which builds the sub model.
			_searchText = inputEvent.getValue();
			Events.postEvent(inputEvent);
		} else if (cmd.equals("onSelect")) {
			// selectedUuids maps each uuid to true for select or false for deselect; uuids not in
			// the relation map are skipped.
			Map<String, Boolean> selectedUuids = (Map<String, Boolean>) data.get("selectedUuids");
			boolean singleSelection = AuRequests.getBoolean(data, "singleSelection");
			Selectable<E> smodel = getSelectableModel();
			// Copied before changes because the model's selection set may be live.
			Set<E> prevSelection = new LinkedHashSet<>(smodel.getSelection());
			
			boolean oldIDSE = _ignoreDataSelectionEvent;
			_ignoreDataSelectionEvent = true;
			try {
				if (singleSelection) {
					smodel.clearSelection();
				}
				for (Map.Entry<String, Boolean> entry : selectedUuids.entrySet()) {
					E selectItem = getItemByUuid(entry.getKey());
					if (selectItem != null) {
						if (entry.getValue()) {
							smodel.addToSelection(selectItem);
						} else {
							smodel.removeFromSelection(selectItem);
						}
					}
				}
			} finally {
				// Restored in finally so a failing model call cannot leave model selection events
				// suppressed.
				_ignoreDataSelectionEvent = oldIDSE;
			}
			
			Set<E> selection = smodel.getSelection();
			// The event carries the new selection, the previous one and the elements dropped
			// between them.
			Events.postEvent(new SelectEvent<Component, E>("onSelect", this, null, null, null,
					selection,
					prevSelection,
					collectUnselectedObjects(prevSelection, selection), null, null, 0));
			// Needed because the suppressed SELECTION_CHANGED would otherwise have updated label
			// and placeholder; selected uuids are not sent back since the client sent them.
			updateLabel();
			updatePlaceholderVisible();
			
		} else
			super.service(request, everError);
	}
	
	/**
	 * Previous minus current, in previous order: previous {a, b, c} and current {b} give {a, c}.
	 */
	private Set<E> collectUnselectedObjects(Set<E> previousSelection, Set<E> currentSelection) {
		Set<E> s = new LinkedHashSet<E>();
		s.addAll(previousSelection);
		if (currentSelection != null && s.size() > 0)
			s.removeAll(currentSelection);
		return s;
	}
	
	public String getZclass() {
		// Defaults to z-searchbox when no zclass is set.
		return _zclass != null ? _zclass : "z-searchbox";
	}

	protected boolean isChildable() {
		return _childable;
	}

	@Override
	public void onPageAttached(Page newpage, Page oldpage) {
		// Removing before adding keeps the listener from being registered twice when the component
		// moves between pages.
		super.onPageAttached(newpage, oldpage);
		if (_model != null) {
			postOnInitRender();
			if (_dataListener != null) {
				_model.removeListDataListener(_dataListener);
				_model.addListDataListener(_dataListener);
			}
		}
	}

	@Override
	public void onPageDetached(Page page) {
		super.onPageDetached(page);
		// A detached component stops listening, so model changes are not forwarded until it is
		// attached again.
		if (_model != null && _dataListener != null)
			_model.removeListDataListener(_dataListener);
	}

	/** Re-renders the items instead of the whole component when the model has data to prepare or a selection. */
	@Override
	public void invalidate() {
		// Queues a rebuild when the model has elements and either items have not been prepared in
		// client-filter mode or a selection exists; an empty or absent model gets a normal full
		// redraw.
		if (_model != null && _model.getSize() > 0
				&& ((_items == null && !isRenderByServer()) || !getSelectableModel().isSelectionEmpty())) {
			postOnInitRender();
		} else {
			super.invalidate();
		}
	}

	public Object clone() {
		// The clone starts with the original's field values; a model implementing
		// ComponentCloneListener may supply its own copy.
		Searchbox clone = (Searchbox) super.clone();
		if (clone._model != null) {
			if (clone._model instanceof ComponentCloneListener) {
				ListModel model = (ListModel) ((ComponentCloneListener) clone._model).willClone(clone);
				if (model != null)
					clone._model = model;
			}
			clone.postOnInitRender();
			// The original's listeners are dropped so the clone registers its own on the model.
			clone._dataListener = null;
			clone.removeEventListener("onSearching", clone._onSearchingListener); // the original's
			clone._onSearchingListener = null;
			clone.initDataListener();
		}
		return clone;
	}

	/**
	 * Each element becomes a map of id and content; uuids are allocated lazily by getUuidByItem.
	 */
	private List<Map<String, Object>> encloseItems(List<E> items) {
		if (items == null) {
			return Collections.emptyList();
		} else {
			return items.stream()
					.map((opt) -> Maps.of(new Object[] { "id", getUuidByItem(opt), "content", getHtmlByItem(opt) }))
					.collect(Collectors.toList());
		}
	}

	/**
	 * A uuid is allocated on first request and stored in both maps; without a desktop it returns
	 * null and records nothing.
	 */
	private String getUuidByItem(E item) {
		Map<E, String> itemUuidRelations = getItemUuidRelations();
		String uuid = itemUuidRelations.get(item);
		DesktopCtrl dc = (DesktopCtrl) getDesktop();
		if (uuid == null && dc != null) {
			uuid = dc.getNextUuid(this);
			getUuidItemRelations().put(uuid, item);
			itemUuidRelations.put(item, uuid);
		}
		return uuid;
	}

	private List<E> getItems() {
		if (_items == null)
			_items = new ArrayList<>();
		return _items;
	}

	private Map<E, String> getItemHtmlRelations() {
		if (_itemHtmlRelations == null)
			_itemHtmlRelations = new HashMap<>();
		return _itemHtmlRelations;
	}

	private Map<E, String> getItemUuidRelations() {
		if (_itemUuidRelations == null)
			_itemUuidRelations = new HashMap<>();
		return _itemUuidRelations;
	}

	private Map<String, E> getUuidItemRelations() {
		if (_uuidItemRelations == null)
			_uuidItemRelations = new HashMap<>();
		return _uuidItemRelations;
	}

	private E getItemByUuid(String uuid) {
		return getUuidItemRelations().get(uuid);
	}

	private String getHtmlByItem(E item) {
		return getItemHtmlRelations().get(item);
	}

	/**
	 * Elements never enclosed have no uuid and map to null in the result.
	 */
	private List<String> getItemUuids(Collection<E> items) {
		if (!items.isEmpty()) {
			Map<E, String> itemUuidRelations = getItemUuidRelations();
			return items.stream().map(itemUuidRelations::get).collect(Collectors.toList());
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Forces onInitRender to re-render every element and allocate new uuids.
	 */
	private void resetItemRelations() {
		_items = null;
		_itemHtmlRelations = null;
		_itemUuidRelations = null;
		_uuidItemRelations = null;
	}

	//-- Serializable --//
	
	private synchronized void writeObject(ObjectOutputStream s) throws IOException {
		// The order here must match readObject: default fields, model, renderer, converter, then
		// the uuid map; items and HTML are not written and are rebuilt on read.
		s.defaultWriteObject();
		willSerialize(_model);
		Serializables.smartWrite(s, _model);
		willSerialize(_renderer);
		Serializables.smartWrite(s, _renderer);
		willSerialize(_converter);
		Serializables.smartWrite(s, _converter);
		s.writeObject(_itemUuidRelations);
	}

	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		_model = (ListModel<E>) s.readObject();
		didDeserialize(_model);
		_renderer = (ItemRenderer<E>) s.readObject();
		didDeserialize(_renderer);
		_converter = (Converter<Collection<E>, String>) s.readObject();
		didDeserialize(_converter);
		
		// Relisten and re-render before the uuid map is restored; prepareItems does not touch that
		// map.
		if (_model != null)
			initDataListener();

		// rebuild items
		prepareData();
		
		
		// Keeping the uuids the client already knows lets later onSelect requests resolve them;
		// the inverse map is rebuilt from it.
		_itemUuidRelations = (Map<E, String>) s.readObject();
		if (_itemUuidRelations != null) {
			rebuildUuidItemRelations();
		}
		
	}

	private void rebuildUuidItemRelations() {
		Map<String, E> uuidItemRelations = getUuidItemRelations();
		for (Map.Entry<E, String> entry : _itemUuidRelations.entrySet()) {
			uuidItemRelations.put(entry.getValue(), entry.getKey());
		}
	}
	
	@Override
	public void sessionWillPassivate(Page page) {
		super.sessionWillPassivate(page);
		willPassivate(_model);
		willPassivate(_renderer);
		willPassivate(_converter);
	}

	@Override
	public void sessionDidActivate(Page page) {
		super.sessionDidActivate(page);
		didActivate(_model);
		didActivate(_renderer);
		didActivate(_converter);
		if (_model != null)
			postOnInitRender();
	}

	/**
	 * Without a model template the element's toString is XML-escaped. With one, the template is
	 * created with each bound to the element and forEachStatus to a status built from the index,
	 * such that index 2 in a three-element model gives count 3 and isLast true.
	 */
	private static final ItemRenderer<?> DEFAULT_ITEM_RENDERER = (owner, data, index) -> {
		Template tm = owner.getTemplate("model");
		if (tm == null) {
			return XMLs.escapeXML(Objects.toString(data));
		}

		Component[] items = ShadowElementsCtrl.filterOutShadows(tm.create(owner,
				null, (name) -> "each".equals(name) ? data :
					"forEachStatus".equals(name) ? new ForEachStatus() {

						public ForEachStatus getPrevious() {
							return null;
						}

						public Object getEach() {
							return getCurrent();
						}

						public int getIndex() {
							return index;
						}

						public Integer getBegin() {
							return 0;
						}

						public Integer getEnd() {
							return ((Searchbox) owner).getModel().getSize();
						}

						public Object getCurrent() {
							return data;
						}

						public boolean isFirst() {
							return getCount() == 1;
						}

						public boolean isLast() {
							return getIndex() + 1 == getEnd();
						}

						public Integer getStep() {
							return null;
						}

						public int getCount() {
							return getIndex() + 1;
						}

					}

				: null, null));

		// Shadow elements are filtered out first, so exactly one real component must remain.
		if (items.length != 1) throw new UiException("The model template must have exactly one item, not " + items.length);

		// the rendered item is only needed for its content
		items[0].detach();

		// Label values are escaped; Html content is used as is; any other type fails.
		if (items[0] instanceof Label) {
			return XMLs.escapeXML(((Label) items[0]).getValue());
		} else if (items[0] instanceof Html) {
			return ((Html) items[0]).getContent();
		} else throw new UiException("The model template can only support Label or Html component, not " + items[0]);
	};

	/**
	 * Joins the toString of each element with ", " in the collection's order.
	 */
	private static final Converter<Collection<?>, String> DEFAULT_CONVERTER = (items) -> items.stream()
			.map(Object::toString)
			.collect(Collectors.joining(", "));
}
