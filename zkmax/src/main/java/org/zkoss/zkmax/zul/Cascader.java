package org.zkoss.zkmax.zul;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.zkoss.xel.VariableResolver;
import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.HtmlBasedComponent;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.OpenEvent;
import org.zkoss.zk.ui.event.SelectEvent;
import org.zkoss.zk.ui.ext.Disable;
import org.zkoss.zk.ui.sys.ContentRenderer;
import org.zkoss.zk.ui.sys.DesktopCtrl;
import org.zkoss.zk.ui.sys.ShadowElementsCtrl;
import org.zkoss.zk.ui.util.ComponentCloneListener;
import org.zkoss.zk.ui.util.ForEachStatus;
import org.zkoss.zk.ui.util.Template;
import org.zkoss.zul.ItemRenderer;
import org.zkoss.zul.Label;
import org.zkoss.zul.TreeModel;
import org.zkoss.zul.event.TreeDataEvent;
import org.zkoss.zul.event.TreeDataListener;
import org.zkoss.zul.ext.Selectable;
import org.zkoss.zul.ext.TreeSelectableModel;

public class Cascader<E> extends HtmlBasedComponent implements Disable {

	private static final String ATTR_ON_INIT_RENDER_POSTED = "org.zkoss.zul.onInitLaterPosted";

	private transient TreeModel<E> _model;
	private transient TreeDataListener _dataListener;
	private transient ItemRenderer<E> _renderer;
	private transient Converter<Collection<E>, String> _converter;
	private transient boolean _ignoreDataSelectionEvent;

	private String _placeholder;
	private boolean _open;
	private boolean _disabled;

	private transient List<E> _items;
	private transient Map<String, E> _itemIdElementMap;
	private transient Map<E, String> _itemElementIdMap;
	private transient Map<E, String> _itemElementContentMap;

	static {
		addClientEvent(Cascader.class, "onOpen", CE_IMPORTANT | CE_DUPLICATE_IGNORE);
		addClientEvent(Cascader.class, "onSelect", CE_IMPORTANT | CE_NON_DEFERRABLE);
		addClientEvent(Cascader.class, "onFocus", CE_DUPLICATE_IGNORE);
		addClientEvent(Cascader.class, "onBlur", CE_DUPLICATE_IGNORE);
	}

	/**
	 * Constructor.
	 */
	public Cascader() {
	}

	/**
	 * Returns the tree model associated with this cascader.
	 */
	public TreeModel<E> getModel() {
		return _model;
	}

	/**
	 * Helper method to obtains the selectable model.
	 */
	private Selectable<E> getSelectableModel() {
		return (Selectable<E>) _model;
	}

	/**
	 * Sets the tree model associated with this cascader.
	 *
	 * <p>Note: the model must implement {@link TreeSelectableModel};
	 * otherwise a {@link UiException} is thrown.
	 *
	 * @param model the tree model to associate
	 */
	public void setModel(TreeModel model) {
		if (model != null && !(model instanceof TreeSelectableModel))
			throw new UiException(model.getClass() + " must implement " + TreeSelectableModel.class);

		if (_model != model) {
			if (_model != null) {
				_model.removeTreeDataListener(_dataListener);
			}

			_model = model;
			if (_model != null) {
				initDataListener();
			}

			postOnInitRender();	
		}
	}
	
	/**
	 * Initialize {@link TreeDataListener}.
	 */
	private void initDataListener() {
		if (_dataListener == null) {
			_dataListener = this::onTreeDataChange;
		}
		_model.addTreeDataListener(_dataListener);
	}

	/*
	 * Listen to tree data changes to update component status.
	 */
	private void onTreeDataChange(TreeDataEvent event) {
		switch (event.getType()) {
			case TreeDataEvent.SELECTION_CHANGED:
				if (!_ignoreDataSelectionEvent) {
					doSelectionChanged();
				}
				break;
			default:
				postOnInitRender();
				break;
		}
	}
	
