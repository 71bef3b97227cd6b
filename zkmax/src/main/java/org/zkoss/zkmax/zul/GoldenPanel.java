/*
 * A panel that can only be a child of a GoldenLayout and that takes a named area in the layout's
 * area matrix; panels that share an area form a stack. onInitMatrix fixes the area and region from
 * the parent layout's area names, and feeds the layout's initial matrix while the layout is not
 * yet initialized. droppedTo and droppedToRoot record a region and tell the client to move the
 * panel; renderProperties then sends the area, the region and the drop target. Client drop,
 * flex-size and area-rename requests come back through service, which either updates fields or
 * posts the event.
 */
package org.zkoss.zkmax.zul;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zkoss.lang.Objects;
import org.zkoss.lang.Strings;
import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.au.out.AuInvoke;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.sys.BooleanPropertyAccess;
import org.zkoss.zk.ui.sys.ContentRenderer;
import org.zkoss.zk.ui.sys.PropertyAccess;
import org.zkoss.zul.impl.XulElement;

@SuppressWarnings("rawtypes")
public class GoldenPanel extends XulElement {
	private static final String ON_ACTIVE = "onActive";
	private static final String ON_PANEL_DROP = "onPanelDrop";
	private static final String ON_FLEX_SIZE = "onFlexSize";
	private static final String ON_AREA_RENAME = "onAreaRename";

	static {
		addClientEvent(GoldenPanel.class, Events.ON_CLOSE, 0);
		addClientEvent(GoldenPanel.class, Events.ON_MAXIMIZE, 0);
		addClientEvent(GoldenPanel.class, Events.ON_MINIMIZE, 0);
		// Important events reach the server even with no listener, and a duplicate already queued
		// is dropped.
		addClientEvent(GoldenPanel.class, ON_PANEL_DROP, CE_IMPORTANT | CE_DUPLICATE_IGNORE);
		addClientEvent(GoldenPanel.class, ON_FLEX_SIZE, CE_IMPORTANT | CE_DUPLICATE_IGNORE);
		addClientEvent(GoldenPanel.class, ON_ACTIVE, 0);
		addClientEvent(GoldenPanel.class, ON_AREA_RENAME, CE_IMPORTANT | CE_DUPLICATE_IGNORE);
	}

	private String _area; // area used for the stack
	private String _title;
	private boolean _draggable = true;
	private boolean _droppable = true;
	private boolean _closable = true;
	/**
	 * Recorded only before the first render; renderProperties clears it once it has been sent
	 * under the same parent.
	 */
	private GoldenPanel _dropTarget; // the picked drop target over dragover
	/**
	 * Null until onInitMatrix or a drop; values used here include "stack", "east" or whatever
	 * updateInitialMatrix returns.
	 */
	private String _region;
	/**
	 * True until the first renderProperties call; it gates setArea and whether droppedTo keeps the
	 * drop target.
	 */
	private boolean _init = true;

	public GoldenPanel() {
	}

	public GoldenPanel(String area) {
		this._area = area;
	}

	public void onInitMatrix() {
		if (_area == null)
			_area = getUuid(); // default each panel to own area
		GoldenLayout gl = (GoldenLayout) getParent();

		if (gl != null) {
			// A stacked panel takes its target's area. For example, a panel with region "stack"
			// dropped on a panel in area "A" gets area "A"; "A" is already registered, so the
			// region stays "stack".
			if ("stack".equals(_region) && _dropTarget instanceof GoldenPanel) {
				if (_dropTarget != null)
					_area = _dropTarget.getArea(); // stacked panels share the target panel's area
			}

			// The area is added straight into the set the layout returns.
			Set<String> areaNames = gl.getAreasNames();
			// a new area is registered; an existing one makes this panel part of a stack
			if (!areaNames.contains(_area)) {
				areaNames.add(_area);
				// if not initialized, add panels during onInitMatrix to track initial creation
				// matrix
				if (!gl.isInitialized()) {
					String region = gl.updateInitialMatrix(_dropTarget, _region, _area);
					// rename region if changed by matrix ordering
					if (!Objects.equals(region, _region))
						_region = region;
				} else if ("stack".equalsIgnoreCase(_region))
					_region = "east"; // a new area cannot be a stack, default to east
			} else if (!"stack".equals(_region))
				_region = "stack";
		}
		// Covers a null or empty region, and also a panel with no parent.
		if (Strings.isEmpty(_region))
			// use region css styling for all if not set
			_region = "east";
	}

