/*
 * A component holding a label and an image. Each setter changes its field and sends a smart update
 * to the client only when the new value differs from the old one. renderProperties writes both
 * values on a full render, and getZclass gives "z-orgnode" when no zclass is set.
 */
package org.zkoss.zkmax.zul;

import java.io.IOException;

import org.zkoss.lang.Objects;
import org.zkoss.zk.ui.sys.ContentRenderer;
import org.zkoss.zul.impl.XulElement;

/**
 * The part of an {@link Orgitem} that shows its label and image.
 *
 * <p>Default {@link #getZclass()}: z-orgnode.
 */
public class Orgnode extends XulElement {
	private String _label, _image;

	public Orgnode() {
	}
	public Orgnode(String label) {
		setLabel(label);
	}

	public String getLabel() {
		return _label;
	}
	public void setLabel(String label) {
		// Objects.equals accepts nulls, so setting null when the label is already null sends
		// nothing.
		if (!Objects.equals(_label, label)) {
			_label = label;
			smartUpdate("label", _label);
		}
	}

	public String getImage() {
		return _image;
	}
	public void setImage(String image) {
		if (!Objects.equals(_image, image)) {
			_image = image;
			smartUpdate("image", _image);
		}
	}

	protected void renderProperties(ContentRenderer renderer) throws IOException {
		super.renderProperties(renderer);
		render(renderer, "label", _label);
		render(renderer, "image", _image);
	}

	public String getZclass() {
		return _zclass == null ? "z-orgnode" : _zclass;
	}
}
