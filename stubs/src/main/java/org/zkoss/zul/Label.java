/* Stand-in for the host framework's org.zkoss.zul.Label: a component showing a text value. */
package org.zkoss.zul;

import java.io.IOException;

import org.zkoss.lang.Objects;
import org.zkoss.zk.ui.sys.ContentRenderer;
import org.zkoss.zul.impl.XulElement;

public class Label extends XulElement {
	private String _value = "";

	public Label() {
	}

	public Label(String value) {
		setValue(value);
	}

	public String getValue() {
		return _value;
	}

	/** null is kept as "". */
	public void setValue(String value) {
		if (value == null)
			value = "";
		if (!Objects.equals(_value, value)) {
			_value = value;
			smartUpdate("value", value);
		}
	}

	protected boolean isChildable() {
		return false;
	}

	protected void renderProperties(ContentRenderer renderer) throws IOException {
		super.renderProperties(renderer);
		render(renderer, "value", _value);
	}
}
