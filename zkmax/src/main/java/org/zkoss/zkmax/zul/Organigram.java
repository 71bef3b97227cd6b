package org.zkoss.zkmax.zul;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.io.Serializables;
import org.zkoss.lang.Classes;
import org.zkoss.lang.Exceptions;
import org.zkoss.lang.Objects;
import org.zkoss.xel.VariableResolver;
import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.au.AuRequests;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.SelectEvent;
import org.zkoss.zk.ui.sys.ContentRenderer;
import org.zkoss.zk.ui.sys.ShadowElementsCtrl;
import org.zkoss.zk.ui.util.ComponentCloneListener;
import org.zkoss.zk.ui.util.ForEachStatus;
import org.zkoss.zk.ui.util.Template;
import org.zkoss.zul.RendererCtrl;
import org.zkoss.zul.TreeModel;
import org.zkoss.zul.event.TreeDataEvent;
import org.zkoss.zul.event.TreeDataListener;
import org.zkoss.zul.ext.Selectable;
import org.zkoss.zul.ext.SelectionControl;
import org.zkoss.zul.ext.TreeOpenableModel;
import org.zkoss.zul.ext.TreeSelectableModel;
import org.zkoss.zul.impl.Utils;
import org.zkoss.zul.impl.XulElement;

/**
 * A component that renders hierarchical data as an organigram made of {@link Orgitem}s
 * under a single {@link Orgchildren}.
 *
 * <p>A {@link TreeModel} implementing {@link TreeSelectableModel} can be assigned with
 * {@link #setModel(TreeModel)}; its nodes are then rendered into {@link Orgitem}s by an
 * {@link OrgitemRenderer}, or by the default renderer, which uses the "model" template if
 * present and otherwise puts an {@link Orgnode} showing the string form of the node.
 *
 * <p>If a renderer sets the attribute "org.zkoss.zul.model.renderAs" on an {@link Orgitem},
 * the given {@link Orgitem} replaces it.
 *
 * <p>At most one item can be selected at a time.
 */
public class Organigram extends XulElement {
	private static final Logger log = LoggerFactory.getLogger(Organigram.class);

	private static final String ATTR_ON_INIT_RENDER_POSTED = "org.zkoss.zkmax.zul.Organigram.onInitLaterPosted";

	private Orgchildren _orgchildren;
	private transient TreeModel<Object> _model;
	private Orgitem _selectedItem;

	private transient TreeDataListener _dataListener;

	private transient OrgitemRenderer<?> _itemRenderer;

	/** Control selective component update */
	private Boolean SELECTIVE_COMPONENT_UPDATE = null;

	static {
		addClientEvent(Organigram.class, Events.ON_SELECT, CE_IMPORTANT);
	}

