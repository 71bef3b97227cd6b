package org.zkoss.zkmax.zul;

import java.io.IOException;
import java.util.Map;

import org.zkoss.lang.Objects;
import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.sys.ContentRenderer;
import org.zkoss.zul.impl.XulElement;

/**
 * A card layout. It is used to implement the animation effect. For example, you can change
 * a wizard interface or flipping several forms.
 *
 * <h3>Notice About Container Height and Width</h3>
 * <p>
 * Note : Cardlayout will resize every children by the parent's width and height (if not assign).<br/>
 * Please make sure you have assigned the Cardlayout's parent or ancestor with proper size.<br/>
 *
 * <h3>Customization and Styles</h3>
 * <p>
 * Instead of overriding the style by component scope (<code>sclass</code> attribute),
 * we suggest the application developers to override the following definitions to
 * custom the look of Cardlayout.<r/>
 * <ol>
 * <li>.z-cardlayout:All cardlayout are rendered with this definition</li>
 * <li>.z-cardlayout-horizontal:when it's in horizontal layout, this definition will also rendered</li>
 * <li>.z-cardlayout-vertical:when it's in vertical layout, this definition will also rendered</li>
 * </ol>
 *
 * <h3>Events</h3>
 * <p>
 * <ol>
 * <li>onChange:when it slides to the previous or next panel, the onChange event will be sent.
 *             (by calling the previous() or next() method)</li>
 * </ol>
 */
public class Cardlayout extends XulElement {

	private String _orient = "horizontal";// horizontal | vertical
	private int _selectedIndex = 0; // the index of current panel

	/**
	 * Returns the orient of the layout. Default: "horizontal".
	 */
	public String getOrient() {
		return _orient;
	}

	/**
	 * Sets the orient of the layout. Default: "horizontal".
	 */
	public void setOrient(String orient) throws WrongValueException {
		if (!"horizontal".equals(orient) && !"vertical".equals(orient))
			throw new WrongValueException("orient cannot be " + orient);

		if (!Objects.equals(_orient, orient)) {
			_orient = orient;
			smartUpdate("orient", _orient);
		}
	}

	/** Returns whether this layout is horizontal orientation.
	 */
	public boolean isHorizontal() {
		return "horizontal".equals(_orient);
	}

	/** Returns whether this layout is vertical orientation.
	 */
	public boolean isVertical() {
		return "vertical".equals(_orient);
	}

	/** Returns the index of the currently selected panel.
	 * <p>Default: 0.
	 */
	public int getSelectedIndex() {
		return _selectedIndex;
	}

	/**
	 * Sets the index of the currently selected panel, i.e., the only panel that will be shown.
	 *
	 * @param value a positive number representing the index.
	 * @exception UiException if the index is out of bound after initialization
	 */
	public void setSelectedIndex(int value) {
		// Before initialisation the index is stored unchecked because children may not be added
		// yet; renderProperties validates it.
		if (!isInitialized()) {
			_selectedIndex = value;
			return;
		}

		final int size = getChildren().size();
		if (value < 0 || value >= size) {
			throw new UiException("Out of bound: " + value + " while size=" + size);
		}

		if (_selectedIndex != value) {
			_selectedIndex = value;
			smartUpdate("selectedIndex", _selectedIndex);
		}
	}

	/**
	 * Inserts giving child ahead of reference component.
	 */
	@Override
	public boolean insertBefore(Component newChild, Component refChild) {
		final boolean result = super.insertBefore(newChild, refChild);
		// Runs after insertion, so indexOf(refChild) - 1 is the new child's index; an insert at or
		// before the selected panel shifts it right to keep the same panel shown. An append with
		// null refChild never shifts it.
		if (refChild != null && getChildren().indexOf(refChild) - 1 <= _selectedIndex) {
			_selectedIndex = _selectedIndex + 1;
		}
		return result;
	}

	/**
	 * Removes giving child.
	 */
	@Override
	public boolean removeChild(Component child) {
		final int index = getChildren().indexOf(child);
		final boolean result = super.removeChild(child);
		// Steps back when the removed child was before the selection, to keep the same panel shown,
		// or when the selection now equals the child count, e.g. removing the last of 3 children
		// while index 2 is selected gives index 1.
		if (result && _selectedIndex != 0 && (index < _selectedIndex || _selectedIndex == getChildren().size())) {
			_selectedIndex = _selectedIndex - 1;
		}
		return result;
	}

	protected void renderProperties(ContentRenderer renderer)
			throws IOException {
		org.zkoss.zkex.rt.Runtime.init(this);
		if (!isInitialized()) {
			final int size = getChildren().size();
			// An empty layout with index 0 is allowed; any other out-of-range index fails at first
			// render.
			if (_selectedIndex < 0 || _selectedIndex >= size && !(size == 0 && _selectedIndex == 0)) {
				throw new UiException("Out of bound: " + _selectedIndex + " while size=" + size);
			}
		}

		if (isVertical())
			render(renderer, "orient", _orient);
		if (_selectedIndex != 0)
			render(renderer, "selectedIndex", _selectedIndex);
		super.renderProperties(renderer);
	}


	/**
	 * Makes a specified panel to be shown by sliding the panel from previous to current.
	 *
	 * @return true if there is previous, false otherwise.
	 *
	 */
	public boolean previous() {
		if (_selectedIndex == 0) {
			return false;
		}
		// setSelectedIndex validates bounds and sends the update to the client.
		setSelectedIndex(_selectedIndex - 1);
		return true;
	}

	/**
	 * Makes a specified panel to be shown by sliding the panel from next to current.
	 *
	 * @return true if there is next, false otherwise.
	 *
	 */
	public boolean next() {
		final int size = getChildren().size();
		// Returns false for an empty layout or when the last panel is already selected.
		if (size == 0 || _selectedIndex == size - 1) {
			return false;
		}
		setSelectedIndex(_selectedIndex + 1);
		return true;
	}

	static {
		addClientEvent(Cardlayout.class, Events.ON_CHANGE, CE_DUPLICATE_IGNORE | CE_IMPORTANT);
	}

	public void service(AuRequest request, boolean everError) {
		final String cmd = request.getCommand();
		if (Events.ON_CHANGE.equals(cmd)) {
			final Map<String,Object> data = request.getData();
			// Client updates are suppressed because the client already shows the new index, so
			// echoing it back is not needed.
			disableClientUpdate(true);
			try {
				setSelectedIndex(Integer.parseInt(data.get("selectedIndex").toString()));
				// onChange is posted only when the index was set.
				Events.postEvent(Event.getEvent(request));
			} finally {
				disableClientUpdate(false);
			}
		} else
			super.service(request, everError);
	}
}
