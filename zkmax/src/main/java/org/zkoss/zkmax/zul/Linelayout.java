package org.zkoss.zkmax.zul;

import java.io.IOException;

import org.zkoss.lang.Objects;
import org.zkoss.xel.VariableResolver;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.sys.ContentRenderer;
import org.zkoss.zk.ui.sys.ShadowElementsCtrl;
import org.zkoss.zk.ui.util.ForEachStatus;
import org.zkoss.zk.ui.util.Template;
import org.zkoss.zul.Label;
import org.zkoss.zul.ListModel;
import org.zkoss.zul.event.ListDataEvent;
import org.zkoss.zul.event.ListDataListener;
import org.zkoss.zul.impl.XulElement;

/**
 * The implementation of a line-view layout.
 * It is a container that accepts {@link Lineitem} only.
 *
 * <p>Default {@link #getZclass}: z-linelayout.
 *
 * Event: onAfterRender <br/>
 * fired after the items have been rendered from the model
 */
public class Linelayout extends XulElement {
	private String _orient = "vertical";
	private String _lineStyle;
	private int _firstScale = 1, _lastScale = 1;

	private ListModel<?> _model;
	//used only for listModels, aka, not applied on tree models
	private ListDataListener _listener;
	private LineitemRenderer _lineItemRenderer;
	//the flag marking that onInitRender has been posted
	private static final String ATTR_ON_INIT_RENDER_POSTED = "org.zkoss.zkmax.zul.Linelayout.onInitLaterPosted";


	/**
	 * The constructor installs the default renderer, which is used whenever no renderer has been
	 * set (see getRealRenderer).
	 */
	public Linelayout(){
		_defaultRenderer = new LineitemRenderer(){
			@Override
			@SuppressWarnings({ "synthetic-access", "serial" })
			public void render(final Lineitem lineItem, final Object data, final int index) {
				final Linelayout lineLayout = (Linelayout) lineItem.getParent();
				final Template template = lineLayout.getTemplate("model");
				// Without a "model" template, each item is a Lineitem holding one Label with the
				// data's string form.
				if (template == null) {
					final Label label = new Label(Objects.toString(data));
					label.setParent(lineItem);
				} else {
					// The template output is inserted into this layout before the placeholder
					// item. Inside the template, "each" resolves to the data and "forEachStatus"
					// to the status below; every other name resolves to null.
					Component[] items = ShadowElementsCtrl.filterOutShadows(template.create(lineLayout, lineItem, new VariableResolver() {
						public Object resolveVariable(String name) {
							if ("each".equals(name)) return data;
							if ("forEachStatus".equals(name))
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
										return lineLayout.getModel().getSize();
									}

									public Object getCurrent() {
										return data;
									}

									// The count is index + 1, so only index 0 is first.
									public boolean isFirst() {
										return getCount() == 1;
									}

									// An item is last when index + 1 equals the model size, e.g.
									// index 4 of a 5-element model.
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
								return null;
						}
					}, null));
					// Shadow elements are removed first, and anything other than exactly one
					// remaining component fails here.
					if (items.length != 1)
						throw new UiException("The model template must have exactly one item, not " +
								items.length);
					// The created component replaces the placeholder: it is recorded under
					// renderAs, and the placeholder item is detached.
					final Lineitem newLineitem = (Lineitem) items[0];
					lineItem.setAttribute("org.zkoss.zul.model.renderAs", newLineitem);
					lineItem.detach();
				}
			}
		};
	}

	/** Returns the orientation: horizontal or vertical.
	 * <p>Default: vertical.
	 */
	public String getOrient() {
		return _orient;
	}

	/** Sets the orientation.
	 *
	 * @param orient the orient: "horizontal" or "vertical"
	 */
	public void setOrient(String orient) {
		if (!Objects.equals(_orient, orient)) {
			_orient = orient;
			smartUpdate("orient", _orient);
		}
	}

	/** Returns the style of the dash line for the line layout
	 */
	public String getLineStyle() {
		return _lineStyle;
	}

	/** Set the style of the dash line for the line layout
	 * @param lineStyle CSS style
	 */
	public void setLineStyle(String lineStyle) {
		if (!Objects.equals(_lineStyle, lineStyle)) {
			_lineStyle = lineStyle;
			smartUpdate("lineStyle", _lineStyle);
		}
	}

	/** Returns the scale of first item.
	 * <p>Default: 1.
	 */
	public int getFirstScale() {
		return _firstScale;
	}

	/** Sets the scale of first item.
	 * @param firstScale the scale, it should be non-negative.
	 */
	public void setFirstScale(int firstScale) {
		// Zero is accepted; only negative scales are rejected.
		if (firstScale < 0)
			throw new WrongValueException("The scale should be non-negative. firstscale: " + firstScale);
		if (_firstScale != firstScale) {
			_firstScale = firstScale;
			smartUpdate("firstScale", _firstScale);
		}
	}

	/** Returns the scale of last item.
	 * <p>Default: 1.
	 */
	public int getLastScale() {
		return _lastScale;
	}

	/** Sets the scale of last item.
	 * @param lastScale the scale, it should be non-negative.
	 */
	public void setLastScale(int lastScale) {
		if (lastScale < 0)
			throw new WrongValueException("The scale should be non-negative. lastScale: " + lastScale);
		if (_lastScale != lastScale) {
			_lastScale = lastScale;
			smartUpdate("lastScale", _lastScale);
		}
	}
	
	/**
	 * Accepts only {@link Lineitem} as child.
	 */
	@Override
	public void beforeChildAdded(Component child, Component insertBefore) {
		if (!(child instanceof Lineitem))
			throw new UiException("Unsupported child for Linelayout: " + child);
		super.beforeChildAdded(child, insertBefore);
	}