	/**
	 * Updates the label and the selected uuids when the model selection changes.
	 */
	private void doSelectionChanged() {
		updateLabel();
		smartUpdate("selectedUuids", getSelectedUuids());
	}
	
	/**
	 * Prepares rendering data.
	 */
	private void prepareData() {
		prepareItems(_model);
	}
	
	/**
	 * A helper method for preparing rendering data.
	 */
	private void prepareItems(TreeModel<E> model) {
		_items = new ArrayList<>();
		// This checks the field, not the parameter. With no model, _items stays an empty list.
		if (_model == null) {
			return;
		}
		try {
			ItemRenderer<E> renderer = getRealRenderer();
			prepareChildren(renderer, model.getRoot());
		} catch (Exception e) {
			throw UiException.Aide.wrap(e);
		} finally {
			// we only need the content for rendering data.
			getChildren().clear();
		}
	}
	
	/**
	 * Renders the children of the given node recursively.
	 */
	private void prepareChildren(ItemRenderer renderer, E node) throws Exception {
		int count = _model.getChildCount(node);
		for (int i = 0; i < count; i++) {
			prepareChildren0(renderer, _model.getChild(node, i), i);
		}
	}

	/**
	 * A helper method for preparing single user item data.
	 */
	private void prepareChildren0(ItemRenderer<E> renderer, E node, int i) throws Exception {
		// The default renderer creates template components under this component. The finally block
		// in prepareItems removes them once their text has been taken.
		String content = renderer.render(this, node, i);
		
		getItemElementContentMap().put(node, content);
		
		_items.add(node);

		// The walk is depth-first pre-order, so every parent lands in _items before its children.
		// A null node is recorded but not descended into.
		if (node != null && _model.getChildCount(node) != 0) {
			prepareChildren(renderer, node);
		}
	}
	
	/**
	 * Posts a onInitRender later.
	 */
	private void postOnInitRender() {
		// The attribute merges any number of model changes within one request into a single
		// onInitRender event.
		if (getAttribute(ATTR_ON_INIT_RENDER_POSTED) == null) {
			setAttribute(ATTR_ON_INIT_RENDER_POSTED, Boolean.TRUE);
			Events.postEvent("onInitRender", this, null);
		}
	}
	
	/**
	 * Rebuilds the rendering data, sends the items, label and selection
	 * to the client and posts an {@code onAfterRender} event.
	 */
	public void onInitRender() {
		// The marker is cleared first, so a model change made while rendering can post another
		// pass.
		removeAttribute(ATTR_ON_INIT_RENDER_POSTED);
		
		// Dropping the maps discards every uuid, so all items get fresh uuids and the client
		// receives the full item list again.
		resetItems();
		
		prepareData();

		updateLabel();

		// Items must be sent before selectedUuids, because encloseItems is what assigns the uuids
		// that getSelectedUuids reads.
		smartUpdate("items", encloseItems(getItems()));

		smartUpdate("selectedUuids", getSelectedUuids());

		Events.postEvent("onAfterRender", this, null);
	}
	
	private ItemRenderer<E> getRealRenderer() {
		return _renderer != null ? _renderer : (ItemRenderer<E>)DEFAULT_ITEM_RENDERER;
	}
	
	/**
	 * Gets the item renderer which is used to render the content of each node.
	 *
	 * @see #setItemRenderer
	 */
	public ItemRenderer<E> getItemRenderer() {
		return _renderer;
	}

	/**
	 * Sets the item renderer.
	 */
	public void setItemRenderer(ItemRenderer<E> renderer) {
		if (_renderer != renderer) {
			_renderer = renderer;
			invalidate();
		}
	}

	/**
	 * A convenience method to set the renderer by use of a class name.
	 * 
	 * @param clsnm
	 *            the full qualified class name
	 * @exception ReflectiveOperationException
	 *                if instantiating the class throws any exception
	 */
	public void setItemRenderer(String clsnm) throws ReflectiveOperationException {
		if (clsnm != null) {
			setItemRenderer((ItemRenderer)Classes.newInstanceByThread(clsnm));
		}
	}
	