	public String getArea() {
		return _area;
	}

	public void setArea(String area) {
		// After the first render the area can only change through the client's onAreaRename
		// request.
		if (!_init)
			throw new UiException("Setting area is only supported on initial rendering.");
		this._area = area;
	}

	/**
	 * Size is driven by flex only; fixed width and height are refused.
	 */
	public void setWidth(String width) {
		throw new UnsupportedOperationException("Should use hflex instead");
	}

	public void setHeight(String height) {
		throw new UnsupportedOperationException("Should use vflex instead");
	}

	public void setVflex(String flex) {
		if ("min".equals(flex))
			throw new UnsupportedOperationException("flex min is not supported in GoldenPanel");
		super.setVflex(flex);
	}

	public void setHflex(String flex) {
		if ("min".equals(flex))
			throw new UnsupportedOperationException("flex min is not supported in GoldenPanel");
		super.setHflex(flex);
	}

	public String getTitle() {
		return _title;
	}

	public void setTitle(String title) {
		if (!Objects.equals(_title, title)) {
			_title = title;
			smartUpdate("title", _title);
		}
	}

	public boolean isDraggable() {
		return _draggable;
	}

	public void setDraggable(boolean draggable) {
		if (_draggable != draggable) {
			_draggable = draggable;
			smartUpdate("draggable", draggable);
		}
	}

	public boolean isDroppable() {
		return _droppable;
	}

	public void setDroppable(boolean droppable) {
		if (_droppable != droppable) {
			_droppable = droppable;
			smartUpdate("droppable", _droppable);
		}
	}

	public boolean isClosable() {
		return _closable;
	}

	public void setClosable(boolean closable) {
		if (_closable != closable) {
			_closable = closable;
			smartUpdate("closable", _closable);
		}
	}

	public void onClose() {
		// Detaching removes the panel from its GoldenLayout.
		this.detach();
	}

	public void beforeParentChanged(Component parent) {
		// A null parent is allowed, so detaching still works.
		if (parent != null && !(parent instanceof GoldenLayout))
			throw new UiException("Unsupported parent for goldenpanel: " + parent);
		super.beforeParentChanged(parent);
	}

	protected void droppedToRoot(String region) {
		_region = region;
		// "$root" as the target tells the client to place the panel relative to the layout root
		// rather than beside another panel.
		response(null, new AuInvoke(this, "_droppedTo", "$root", region));
	}

	protected void droppedTo(GoldenPanel dropTarget, String region) {
		if (_init)
			_dropTarget = dropTarget;
		_region = region;
		response(null, new AuInvoke(this, "_droppedTo", dropTarget.getUuid(), region));
	}

	/**
	 * Scans the parent's matrix from the top. The first row that holds the area gives y0 and the
	 * first and last column (x0, x1); each following row that also holds it sets y1; the first
	 * later row without it stops the scan. With [[A,A,B],[A,A,C],[D,D,D]], area A gives y0=0,
	 * x0=0, x1=1, y1=1. An area in one row has no y1, and an area not found gives an empty map.
	 */
	public Map<String, Integer> getLocation() {
		Map<String, Integer> location = new HashMap<String, Integer>(4);
		@SuppressWarnings("unchecked")
		List<List<String>> matrix = ((GoldenLayout) getParent()).getAreasMatrix();

		boolean row0Found = false;
		for (int row = 0; row < matrix.size(); row++) {
			List<String> currRow = matrix.get(row);
			if (currRow.contains(_area)) {
				if (!row0Found) {
					location.put("y0", row);
					location.put("x0", currRow.indexOf(_area));
					location.put("x1", currRow.lastIndexOf(_area));
					row0Found = true;
				} else
					location.put("y1", row);
			} else if (row0Found)
				break;
		}
		return location;
	}

