/* Stand-in for the host framework's Listitem: an item of a Listbox, with a label. */
package org.zkoss.zul;

import java.io.IOException;

import org.zkoss.lang.Objects;
import org.zkoss.zk.ui.sys.ContentRenderer;
import org.zkoss.zul.impl.XulElement;

public class Listitem extends XulElement {
	private String _label;

	public String getLabel() {
		return _label;
	}

	public void setLabel(String label) {
		if (!Objects.equals(_label, label)) {
			_label = label;
			smartUpdate("label", label);
		}
	}

	protected void renderProperties(ContentRenderer renderer) throws IOException {
		super.renderProperties(renderer);
		render(renderer, "label", _label);
	}
}