	/**
	 * Returns the converter to produce the label of this Cascader from the selected items.
	 *
	 * <p> The default label joins the string form of each selected item with '/'
	 * 
	 * @see #getLabel()
	 */
	public Converter<Collection<E>, String> getItemConverter() {
		return _converter;
	}

	/**
	 * Sets the converter to produce the label of this Cascader from the selected items.
	 *
	 * <p> The default label joins the string form of each selected item with '/'
	 */
	public void setItemConverter(Converter<Collection<E>, String> converter) {
		if (_converter != converter) {
			_converter = converter;
			updateLabel();
		}
	}

	/**
	 * A convenience method to set the converter by use of a class name.
	 * 
	 * @param clsnm
	 *            the full qualified class name
	 * @exception ReflectiveOperationException
	 *                if instantiating the class throws any exception
	 */
	public void setItemConverter(String clsnm) throws ReflectiveOperationException {
		if (clsnm != null) {
			setItemConverter((Converter<Collection<E>, String>)Classes.newInstanceByThread(clsnm));
		}
	}

	/**
	 * Updates cascader label by encode the label string of each selected item
	 */
	private void updateLabel() {
		smartUpdate("label", getLabel());
	}
	
	/**
	 * Gets label by encode the label string of each selected item path seperate by '/'.
	 * To customize the label string output, please use {@link #setItemConverter(Converter)}
	 * or {@link #setItemConverter(String)}
	 */
	@SuppressWarnings("unchecked")
	private String getLabel() {
		String label = "";
		Set<E> selectedItems = getSelectedItems();
		if (selectedItems.size() > 0) {
			if (_converter != null) {
				label = _converter.convert(selectedItems);
			} else {
				label = DEFAULT_CONVERTER.convert(selectedItems);
			}
		}
		return label;
	}
	
	/**
	 * Default ItemRenderer for translating user view data to String.
	 */
	private static final ItemRenderer<?> DEFAULT_ITEM_RENDERER = new ItemRenderer() {
		public String render(Component owner, Object node, int index) {
			// Without a "model" template, each node is rendered by its toString, with null giving
			// "null".
			final Template tm = owner.getTemplate("model");
			if (tm == null) {
				return Objects.toString(node);
			}
			Component[] items = ShadowElementsCtrl.filterOutShadows(tm.create(owner, null, new VariableResolver() {

				@Override
				public Object resolveVariable(String name) {
					if ("each".equals(name)) {
						return node;
					} else if ("forEachStatus".equals(name)) {
						return new ForEachStatus() {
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
								throw new UnsupportedOperationException("end not available");
							}

							public Object getCurrent() {
								return node;
							}

							public boolean isFirst() {
								// Given getCount, this is true only when the index is 0.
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
						};
					}
					return null;
				}
			}, null));

			// the template must produce exactly one component.
			if (items.length != 1) {
				throw new UiException("The model template must have exactly one item, not " + items.length);
			}
			// The single component must be a Label, otherwise the cast fails.
			return ((Label) items[0]).getValue();
		};
	};
	
	/**
	 * Default converter for converting a selected item collection to a String.
	 */
	private static final Converter<Collection<?>, String> DEFAULT_CONVERTER = 
			(obj) -> obj.stream().map(Object::toString).collect(Collectors.joining("/"));

	/**
	 * Gets the placeholder
	 */
	public String getPlaceholder() {
		return _placeholder;
	}

	/**
	 * Sets the placeholder
	 */
	public void setPlaceholder(String placeholder) {
		if (!Objects.equals(_placeholder, placeholder)) {
			_placeholder = placeholder;
			smartUpdate("placeholder", _placeholder);
		}
	}
	

	/**
	 * Returns true whether the panel is open
	 */
	public boolean isOpen() {
		return _open;
	}

	/**
	 * Sets whether the panel is open
	 */
	public void setOpen(boolean open) {
		if (_open != open) {
			_open = open;
			smartUpdate("open", _open);
		}
	}	
	
	public boolean isDisabled() {
		return _disabled;
	}