	@SuppressWarnings("unchecked")
	protected void renderProperties(ContentRenderer renderer) throws IOException {
		super.renderProperties(renderer);
		// Ends the initial phase, so setArea throws from here on.
		if (_init)
			_init = false;
		render(renderer, "_area", _area);
		if (_title != null && !"".equals(_title))
			render(renderer, "title", _title);
		if (!_draggable)
			renderer.render("draggable", false);
		if (!_droppable)
			renderer.render("droppable", false);
		if (!_closable)
			renderer.render("closable", false);
		if (_region != null) {
			String dropTargetUuid = null;
			if (_dropTarget != null) {
				// a drop target under another parent is not rendered; the panel
				// is then placed relative to the root
				if (Objects.equals(getParent(), _dropTarget.getParent())) {
					dropTargetUuid = _dropTarget.getUuid();
					// Cleared so that any later render sends "$root" as the target.
					_dropTarget = null;
				}
			}
			render(renderer, "_dropTargetUuid", (dropTargetUuid == null ? "$root" : dropTargetUuid));
			render(renderer, "_region", _region);
		}
	}

	@SuppressWarnings({ "unchecked" })
	public void service(AuRequest request, boolean everError) {
		final String cmd = request.getCommand();
		final Map data = request.getData();
		if (cmd.equals(ON_PANEL_DROP)) {
			Events.postEvent(Event.getEvent(request));
		} else if (cmd.equals(ON_FLEX_SIZE)) {
			// A missing "vflex" or "hflex" key throws a NullPointerException here.
			setVflexDirectly(data.get("vflex").toString());
			setHflexDirectly(data.get("hflex").toString());
			// A report flagged as init only stores the flex values and posts no event; a missing
			// "init" value fails on unboxing.
			if (!(Boolean) data.get("init"))
				Events.postEvent(Event.getEvent(request));
		} else if (cmd.equals(ON_AREA_RENAME)) {
			// rename area afterward
			this._area = (String) data.get("area");
		} else
			super.service(request, everError);
	}

	/**
	 * Lets the boolean properties be read and set by name; getPropertyAccess falls back to the
	 * superclass for any other name.
	 */
	private static HashMap<String, PropertyAccess> _properties;
	static {
		_properties = new HashMap<String, PropertyAccess>(10);
		_properties.put("draggable", new BooleanPropertyAccess() {
			public void setValue(Component cmp, Boolean value) {
				((GoldenPanel) cmp).setDraggable(value);
			}

			public Boolean getValue(Component cmp) {
				return ((GoldenPanel) cmp).isDraggable();
			}
		});
		_properties.put("droppable", new BooleanPropertyAccess() {
			public void setValue(Component cmp, Boolean value) {
				((GoldenPanel) cmp).setDroppable(value);
			}

			public Boolean getValue(Component cmp) {
				return ((GoldenPanel) cmp).isDroppable();
			}
		});
		_properties.put("closable", new BooleanPropertyAccess() {
			public void setValue(Component cmp, Boolean value) {
				((GoldenPanel) cmp).setClosable(value);
			}

			public Boolean getValue(Component cmp) {
				return ((GoldenPanel) cmp).isClosable();
			}
		});
	}

	public PropertyAccess getPropertyAccess(String prop) {
		PropertyAccess pa = _properties.get(prop);
		return pa != null ? pa : super.getPropertyAccess(prop);
	}
}