/**
	 * Returns the list line item renderer to render each item.
	 * 
	 * @return lineItemRenderer.
	 */
	public LineitemRenderer<?> getLineitemRenderer() {
		return _lineItemRenderer;
	}

	/**
	 * Sets the list lineitem renderer to render each item.
	 * The items are rendered again if a model is assigned.
	 */
	public void setLineitemRenderer(LineitemRenderer renderer) {
		// This method and setItemRenderer write the same field. This one reposts a render when a
		// model is set, while setItemRenderer invalidates instead.
		if (_lineItemRenderer != renderer) {
			_lineItemRenderer = renderer;
			
			if (_model != null)
				postOnInitRender();
		}
	}

	/**
	 * Returns the list model associated with this linelayout, or null if this
	 * linelayout is not associated with any list model.
	 */
	public ListModel<?> getModel() {
		return _model;
	}

	/**
	 * Sets the list model associated with this linelayout. If a non-null model
	 * is assigned, no matter whether it is the same as the previous, it will
	 * always cause re-render.
	 *
	 * <p>
	 * If null is assigned, the model is detached and all children are removed.
	 */
	public void setModel(ListModel<?> model) {
		if (model != null) {
			// Replacing the model moves the listener from the old model to the new one, so only
			// the current model notifies this layout.
			if (_model != model) {
				if (_model != null)
					_model.removeListDataListener(_listener);
				_model = model;
				initDataListener();
			}
			// A render is posted even when the same model is set again, so a repeated assignment
			// re-renders.
			postOnInitRender();
		} else if (_model != null) {
			_model.removeListDataListener(_listener);
			_model = null;
			// Clearing the model also removes every child.
			getChildren().clear();
		}
	}

	// a listener to listen the list model's change.
	private void initDataListener() {
		// The listener is created once and reused across models.
		if (_listener == null)
			_listener = new ListDataListener() {
				public void onChange(ListDataEvent event) {
					switch (event.getType()) {
					// Event types 4 and 6 return without re-rendering; every other type posts a
					// render.
					case ListDataEvent.SELECTION_CHANGED:
					case ListDataEvent.MULTIPLE_CHANGED:
						// these event types need no re-render
						return;
					default:
						postOnInitRender(); //all depends on onInitRender
						return;
					}
				}
			};
		_model.addListDataListener(_listener);
	}
	//post an instance of InitRenderEvent marking that Linelayout needs to rerender
	private void postOnInitRender() {
		// The attribute flag collapses several changes within one request into a single
		// onInitRender.
		if (getAttribute(ATTR_ON_INIT_RENDER_POSTED) == null) {
			//Note: we have to remember to remove this attribute, or it will
			//be kept for ever (bad side effect)
			setAttribute(ATTR_ON_INIT_RENDER_POSTED, Boolean.TRUE);
			Events.postEvent("onInitRender", this, null);
		}
	}
	/**
	 * Listen onInitRender event.
	 */
	public void onInitRender() {
		//clear the flag so that later changes can post again
		removeAttribute(ATTR_ON_INIT_RENDER_POSTED);
		// A model cleared after the render was posted leaves nothing to render.
		if (_model == null)
			return;
		// get renderer
		final LineitemRenderer renderer = getRealRenderer();
		final ListModel<?> model = _model;
		
		try {
			// Every render rebuilds all items from scratch, one per model element, in model order.
			getChildren().clear(); // just in case there is anything inside Linelayout
			for (int i = 0, sz = model.getSize(); i < sz; i++) {
				// Each placeholder item is attached before render is called, because the default
				// renderer finds the layout through the item's parent.
				Lineitem lineItem = new Lineitem();
				lineItem.applyProperties();
				lineItem.setParent(this);
				Object data = model.getElementAt(i);
				renderer.render(lineItem, data, i);
				
				Object renderAs = lineItem.getAttribute("org.zkoss.zul.model.renderAs");
				if (renderAs != null)
					lineItem = (Lineitem) renderAs;
			}
		} catch (Exception e) {
			// Checked exceptions from renderers are rethrown as UiException.
			throw UiException.Aide.wrap(e);
		}
		
		// onAfterRender is posted only after a render finishes without throwing.
		Events.postEvent("onAfterRender", this, null);
	}
	
	//-- super --//
	protected void renderProperties(ContentRenderer renderer)
	throws IOException {
		org.zkoss.zkex.rt.Runtime.init(this);
		super.renderProperties(renderer);
		// Properties equal to their defaults (vertical, scale 1) are not sent to the client.
		if (!"vertical".equals(_orient))
			render(renderer, "orient", _orient);
		render(renderer, "lineStyle", _lineStyle);
		if (_firstScale != 1) render(renderer, "firstScale", _firstScale);
		if (_lastScale != 1) render(renderer, "lastScale", _lastScale);
	}
	
	public String getZclass() {
		return _zclass != null ? _zclass : "z-linelayout";
	}
	
//LineitemRenderer support//
	private LineitemRenderer getRealRenderer() {
		return _lineItemRenderer != null ? _lineItemRenderer : _defaultRenderer;
	}
	/** Returns the item renderer which handles the rendering of items.
	 */
	public LineitemRenderer<?> getItemRenderer() {
		return _lineItemRenderer;
	}
	
	/** Sets the item renderer which is used to dealing with the rendering of
	 * items when loading a model, and invalidates this component.
	 * @see #setModel
	 * @see LineitemRenderer
	 */
	public void setItemRenderer(LineitemRenderer<?> renderer){
		if(_lineItemRenderer != renderer){
			_lineItemRenderer = renderer;
			invalidate();
		}
	}
	
	private LineitemRenderer _defaultRenderer;

}