	public void setDisabled(boolean disabled) {
		if (_disabled != disabled) {
			_disabled = disabled;
			smartUpdate("disabled", _disabled);
		}
	}

	/**
	 * Returns the selected item together with its ancestors, ordered along
	 * the path from the root.
	 * 
	 * @return the items on the selected path; empty if nothing is selected.
	 */
	@SuppressWarnings("unchecked")
	public Set<E> getSelectedItems() {
		final Set<E> emptySet = Collections.emptySet();

		if (_model == null) {
			return emptySet;
		}

		final E selectedItem = getSelectedItem();
		if (selectedItem == null) {
			return emptySet;
		}

		// collect selected user items.
		Set<E> selectionItems = new LinkedHashSet<E>();
		// Each path entry is a child index at one level. For example, {1,3} means child 1 of the
		// root, then child 3 of that node, giving two items in order.
		final int[] path = _model.getPath(selectedItem);
		E node = _model.getRoot();
		for (int index : path) {
			node = _model.getChild(node, index);
			selectionItems.add(node);
		}

		return selectionItems;
	}

	/**
	 * Returns the selected item, or null if nothing is selected.
	 */
	public E getSelectedItem() {
		if (_model == null) {
			return null;
		}

		// selected user data can be accessed via model itself. no need to
		// reverse map.
		Set<E> selectedItems = getSelectableModel().getSelection();
		// Only the first element in the model's iteration order counts as the selected item.
		return selectedItems.isEmpty() ? null : selectedItems.iterator().next();
	}

	/**
	 * Selects a element for the specified cascader data
	 * <p>Notice that if {@link #setModel(TreeModel)} has never been
	 * called, {@code setSelectedItem} does nothing.
	 * 
	 * @param item the cascader data to select
	 */
	public void setSelectedItem(E item) {
		// The comparison is by identity, not equals.
		if (item != getSelectedItem()) {
			final Selectable<E> smodel = getSelectableModel();
			if (smodel != null) {
				smodel.setSelection(Collections.singleton(item));
			}
		}
	}

	/**
	 * Returns the uuids of the items on the selected path.
	 */
	private List<String> getSelectedUuids() {
		final E selectedItem = getSelectedItem();
		
		if (selectedItem == null) {
			return Collections.emptyList();
		}

		List<String> uuidList = new ArrayList<>();

		final int[] path = _model.getPath(selectedItem);
		E node = _model.getRoot();
		Map<E, String> itemElementIdMap = getItemElementIdMap();
		for (int index : path) {
			node = _model.getChild(node, index);
			// This is null for a node that has not yet been given a uuid by encloseItems.
			uuidList.add(itemElementIdMap.get(node));
		}
		return uuidList;
	}

	/**
	 * A helper method to render the user item.
	 */
	@Override
	protected void renderProperties(ContentRenderer renderer) throws IOException {
		org.zkoss.zkex.rt.Runtime.init(this);
		super.renderProperties(renderer);

		render(renderer, "placeholder", _placeholder);
		render(renderer, "open", _open);
		render(renderer, "disabled", _disabled);		

		render(renderer, "items", encloseItems(getItems()));
		render(renderer, "label", getLabel());		
		render(renderer, "selectedUuids", getSelectedUuids());
	}

