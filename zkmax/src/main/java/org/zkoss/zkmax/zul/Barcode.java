/*
 * Holds the settings of a barcode component, sends each changed setting to the client through
 * smartUpdate, and writes only the settings that differ from their defaults when the component is
 * first rendered.
 */
package org.zkoss.zkmax.zul;

import java.io.IOException;

import org.zkoss.zk.ui.sys.ContentRenderer;
import org.zkoss.zul.impl.XulElement;

public class Barcode extends XulElement {

	/**
	 * Each initializer here is repeated as the default that renderProperties skips, so changing
	 * one means changing the matching check there.
	 */
	private String _type = "CODE128";
	private String _value = "";
	private boolean _displayValue = false;
	private int _fontSize = 10;
	private int _barWidth = 2;
	private String _height = "100px";

	public String getType() {
		return _type;
	}

	public void setType(String type) {
		// Setters send an update only on a real change, so setting the same value twice produces
		// no client traffic.
		if (!_type.equals(type)) {
			_type = type;
			smartUpdate("type", type);
		}
	}

	public String getValue() {
		return _value;
	}

	public void setValue(String value) {
		if (!_value.equals(value)) {
			_value = value;
			smartUpdate("value", value);
		}
	}

	public boolean getDisplayValue() {
		return _displayValue;
	}

	public void setDisplayValue(boolean displayValue) {
		if (_displayValue != displayValue) {
			_displayValue = displayValue;
			smartUpdate("displayValue", displayValue);
		}
	}

	public int getFontSize() {
		return _fontSize;
	}

	public void setFontSize(int fontSize) {
		if (_fontSize != fontSize) {
			_fontSize = fontSize;
			smartUpdate("fontSize", fontSize);
		}
	}

	public int getBarWidth() {
		return _barWidth;
	}

	public void setBarWidth(int barWidth) {
		if (_barWidth != barWidth) {
			_barWidth = barWidth;
			smartUpdate("barWidth", barWidth);
		}
	}

	@Override
	protected void renderProperties(ContentRenderer renderer) throws IOException {
		org.zkoss.zkex.rt.Runtime.init(this);
		super.renderProperties(renderer);
		// A value equal to its field default is not written; for example a font size of 12 is
		// rendered as fontSize, while 10 is omitted.
		if (!"CODE128".equals(_type)) {
			render(renderer, "type", _type);
		}
		if (!"".equals(_value)) {
			render(renderer, "value", _value);
		}
		if (_displayValue) {
			render(renderer, "displayValue", _displayValue);
		}
		if (_fontSize != 10) {
			render(renderer, "fontSize", _fontSize);
		}
		if (_barWidth != 2) {
			render(renderer, "barWidth", _barWidth);
		}
		if (!"100px".equals(_height)) {
			render(renderer, "height", _height);
		}
	}
}