	/** Default data renderer. */
	private final static OrgitemRenderer _defaultRenderer = new OrgitemRenderer() {
		public void render(Orgitem orgitem, Object node, int index) {
			final Organigram organigram = orgitem.getOrganigram();
			Template template = organigram.getTemplate("model");
			if (template == null) {
				orgitem.setLabel(Objects.toString(node)); // creates the Orgnode, or reuses it when rendered again
				orgitem.setValue(node);
			} else {
				final VariableResolver resolver = resolver(node, index);
				final Component[] items = ShadowElementsCtrl
						.filterOutShadows(template.create(orgitem.getParent(), orgitem, resolver, null));
				// Exactly one root component is required, because it replaces the placeholder item
				// one for one; zero or several throw.
				if (items.length != 1) {
					throw new UiException("The model template must have exactly one item, not " + items.length);
				}
				final Orgitem newOrgitem = (Orgitem) items[0];
				// A value set by the template is kept; the node is used only when the template
				// left it null.
				if (newOrgitem.getValue() == null) {
					newOrgitem.setValue(node);
				}

				// The placeholder is detached and the template item is recorded here, so callers
				// switch to it.
				orgitem.setAttribute("org.zkoss.zul.model.renderAs", newOrgitem);
				orgitem.detach();
			}
		}

		private VariableResolver resolver(final Object node, final int index) {
			return new VariableResolver() {
				@Override
				public Object resolveVariable(String n) {
					if ("each".equals(n)) {
						return node;
					} else if ("forEachStatus".equals(n)) {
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
								return Integer.valueOf(0);
							}

							public Integer getEnd() {
								throw new UnsupportedOperationException("end not available");
							}

							public Object getCurrent() {
								return node;
							}

							// With count equal to index plus one, only index 0 counts as first.
							public boolean isFirst() {
								return getCount() == 1;
							}

							public boolean isLast() {
								// getEnd always throws, so calling isLast throws
								// UnsupportedOperationException.
								return getIndex() + 1 == getEnd();
							}

							public Integer getStep() {
								return null;
							}

							public int getCount() {
								return getIndex() + 1;
							}
						};

					} else {
						return null; // not found
					}
				}
			};
		}
	};

	public Organigram() {
	}

	/**
	 * 获取 children。
	 */
	public Orgchildren getOrgchildren() {
		return _orgchildren;
	}

	/** 返回Orgitems。 */
	public Collection<Orgitem> getItems() {
		return _orgchildren != null ? _orgchildren.getItems() : Collections.emptyList();
	}

	/** 返回 Orgitem 的数量。 */
	public int getItemCount() {
		return _orgchildren != null ? _orgchildren.getItemCount() : 0;
	}

	/** 返回可见 Orgitem 的数量。 */
	public int getVisibleItemCount() {
		return _orgchildren != null ? _orgchildren.getVisibleItemCount() : 0;
	}

	/** 获取选中的Orgitem */
	public Orgitem getSelectedItem() {
		return _selectedItem;
	}

	/**
	 * 使某个节点处于选中状态或反选。
	 * @param orgitem 选中或取消选中的orgitem
	 */
	public void setSelectedItem(Orgitem orgitem) {
		if (orgitem == _selectedItem) {
			return;
		}
		if (_selectedItem != null) {
			toggleItemSelection(_selectedItem);
		}
		if (orgitem != null) {
			toggleItemSelection(orgitem);
		}
	}

	/**
	 * Toggles the selection of the specified Orgitem.
	 */
	void toggleItemSelection(Orgitem orgitem) {
		if (orgitem.isSelected())
			removeItemFromSelection(orgitem);
		else
			addItemToSelection(orgitem);

		smartUpdate("selectedItem", _selectedItem);
	}

	/**
	 * 将一个 Orgitem 添加到选择框中，并将选中标志设置为 true。
	 */
	private void addItemToSelection(Orgitem orgitem) {
		if (orgitem.getOrganigram() != this) {
			throw new UiException("Not a child: " + orgitem);
		}

		if (_selectedItem != null)
			_selectedItem.setSelectedDirectly(false);
		_selectedItem = orgitem;
		_selectedItem.setSelectedDirectly(true);
	}

	/**
	 * Deselects the item with given selected flag set to false.
	 * @param orgitem the item to be deselected.
	 */
	private void removeItemFromSelection(Orgitem orgitem) {
		orgitem.setSelectedDirectly(false);
		_selectedItem = null;
	}

	/**
	 * 删除所有 Orgitem。
	 */
	public void clear() {
		if (_orgchildren != null)
			_orgchildren.getChildren().clear();
	}

	/**
	 * Only one {@link Orgchildren} is allowed.
	 */
	@Override
	public void beforeChildAdded(Component newChild, Component refChild) {
		// Adding the same Orgchildren again is allowed; only a second, different one is rejected.
		if (newChild instanceof Orgchildren && _orgchildren != null && _orgchildren != newChild) {
			throw new UiException("Only one orgchildren is allowed: " + this);
		}
		super.beforeChildAdded(newChild, refChild);
	}

	@Override
	public boolean insertBefore(Component newChild, Component refChild) {
		// Only Orgchildren can be added as a child; any other component is refused and false is
		// returned.
		if (newChild instanceof Orgchildren && super.insertBefore(newChild, refChild)) {
			_orgchildren = (Orgchildren) newChild;
			return true;
		}
		return false;
	}

	/* package */void onOrgitemAdded(Orgitem orgitem) {
		fixNewChild(orgitem);
		onOrgchildrenAdded(orgitem.getOrgchildren());
	}

	/* package */void onOrgitemRemoved(Orgitem orgitem) {
		// Clears the selection only when the removed item is the one held here, so a stale flag on
		// another item does not clear it.
		if (orgitem.isSelected() && _selectedItem == orgitem) {
			_selectedItem = null;
		}
		onOrgchildrenRemoved(orgitem.getOrgchildren());
	}

	/* package */void onOrgchildrenAdded(Orgchildren orgchildren) {
		if (orgchildren == null) {
			return;
		}

		// When the Orgchildren hangs directly under this organigram, its items are not scanned
		// here.
		if (orgchildren.getParent() != this) {
			for (Iterator<Orgitem> it = orgchildren.getItems().iterator(); it.hasNext(); ) {
				fixNewChild(it.next());
			}
		}
	}

	/* package */void onOrgchildrenRemoved(Orgchildren orgchildren) {
		if (orgchildren == null) {
			return;
		}

		if (orgchildren.getParent() != this) {
			for (Iterator<Orgitem> it = orgchildren.getItems().iterator(); it.hasNext(); ) {
				Orgitem orgitem = it.next();
				// Only one item can be selected, so the scan stops at the first match.
				if (orgitem.isSelected() && _selectedItem == orgitem) {
					_selectedItem = null;
					return;
				}
			}
		}
	}

	/**
	 * Keeps at most one selected item: a newly added selected item is deselected if another is
	 * already held, otherwise it becomes the selection.
	 */
	private void fixNewChild(Orgitem item) {
		if (item.isSelected()) {
			if (_selectedItem != null) { //deselect
				item.setSelectedDirectly(false);
				item.invalidate();
			} else {
				_selectedItem = item;
			}
		}
	}

	@Override
	public void onChildRemoved(Component child) {
		if (child instanceof Orgchildren) {
			_orgchildren = null;
			_selectedItem = null;
		}
		super.onChildRemoved(child);
	}

	public void onPageAttached(Page newpage, Page oldpage) {
		super.onPageAttached(newpage, oldpage);
		// Removing before adding keeps the listener from being registered twice when the component
		// is attached again.
		if (_model != null && _dataListener != null) {
			_model.removeTreeDataListener(_dataListener);
			_model.addTreeDataListener(_dataListener);
		}
	}

	public void onPageDetached(Page page) {
		super.onPageDetached(page);
		if (_model != null && _dataListener != null) {
			_model.removeTreeDataListener(_dataListener);
		}
	}

	//Cloneable//
	public Object clone() {
		final Organigram clone = (Organigram) super.clone();
		if (_orgchildren != null) {
			// The clone's children are copies, so its _orgchildren and _selectedItem must be
			// rebound to them instead of the originals.
			clone.afterUnmarshal();
		}
		if (clone._model != null) {
			if (clone._model instanceof ComponentCloneListener) {
				final TreeModel<Object> model =
						(TreeModel<Object>) ((ComponentCloneListener) clone._model).willClone(clone);
				if (model != null) {
					clone._model = model;
				}
			}
			// Drops the listener shared with the original, so model events reach the clone through
			// its own listener.
			clone._dataListener = null;
			clone.initDataListener();
			// Lets the clone post its own initial render even if the original already had one
			// pending.
			clone.removeAttribute(ATTR_ON_INIT_RENDER_POSTED);
		}

		return clone;
	}

	private void afterUnmarshal() {
		// Orgchildren is the only child this component accepts, so it is at index 0.
		_orgchildren = (Orgchildren) getChildren().get(0);

		// A non-null _selectedItem still refers to the old instance; the loop finds the copied
		// item whose selected flag is set.
		if (_selectedItem != null) { //need to recover _selectedItem
			for (Iterator<Orgitem> it = getItems().iterator(); it.hasNext(); ) {
				Orgitem orgitem = it.next();
				if (orgitem.isSelected()) {
					_selectedItem = orgitem;
					return;
				}
			}
		}
	}

	//-- Serializable --//
	private synchronized void writeObject(ObjectOutputStream s) throws IOException {
		s.defaultWriteObject();

		// The model and renderer are written by smartWrite, and read back in the same order in
		// readObject.
		willSerialize(_model);
		Serializables.smartWrite(s, _model);
		willSerialize(_itemRenderer);
		Serializables.smartWrite(s, _itemRenderer);
	}

	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();

		_model = (TreeModel<Object>) s.readObject();
		didDeserialize(_model);
		_itemRenderer = (OrgitemRenderer<?>) s.readObject();
		didDeserialize(_itemRenderer);

		if (_orgchildren != null) {
			afterUnmarshal();
		}
		// Listeners are not serialized, so a new one is registered with the deserialized model.
		if (_model != null) {
			initDataListener();
		}
	}

	public void sessionWillPassivate(Page page) {
		super.sessionWillPassivate(page);
		willPassivate(_model);
		willPassivate(_itemRenderer);
	}

	public void sessionDidActivate(Page page) {
		super.sessionDidActivate(page);
		didActivate(_model);
		didActivate(_itemRenderer);
	}

	private void initDataListener() {
		if (_dataListener == null) {
			_dataListener = new TreeDataListener() {
				public void onChange(TreeDataEvent event) {
					onTreeDataChange(event);
				}
			};
		}
		_model.addTreeDataListener(_dataListener);
	}

	/**
	 * Handles a private event, onTreeDataChange.
	 * @param event the event send from the model.
	 */
	private void onTreeDataChange(TreeDataEvent event) {
		// looked up once and cached; defaults to false
		if (SELECTIVE_COMPONENT_UPDATE == null) SELECTIVE_COMPONENT_UPDATE = Utils.testAttribute(this,
				"org.zkoss.zul.model.selectiveComponentUpdate.enable", false, true);

		int type = event.getType();
		int[] path = event.getPath();
		// An empty path denotes this organigram; a path to an item that has not been rendered
		// gives null, and such changes are ignored below.
		Component parent = path != null ? getChildByPath(path) : null;

		// sync selection of tree
		switch (type) {
			case TreeDataEvent.SELECTION_CHANGED:
				if (parent instanceof Orgitem)
					((Orgitem) parent).setSelected(((TreeSelectableModel) _model).isPathSelected(path));
				break;
			case TreeDataEvent.OPEN_CHANGED:
				if (_model instanceof TreeOpenableModel && parent instanceof Orgitem)
					((Orgitem) parent).setOpen(((TreeOpenableModel) _model).isPathOpened(path));
				break;
			// Event types 11 and 12 switch client updates off and on around a batch of model
			// changes.
			case TreeDataEvent.DISABLE_CLIENT_UPDATE: // stop client updates
				disableClientUpdate(true);
				break;
			case TreeDataEvent.ENABLE_CLIENT_UPDATE: // resume client updates
				disableClientUpdate(false);
				break;
			default:
				if (parent != null) {
					Object node = _model.getChild(path);
					int indexFrom = event.getIndexFrom();
					int indexTo = event.getIndexTo();
					switch (type) {
						case TreeDataEvent.CONTENTS_CHANGED:
							// Index ranges are inclusive at both ends, e.g. indexFrom 2 and
							// indexTo 4 touch three items.
							for (int i = indexFrom; i <= indexTo; ++i)
								onTreeDataContentChange(parent, node, i);
							break;
						case TreeDataEvent.INTERVAL_ADDED:
							for (int i = indexFrom; i <= indexTo; ++i)
								onTreeDataInsert(parent, node, i);
							// re-render the following siblings unless selective update is enabled
							if (!SELECTIVE_COMPONENT_UPDATE) {
								int endSize = _model.getChildCount(node);
								for (int i = indexTo + 1; i < endSize; ++i)
									onTreeDataContentChange(parent, node, i);
							}
							break;
						case TreeDataEvent.INTERVAL_REMOVED:
							// Removal goes from the highest index down, so earlier indexes stay
							// valid while items are detached.
							for (int i = indexTo; i >= indexFrom; --i)
								onTreeDataRemoved(parent, node, i);
							// re-render the following siblings unless selective update is enabled
							if (!SELECTIVE_COMPONENT_UPDATE) {
								int endSize = _model.getChildCount(node);
								// Re-rendering starts at indexFrom because the items that followed
								// the removed range have moved down into it.
								for (int i = indexFrom; i < endSize; ++i)
									onTreeDataContentChange(parent, node, i);
							}
							break;
					}
					break;
				}
		}
	}

	/**
	 * Renders a inserted {@link Orgitem} into an {@link Orgchildren} {@code parent}.
	 */
	private void onTreeDataInsert(Component parent, Object node, int index) {
		final Orgitem orgitem = newUnloadedItem();
		final Orgchildren orgchildren = orgchildrenOf(parent);

		// Items are inserted only where children are already loaded; an unloaded parent will
		// render them when it is loaded.
		if ((!(parent instanceof Orgitem) || ((Orgitem) parent).isLoaded())) {
			final List<? extends Component> siblings = orgchildren.getChildren();
			// An index equal to the sibling count appends at the end.
			orgchildren.insertBefore(orgitem, !siblings.isEmpty() && index != siblings.size() ?
					(Orgitem) siblings.get(index) : null);
			renderChangedItem(orgitem, _model.getChild(node, index));
		}
	}

	/* Handles removing an {@link Orgitem} under {@code parent} with given {@code index} and {@code node}. */
	private void onTreeDataRemoved(Component parent, Object node, int index) {
		final Orgchildren orgchildren = orgchildrenOf(parent);
		final List<? extends Component> items = orgchildren.getChildren();
		// An index past the end leaves no item to detach; then the Orgchildren is detached when
		// its parent is loaded.
		if (items.size() > index) {
			Orgitem orgitem = (Orgitem) items.get(index);
			orgitem.detach();
		} else if (!(parent instanceof Orgitem) || ((Orgitem) parent).isLoaded()) {
			// no item at that index, only detach the orgchildren
			orgchildren.detach();
		}
	}

	private void onTreeDataContentChange(Component parent, Object node, int index) {
		final List<? extends Component> items = orgchildrenOf(parent).getChildren();
		// getChildren is not empty, but index must still be below its size, otherwise get throws.
		if (!items.isEmpty()) {
			renderChangedItem((Orgitem) items.get(index), _model.getChild(node, index));
		}
	}

	/** Returns (and initializes if needed) the orgchildren of the given component. */
	private static Orgchildren orgchildrenOf(Component parent) {
		Orgchildren orgchildren = parent instanceof Organigram ? ((Organigram) parent).getOrgchildren() :
				((Orgitem) parent).getOrgchildren();
		if (orgchildren == null) {
			orgchildren = new Orgchildren();
			orgchildren.setParent(parent);
		}
		return orgchildren;
	}

	/**
	 * Retrieve the {@link Orgitem} by using the given {@code path}, or this organigram if the path is empty.
	 */
	private Component getChildByPath(int[] path) {
		// A model path gives one index per level; e.g. {0, 2} is the third child of the first
		// top-level item.
		if (path.length == 0) return this;
		Orgitem item = Organigram.getChildOrgitem(getOrgchildren(), path[0]);
		for (int j = 1; j < path.length && item != null; ++j)
			item = Organigram.getChildOrgitem(item.getOrgchildren(), path[j]);
		return item;
	}

	/**
	 * Returns the orgitem at the given index of the given parent.
	 */
	private static Orgitem getChildOrgitem(Orgchildren parent, int i) {
		if (parent == null) return null;
		List<? extends Component> cs = parent.getChildren();
		return i >= 0 && i < cs.size() ? (Orgitem) cs.get(i) : null;
	}

	//-- Organigram --//
	/**
	 * Returns the tree model associated with this organigram, or null
	 * if no model is associated.
	 */
	public <T> TreeModel<T> getModel() {
		return (TreeModel<T>) _model;
	}

	/**
	 * Sets the tree model; it must implement {@link TreeSelectableModel}.
	 * Passing null removes the current model.
	 */
	public void setModel(TreeModel<?> model) {
		if (model != null) {
			// Selection is kept in sync through TreeSelectableModel, so other models are rejected.
			if (!(model instanceof TreeSelectableModel))
				throw new UiException(model.getClass() + " must implement " + TreeSelectableModel.class);
			if (_model != model) {
				if (_model != null) {
					_model.removeTreeDataListener(_dataListener);
				} else {
					// When the first model is set, existing items are removed so they can be
					// replaced by rendered ones.
					if (_orgchildren != null) {
						_orgchildren.detach();
					}
					smartUpdate("model", true);
				}
				setModelDirectly(model);

				initDataListener();
			}
			// Rendering is posted as an event even when the same model is set again, so the
			// organigram is redrawn; the attribute keeps it to one pending event.
			postOnInitRender();
		} else if (_model != null) {
			_model.removeTreeDataListener(_dataListener);
			_model = null;
			if (_orgchildren != null) {
				_orgchildren.detach();
			}
			smartUpdate("model", false);
		}
	}

	private void setModelDirectly(final TreeModel model) {
		_model = model;
	}

	private void postOnInitRender() {
		// The attribute guards against posting several onInitRender events before the first one
		// runs.
		if (getAttribute(ATTR_ON_INIT_RENDER_POSTED) == null) {
			setAttribute(ATTR_ON_INIT_RENDER_POSTED, Boolean.TRUE);
			Events.postEvent("onInitRender", this, null);
		}
	}

	/** Handles when the peer fires the onInitRender event.
	 */
	public void onInitRender() {
		// The flag is cleared first so later changes can post a new render.
		removeAttribute(ATTR_ON_INIT_RENDER_POSTED);
		renderOrganigram();
	}

	/** Returns the renderer to render each {@link Orgitem},or null if
	 * the default is used.
	 */
	public <T> OrgitemRenderer<T> getItemRenderer() {
		return (OrgitemRenderer<T>) _itemRenderer;
	}

	/** Sets the renderer which is used to render each {@link Orgitem}.
	 * The organigram is rendered again if a model is assigned.
	 */
	public void setItemRenderer(OrgitemRenderer<?> itemRenderer) {
		if (_itemRenderer != itemRenderer) {
			_itemRenderer = itemRenderer;

			if (_model != null) {
				postOnInitRender();
			}
		}
	}

	/** Sets the renderer by use of a class name.
	 *
	 * @param clsnm the class name of the item renderer.
	 * @see #setItemRenderer(OrgitemRenderer)
	 */
	public void setItemRenderer(String clsnm)
			throws ClassNotFoundException, NoSuchMethodException,
			IllegalAccessException, InstantiationException, InvocationTargetException {
		if (clsnm != null)
			setItemRenderer((OrgitemRenderer) Classes.newInstanceByThread(clsnm));
	}

	/**
	 * Renders current assigned {@link TreeModel} into organigram list of {@link Orgitem}s,
	 * generating an {@link Orgitem} for every tree node recursively.
	 * Assign a {@link OrgitemRenderer} to Organigram with {@link #setItemRenderer(OrgitemRenderer)}
	 * or {@link #setItemRenderer(String)} to customize the rendering results.
	 */
	private void renderOrganigram() {
		if (_orgchildren == null) {
			Orgchildren children = new Orgchildren();
			children.setParent(this);
		} else {
			// Clearing the children of the existing Orgchildren keeps _orgchildren set, which the
			// call below relies on.
			_orgchildren.getChildren().clear(); // invalidate the children too
		}
		Object root = _model.getRoot();
		final Renderer renderer = new Renderer();
		try {
			// A new Orgchildren attached above sets _orgchildren through insertBefore, so it is
			// not null here.
			renderChildren(renderer, _orgchildren, root);
		} catch (Throwable ex) {
			renderer.doCatch(ex);
		} finally {
			renderer.doFinally();
		}
		Events.postEvent("onAfterRender", this, null);
	}

	/**
	 * Renders the children of {@code node} into organigram.
	 *
	 * @param renderer the renderer holder.
	 * @param parent   the parent of the rendered children.
	 * @param node     the data node from assigned {@link TreeModel} for rendering.
	 * @throws Throwable any exception while rendering, that is caught by calling {@link Renderer#doCatch(Throwable)}
	 */
	private void renderChildren(Renderer renderer, Orgchildren parent, Object node) throws Throwable {
		final TreeModel mtree = _model;
		for (int i = 0, j = mtree.getChildCount(node); i < j; ++i) { // how many children in this node
			Orgitem child = newUnloadedItem();
			child.setParent(parent);
			Object childNode = mtree.getChild(node, i);

			renderChildren0(renderer, parent, child, childNode, i);
		}
	}

	private void renderChildren0(Renderer renderer, Orgchildren parent, Orgitem child, Object childNode, int i)
			throws Throwable {
		renderer.render(child, childNode, i);

		// check if need to replace child (Orgitem)
		Object v = child.getAttribute("org.zkoss.zul.model.renderAs");
		// When the renderer replaced the item, the replacement is the one set up from here on; it
		// starts closed, and the model may open it.
		if (v != null) {
			child = (Orgitem) v;
			child.setOpen(false);
		}
		child.setRendered(true);

		int[] orgitemPath = null;
		// A null node counts as non-leaf and gets an Orgchildren.
		boolean isLeaf = childNode != null && _model.isLeaf(childNode);
		// sync selection from the model
		if (_model instanceof TreeSelectableModel) {
			final TreeSelectableModel model = (TreeSelectableModel) _model;
			// The path is only computed if the model has a selection, and it is kept for the
			// open-state check below.
			if (!model.isSelectionEmpty() && model.isPathSelected(orgitemPath = getPath0(parent, i))) {
				addItemToSelection(child);
			}
		}
		// selectable control
		if (_model instanceof Selectable) {
			final Selectable<Object> model = ((Selectable<Object>) _model);
			SelectionControl<Object> control = model.getSelectionControl();
			if (control != null) {
				child.setSelectable(control.isSelectable(childNode));
			}
		}
		// sync open state from the model
		if (_model instanceof TreeOpenableModel) {
			final TreeOpenableModel model = (TreeOpenableModel) _model;
			if (!model.isOpenEmpty() && (!isLeaf)) {
				if (orgitemPath == null) {
					orgitemPath = getOrgitemPath(this, child);
				}
				child.setOpen(model.isPathOpened(orgitemPath));
			}
		}
		if ((!isLeaf) && child.getOrgchildren() == null) {
			Orgchildren orgitemChildren = new Orgchildren();
			orgitemChildren.setParent(child);
			// Children of closed items are not rendered yet; renderItem loads them later.
			if (child.isOpen()) {
				renderChildren(renderer, orgitemChildren, childNode);
			}
		}
	}

	/**
	 * Builds the model path by climbing from the Orgchildren through each Orgitem; e.g. index 1
	 * under the third top-level item gives {2, 1}.
	 */
	private int[] getPath0(Orgchildren parent, int index) {
		final List<Integer> path = new LinkedList<>();
		path.add(index);
		Component p = parent;
		while (true) {
			p = p.getParent();
			if (!(p instanceof Orgitem))
				break;
			Component orgchildren = p.getParent(); // must be orgchildren
			if (orgchildren != null) {
				path.add(0, orgchildren.getChildren().indexOf(p));
				p = orgchildren;
			}
		}
		final int[] ipath = new int[path.size()];

		for (int j = 0; j < ipath.length; ++j)
			ipath[j] = path.get(j);

		return ipath;
	}

	/** Returns the paths of the specified Orgitem (not null).
	 * It is the kind of object that could pass to {@link TreeModel}.
	 */
	/* package */int[] getOrgitemPath(Component root, Component orgitem) {
		List<Integer> l = new ArrayList<>();
		Component temp = orgitem;
		Component parent;
		// Climbs until root is reached, so the item must lie under root or this ends in a
		// NullPointerException.
		while (!root.equals(parent = temp)) {
			temp = parent.getParent();
			if (parent instanceof Orgitem) {
				l.add(0, new Integer(((Orgitem) parent).getIndex()));
			}
		}
		final Integer[] objs = l.toArray(new Integer[l.size()]);
		final int[] paths = new int[objs.length];
		for (int i = 0; i < objs.length; ++i)
			paths[i] = objs[i].intValue();
		return paths;
	}

	private Orgitem newUnloadedItem() {
		final Orgitem orgitem = new Orgitem();
		orgitem.setOpen(false); // since it is unloaded yet
		return orgitem;
	}

	private OrgitemRenderer getRealRenderer() {
		return _itemRenderer != null ? _itemRenderer : _defaultRenderer;
	}

	/**
	 * Renderer used in {@code renderChildren}.
	 */
	private class Renderer implements Serializable {
		final private OrgitemRenderer _renderer;
		private boolean _rendered, _ctrled;

		private Renderer() {
			this._renderer = getRealRenderer();
		}

		/**
		 * Renders the changed tree data to a {@link Orgitem} component.
		 *
		 * @param orgitem the rendered {@link Orgitem} component will be bounded to.
		 * @param node    the data node from assigned {@link TreeModel} for rendering.
		 * @param index   index of node in topmost
		 * @throws Throwable any exception while rendering, that is caught by calling {@link Renderer#doCatch(Throwable)}
		 */
		private void renderChangedItem(final Orgitem orgitem,
		                               final Object node,
		                               final int index) throws Throwable {
			// RendererCtrl.doTry runs once per Renderer instance, before the first render; _ctrled
			// records that doCatch and doFinally must be forwarded to it.
			if (!_rendered && _renderer instanceof RendererCtrl) { //first and RendererCtrl
				((RendererCtrl) _renderer).doTry();
				_ctrled = true;
			}
			try {
				final Orgchildren orgchildren = orgitem.getOrgchildren();
				_renderer.render(orgitem, node, index);

				// check if need to replace child (Orgitem)
				Object v = orgitem.getAttribute("org.zkoss.zul.model.renderAs");
				Orgitem nativeChild;
				if (v instanceof Orgitem) {
					nativeChild = (Orgitem) v;
				} else {
					nativeChild = orgitem;
					nativeChild.setRendered(true);
					_rendered = true;
					return;
				}

				// Keep the model information here
				if (orgchildren != null) {
					nativeChild.appendChild(orgchildren);
				}
				if (_model instanceof TreeOpenableModel) {
					TreeOpenableModel model = (TreeOpenableModel) _model;
					nativeChild.setOpen(
							!model.isOpenEmpty() && model.isPathOpened(getPath0((Orgchildren) nativeChild.getParent(), index))
					);
					// An open replacement whose original was never loaded has no rendered children
					// yet, so they are rendered now.
					if (!orgitem.isLoaded() && nativeChild.isOpen()) {
						renderChildren(this, orgchildren, node);
					}
					nativeChild.setLoaded(orgitem.isLoaded());
					nativeChild.setRendered(orgitem.isRendered());
				}
			} catch (Throwable ex) {
				// The failure message is shown as the item's label; a failure while setting it is
				// only logged so the original exception is the one rethrown.
				try {
					orgitem.setLabel(Exceptions.getMessage(ex));
				} catch (Throwable t) {
					log.error("", t);
				}
				throw ex;
			}
			_rendered = true;
		}

		/**
		 * Renders the data node to a {@link Orgitem} component.
		 *
		 * @param orgitem the rendered {@link Orgitem} component will be bounded to.
		 * @param node    the data node from assigned {@link TreeModel} for rendering.
		 * @param index   index of node in topmost
		 * @throws Throwable any exception while rendering, that is caught by calling {@link Renderer#doCatch(Throwable)}
		 */
		private void render(final Orgitem orgitem,
		                    final Object node,
		                    final int index) throws Throwable {
			if (!_rendered && _renderer instanceof RendererCtrl) { //first and RendererCtrl
				((RendererCtrl) _renderer).doTry();
				_ctrled = true;
			}
			try {
				_renderer.render(orgitem, node, index);
			} catch (Throwable ex) {
				try {
					orgitem.setLabel(Exceptions.getMessage(ex));
				} catch (Throwable t) {
					log.error("", t);
				}
				throw ex;
			}
			_rendered = true;
		}

		/**
		 * Without a RendererCtrl, the exception is wrapped in a UiException and thrown; with one,
		 * the controller decides, and only its own failure is rethrown.
		 */
		private void doCatch(Throwable ex) {
			if (_ctrled) {
				try {
					((RendererCtrl) _renderer).doCatch(ex);
				} catch (Throwable t) {
					throw UiException.Aide.wrap(t);
				}
			} else {
				throw UiException.Aide.wrap(ex);
			}
		}

		private void doFinally() {
			if (_ctrled) {
				((RendererCtrl) _renderer).doFinally();
			}
		}
	}

	/**
	 * Renders the children of the given item from the corresponding data node,
	 * if they were not loaded yet, using {@link OrgitemRenderer}
	 * set by {@link #setItemRenderer(OrgitemRenderer)} (or
	 * {@link #setItemRenderer(String)}).
	 * It does nothing if no model is assigned.
	 *
	 * @param orgitem Note: it must be associated with an item in assigned {@link TreeModel}
	 *                via {@link #renderOrganigram}.
	 */
	public void renderItem(Orgitem orgitem) {
		if (_model != null) {
			final Renderer renderer = new Renderer();
			try {
				renderItem0(renderer, orgitem);
			} catch (Throwable ex) {
				renderer.doCatch(ex);
			} finally {
				renderer.doFinally();
			}
		}
	}

	private void renderItem0(Renderer renderer, Orgitem orgitem) throws Throwable {
		renderItem0(renderer, orgitem, _model.getChild(getOrgitemPath(this, orgitem)));
	}

	private void renderItem0(Renderer renderer, Orgitem orgitem, Object node) throws Throwable {
		// Already loaded items are left as they are, so calling this twice does not render the
		// children again.
		if (orgitem.isLoaded()) {
			return;
		}

		Orgchildren orgitemChildren = orgitem.getOrgchildren();
		// A leaf keeps no Orgchildren; a non-leaf gets cleared or new children before rendering.
		if (_model.isLeaf(node) && orgitemChildren != null) {
			orgitemChildren.detach();
		} else if (!_model.isLeaf(node)) {
			if (orgitemChildren != null) {
				orgitemChildren.getChildren().clear(); // invalidate the children too
			} else {
				orgitemChildren = new Orgchildren();
				orgitemChildren.setParent(orgitem);
			}
			renderChildren(renderer, orgitemChildren, node);
		}

		Object v = orgitem.getAttribute("org.zkoss.zul.model.renderAs");
		if (v != null) {
			orgitem = (Orgitem) v;
			orgitem.setOpen(false);
		}
		orgitem.setLoaded(true);
	}

	/**
	 * Renders changed data to update the item.
	 *
	 * @param orgitem    which has loaded structure
	 * @param childNode  the data node from assigned {@link TreeModel}
	 */
	private void renderChangedItem(Orgitem orgitem, Object childNode) {
		if (_model != null) {
			Orgchildren orgchildren = orgitem.getOrgchildren();
			//checking if tree node is leaf
			boolean isLeaf = _model.isLeaf(childNode);
			//process removing Orgchildren if no longer needed
			if (isLeaf) {
				//remove orgchildren if leaf
				if (orgchildren != null)
					orgchildren.detach();
			} else if (orgchildren == null) {
				orgchildren = new Orgchildren();
				orgchildren.setParent(orgitem);
			}
			final Renderer renderer = new Renderer();
			try {
				renderer.renderChangedItem(orgitem, childNode, orgitem.getIndex());
			} catch (Throwable ex) {
				renderer.doCatch(ex);
			} finally {
				renderer.doFinally();
			}
		}
	}

	/** Processes an AU request.
	 *
	 * <p>Handles onSelect by updating the selection and posting a {@link SelectEvent};
	 * other commands are passed to the superclass.
	 */
	public void service(AuRequest request, boolean everError) {
		final String cmd = request.getCommand();
		if (Events.ON_SELECT.equals(cmd)) {
			Desktop desktop = getDesktop();
			Map data = request.getData();
			// The client sends the UUID of the chosen item under "selectedItem"; a missing or
			// unknown UUID yields null, which clears the selection rather than failing.
			final Component selectedComp = desktop.getComponentByUuidIfAny((String) data.get("selectedItem"));
			// Rejects any component that is not an Orgitem of this organigram, so a request cannot
			// select an item belonging to another component.
			if (selectedComp != null && (!(selectedComp instanceof Orgitem)
					|| ((Orgitem) selectedComp).getOrganigram() != this)) {
				throw new UiException("Not a child: " + selectedComp);
			}
			Orgitem selectedItem = (Orgitem) selectedComp;

			// Both sets are built before the fields change; previousSelectedItem must capture the
			// old _selectedItem, which is overwritten a few lines below.
			Set<Orgitem> currentSelectedItem = Collections.singleton(selectedItem);
			Set<Orgitem> previousSelectedItem = Collections.singleton(_selectedItem);
			Set currentSelectedObject = null;
			Set previousSelectedObject = null;

			if (_selectedItem != null) {
				_selectedItem.setSelectedDirectly(false);
			}

			if (selectedItem != null) {
				selectedItem.setSelectedDirectly(true);
			}
			_selectedItem = selectedItem;
			if (_model instanceof TreeSelectableModel) {
				// The model selection is read before and after adding the path, so the event
				// carries both the old and the new selected objects.
				previousSelectedObject = ((Selectable) _model).getSelection();
				if (selectedItem != null)
					((TreeSelectableModel) _model).addSelectionPath(Organigram.this.getOrgitemPath(this, selectedItem));
				else
					((Selectable) _model).clearSelection();
				currentSelectedObject = ((Selectable) _model).getSelection();
			}

			final SelectEvent evt =
					new SelectEvent(Events.ON_SELECT, this, currentSelectedItem, previousSelectedItem,
							previousSelectedItem, currentSelectedObject, previousSelectedObject, previousSelectedObject,
							desktop.getComponentByUuidIfAny((String) data.get("reference")), null,
							AuRequests.parseKeys(data));

			Events.postEvent(evt);
		} else {
			super.service(request, everError);
		}
	}

	protected void renderProperties(ContentRenderer renderer)
			throws IOException {
		// The runtime is initialized before any property is rendered.
		org.zkoss.zkex.rt.Runtime.init(this);
		super.renderProperties(renderer);

		if (_model != null)
			render(renderer, "model", true);

		render(renderer, "selectedItem", getSelectedItem());
	}

	public String getZclass() {
		return (this._zclass == null) ? "z-organigram" : this._zclass;
	}
}