	@Override
	public void service(AuRequest request, boolean everError) {
		final String cmd = request.getCommand();
		final Map<String, Object> data = request.getData();

		if (cmd.equals("onOpen")) {
			OpenEvent evt = OpenEvent.getOpenEvent(request);
			// The field is set directly, without smartUpdate, because the open state came from the
			// client.
			this._open = evt.isOpen();
			Events.postEvent(evt);
		} else if (cmd.equals("onSelect")) {
			String selectedUuid = (String) data.get("selectedUuid");
			Selectable<E> smodel = getSelectableModel();
			Set<E> prevSelection = smodel.getSelection(); 
			boolean oldIDSE = _ignoreDataSelectionEvent;
			// The client already shows this selection. Suppressing the model's selection event
			// stops doSelectionChanged from pushing the same state back while the model is cleared
			// and refilled.
			_ignoreDataSelectionEvent = true;
			try {
				smodel.clearSelection();
				// an empty uuid leaves the selection cleared.
				if (!Strings.isEmpty(selectedUuid)) {
					// The uuid must be one that encloseItems handed out after the last
					// onInitRender. An unknown uuid maps to null.
					smodel.addToSelection(getItemElementById(selectedUuid));
				}
			} finally {
				// The previous value is restored in finally, so a nested update or an exception
				// from the model still leaves the flag as it was.
				_ignoreDataSelectionEvent = oldIDSE;
			}
			
			Set<E> nowSelection = smodel.getSelection();
			// Only the current selection, the previous selection and the unselected objects are
			// supplied. The other event fields stay null or 0.
			Events.postEvent(new SelectEvent<Component,E>(Events.ON_SELECT, this, null, null, null, nowSelection, prevSelection, collectUnselectedObjects(prevSelection, nowSelection), null, null, 0));
			// Only the label is pushed. The client already holds the selected uuids it sent.
			updateLabel();
		} else {
			super.service(request, everError);
		}
	}
	
	/**
	 * Collects the unselected objects by removing the selected set
	 * from previous selected set.
	 */
	private Set<E> collectUnselectedObjects(Set<E> previousSelection, Set<E> currentSelection) {
		final Set<E> prevSelectedItems = new LinkedHashSet<>(previousSelection);
		
		if (currentSelection != null) {
			// An empty previous selection leaves nothing to remove.
			if (prevSelectedItems.size() > 0) {
				prevSelectedItems.removeAll(currentSelection);
			}
		}
		
		return prevSelectedItems;
	}

	@Override
	public void onPageAttached(Page newpage, Page oldpage) {
		super.onPageAttached(newpage, oldpage);
		if (_model != null) {
			postOnInitRender();
			// The listener is removed before being added, so re-attaching never registers it
			// twice.
			if (_dataListener != null) {
				_model.removeTreeDataListener(_dataListener);
				_model.addTreeDataListener(_dataListener);
			}
		}
	}

	@Override
	public void onPageDetached(Page page) {
		super.onPageDetached(page);
		if (_model != null && _dataListener != null) {
			_model.removeTreeDataListener(_dataListener);
		}
	}

	@Override
	public void invalidate() {
		// with a selection present, re-render through onInitRender instead.
		if(_model!=null  && !getSelectableModel().isSelectionEmpty()){
			postOnInitRender();
		} else {
			super.invalidate();			
		}
	}

	/**
	 * Clones this cascader component. In particular, {@link ComponentCloneListener#willClone(Component)}
	 * will be invoked, if the tree model implements {@link ComponentCloneListener}.
	 */
	public Object clone() {
		final Cascader clone = (Cascader) super.clone();
		if (clone._model != null) {
			if (clone._model instanceof ComponentCloneListener) {
				// willClone may return a separate model for the clone. A null return keeps the
				// model shared with the original.
				final TreeModel model = (TreeModel) ((ComponentCloneListener) clone._model).willClone(clone);
				if (model != null) {
					clone._model = model;
				}
			}

			clone.postOnInitRender();

			// recreate the data listener
			clone._dataListener = null;
			clone.initDataListener();
		}
		return clone;
	}
	
	/**
	 * Returns the internal map from item id to user view item object.
	 */
	private Map<String, E> getItemIdElementMap() {
		if (_itemIdElementMap == null)
			_itemIdElementMap = new HashMap<>();
		return _itemIdElementMap;
	}
	
	/**
	 * Returns the internal map from user view item object to rendered item content.
	 */
	private Map<E, String> getItemElementContentMap() {
		if (_itemElementContentMap == null)
			_itemElementContentMap = new HashMap<>();
		return _itemElementContentMap;
	}

	/**
	 * Returns the internal map from user view item object to cascader item id.
	 */
	private Map<E, String> getItemElementIdMap() {
		if (_itemElementIdMap == null)
			_itemElementIdMap = new HashMap<>();
		return _itemElementIdMap;
	}
	
