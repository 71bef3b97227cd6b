/* Stand-in for the host framework's org.zkoss.zk.ui.HtmlBasedComponent: a component with the usual HTML string
 * properties (zclass, width, height, hflex, vflex), updated and rendered like any property. */
package org.zkoss.zk.ui;

import java.io.IOException;

import org.zkoss.lang.Objects;
import org.zkoss.zk.ui.sys.ContentRenderer;

public class HtmlBasedComponent extends AbstractComponent {
	protected String _zclass;
	private String _width, _height, _hflex, _vflex;

	/**
	 * Unlike the host framework, this stub has no setZclass, so only subclasses can set _zclass.
	 */
	public String getZclass() {
		return _zclass;
	}

	public String getWidth() {
		return _width;
	}

	public void setWidth(String width) {
		if (!Objects.equals(_width, width)) {
			_width = width;
			smartUpdate("width", width);
		}
	}

	public String getHeight() {
		return _height;
	}

	public void setHeight(String height) {
		if (!Objects.equals(_height, height)) {
			_height = height;
			smartUpdate("height", height);
		}
	}

	public String getHflex() {
		return _hflex;
	}

	public void setHflex(String hflex) {
		if (!Objects.equals(_hflex, hflex)) {
			_hflex = hflex;
			smartUpdate("hflex", hflex);
		}
	}

	public String getVflex() {
		return _vflex;
	}

	public void setVflex(String vflex) {
		if (!Objects.equals(_vflex, vflex)) {
			_vflex = vflex;
			smartUpdate("vflex", vflex);
		}
	}

	/** Sets hflex without an update to the client. */
	public void setHflexDirectly(String hflex) {
		_hflex = hflex;
	}

	/** Sets vflex without an update to the client. */
	public void setVflexDirectly(String vflex) {
		_vflex = vflex;
	}

	protected void renderProperties(ContentRenderer renderer) throws IOException {
		super.renderProperties(renderer);
		render(renderer, "zclass", _zclass);
		render(renderer, "width", _width);
		render(renderer, "height", _height);
		render(renderer, "hflex", _hflex);
		render(renderer, "vflex", _vflex);
	}

	/** The extra controls a subclass offers the host (none here). */
	protected class ExtraCtrl {
	}
}
