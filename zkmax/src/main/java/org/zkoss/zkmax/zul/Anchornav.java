package org.zkoss.zkmax.zul;

import java.io.IOException;

import org.zkoss.lang.Objects;
import org.zkoss.zk.ui.sys.ContentRenderer;
import org.zkoss.zul.impl.XulElement;

/**
 * An anchornav component represent a navigate to an anchor point.
 */
public class Anchornav extends XulElement {

	private static final long serialVersionUID = -5548413964313808225L;

	private String _name = "";
	private boolean _positionFixed = true;

	public void setName(String name) {
		// Objects.equals allows a null name without a NullPointerException.
		if (!Objects.equals(_name, name)) {
			_name = name;
			smartUpdate("name", _name);
		}
	}

	public String getName() {
		return _name;
	}

	/**
	 * Returns whether this anchornav item's position is fixed.
	 * <p/>
	 * Default: true.
	 *
	 */
	public boolean isPositionFixed() {
		return _positionFixed;
	}

	/**
	 * Sets whether this anchornav item's position is fixed.
	 * <p/>
	 * Default: true.
	 *
	 */
	public void setPositionFixed(boolean positionFixed) {
		if (_positionFixed != positionFixed) {
			_positionFixed = positionFixed;
			smartUpdate("positionFixed", _positionFixed);
		}
	}


	@Override
	protected void renderProperties(ContentRenderer renderer) throws IOException {
		// Runtime initialisation runs before any property is written to the client.
		org.zkoss.zkex.rt.Runtime.init(this);
		super.renderProperties(renderer);

		renderer.render("name", _name);
		// Only the non-default false is sent; true is assumed by the client.
		if (!_positionFixed)
			renderer.render("positionFixed", false);
	}

	public String getZclass() {
		// Falls back to the fixed class name when no custom zclass was set.
		return _zclass != null ? _zclass : "z-anchornav";
	}
}