	/**
	 * Returns the corresponding uuid for the require user view item obj,
	 * creating one if requested and a desktop is available.
	 */
	private String getItemIdByElement(E elm, boolean autoCreate) {
		String uuid = getItemElementIdMap().get(elm);
		DesktopCtrl dc = (DesktopCtrl) getDesktop();
		// Without a desktop no uuid can be made, and null is returned.
		if (uuid == null && autoCreate && dc != null) {
			uuid = dc.getNextUuid(this);
			getItemIdElementMap().put(uuid, elm);
			getItemElementIdMap().put(elm, uuid);
		}
		return uuid;
	}
	
	/**
	 * Returns the corresponding user view item for the require uuid.
	 */
	private E getItemElementById(String uuid) {
		return getItemIdElementMap().get(uuid);
	}
	
	/**
	 * Returns the respective rendered content string of user view item.
	 */
	private String getItemContentByElement(E elm) {
		return getItemElementContentMap().get(elm);
	}

	/**
	 * Returns a list of rendering items.
	 */
	private List<E> getItems() {
		if (_items == null)
			_items = new ArrayList<>();
		return _items;
	}
	
	/**
	 * A helper method to reset mapping maps.
	 */
	private void resetItems() {
		_itemElementContentMap = null;
		_itemIdElementMap = null;
		_itemElementIdMap = null;
		_items = null;
	}
	
	/**
	 * A helper method to enclose the child item properties. This method is useful for render.
	 */
	private List<Map<String,String>> encloseItems(List<E> items) {
		List<Map<String, String>> result = new ArrayList<>();
		if (items != null) {
			for(E item : items){
				Map<String, String> map = new HashMap<>(3);
				
				final int[] path = _model.getPath(item);
				
				String parentId = null;
				int length = path.length;
				// A path of length 1 marks a top-level item, whose parentId stays null.
				if (length > 1) {
					// The parent path is the item's path minus its last index. For example,
					// {2,0,1} gives parent {2,0}. Passing true assigns the parent's uuid now if it
					// has none yet.
					parentId = getItemIdByElement(_model.getChild(Arrays.copyOfRange(path, 0, length - 1)), true);
				}

				map.put("parentId", parentId); // shall be null if no parent item.
				map.put("id", getItemIdByElement(item, true));
				map.put("content", getItemContentByElement(item));
				
				result.add(map);
			}
		}
		return result;
	}


	/** Writes the model, renderer and converter. */
	private synchronized void writeObject(ObjectOutputStream s) throws IOException {
		s.defaultWriteObject();
		willSerialize(_model);
		Serializables.smartWrite(s, _model);
		willSerialize(_renderer);
		Serializables.smartWrite(s, _renderer);
		willSerialize(_converter);
		Serializables.smartWrite(s, _converter);
	}

	/** Reads the model, renderer and converter. */
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();

		// The read order must match the write order in writeObject: model, renderer, converter.
		_model = (TreeModel) s.readObject();
		didDeserialize(_model);
		_renderer = (ItemRenderer<E>) s.readObject();
		didDeserialize(_renderer);
		_converter = (Converter<Collection<E>, String>) s.readObject();
		didDeserialize(_converter);

		if (_model != null) {
			initDataListener();
		}
		
		// The items are transient, so they are rebuilt here right away; their uuids are given
		// at the next render.
		prepareData();
	}

	public void sessionWillPassivate(Page page) {
		super.sessionWillPassivate(page);

		willPassivate(_model);
		willPassivate(_renderer);
		willPassivate(_converter);
	}

	public void sessionDidActivate(Page page) {
		super.sessionDidActivate(page);

		didActivate(_model);
		didActivate(_renderer);
		didActivate(_converter);

		if (_model != null) {
			// The maps are rebuilt after activation by posting onInitRender, not synchronously.
			postOnInitRender();
		}
	}

	@Override
	public String getZclass() {
		return _zclass != null ? _zclass : "z-cascader";
	}	
}
