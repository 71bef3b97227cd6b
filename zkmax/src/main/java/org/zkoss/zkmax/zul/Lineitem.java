package org.zkoss.zkmax.zul;

import java.awt.image.RenderedImage;
import java.io.IOException;

import org.zkoss.image.Image;
import org.zkoss.image.Images;
import org.zkoss.lang.Objects;
import org.zkoss.util.media.Media;
import org.zkoss.zk.au.DeferredValue;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.HtmlBasedComponent;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.ext.render.DynamicMedia;
import org.zkoss.zk.ui.sys.ContentRenderer;
import org.zkoss.zul.impl.Utils;
import org.zkoss.zul.impl.XulElement;

/**
 * A lineitem attached to a {@link Linelayout}.
 */
public class Lineitem extends XulElement {
	private boolean _pointVisible = true;
	private String _pointStyle;
	private String _pointImageSrc;
	private Image _pointImageContent;
	private String _pointIconSclass;
	private boolean _opposite;
	private String _frontSpace;
	private String _backSpace;
	private byte _imgver;

	/** Returns whether the point is visible.
	 *
	 * <p>Default: true.
	 */
	public boolean isPointVisible() {
		return _pointVisible;
	}

	/** Sets whether the point is visible.
	 */
	public void setPointVisible(boolean pointVisible) {
		if (_pointVisible != pointVisible) {
			_pointVisible = pointVisible;
			smartUpdate("pointVisible", _pointVisible);
		}
	}

	/** Returns the CSS style of the point.
	 * <p>Default: null
	 */
	public String getPointStyle() {
		return _pointStyle;
	}

	/** Sets the CSS style of the point.
	 */
	public void setPointStyle(String pointStyle) {
		if (!Objects.equals(_pointStyle, pointStyle)) {
			_pointStyle = pointStyle;
			smartUpdate("pointStyle", _pointStyle);
		}
	}

	/** Returns the URI to the image to display,
	 * or null if not used.
	 * <p>Default: null.
	 */
	public String getPointImageSrc() {
		return _pointImageSrc;
	}

	/** Sets the URI to the image to display.
	 * @param src the URI that refers to an image.
	 */
	public void setPointImageSrc(String src) {
		// An empty source is treated like null, so "" clears the image instead of requesting an
		// empty URL.
		if (src != null && src.length() == 0)
			src = null; //just in case
		// Setting a source always drops image content, so only one of the two is ever set.
		if (_pointImageContent != null || !Objects.equals(_pointImageSrc, src)) {
			_pointImageSrc = src;
			_pointImageContent = null;
			smartUpdate("pointImageSrc", new EncodedURL());
		}
	}

	/** Returns the content of the image to display,
	 * or null if not used.
	 * <p>Default: null.
	 */
	public Image getPointImageContent() {
		return _pointImageContent;
	}

	/** Sets the image content to the point.
	 */
	public void setPointImageContent(Image image) {
		if (_pointImageSrc != null || image != _pointImageContent) {
			_pointImageContent = image;
			_pointImageSrc = null;
			if (_pointImageContent != null)
				++_imgver;

			// The encoded URL is computed lazily, when the update is sent, because the desktop may
			// not be available yet.
			smartUpdate("pointImageSrc", new EncodedURL());
		}
	}
	/** Sets the image object, which have to be a {@link RenderedImage}
	 * to display the point.
	 */
	public void setPointImageContent(RenderedImage image) {
		try {
			// The name "a.png" only supplies the format and extension for the encoded image.
			setPointImageContent(image == null ? null: Images.encode("a.png", image));
		} catch(IOException ex) {
			throw new UiException(ex);
		}
	}

	/** Returns the sclass of the icon.
	 * <p>Default: null
	 */
	public String getPointIconSclass() {
		return _pointIconSclass;
	}

	/** Sets the sclass of the icon.
	 */
	public void setPointIconSclass(String pointIconSclass) {
		if (!Objects.equals(_pointIconSclass, pointIconSclass)) {
			_pointIconSclass = pointIconSclass;
			smartUpdate("pointIconSclass", _pointIconSclass);
		}
	}

	/** Returns whether the second children is the opposite side of the layout.
	 */
	public boolean isOpposite() {
		return _opposite;
	}

	/** Sets whether the second children is the opposite side of the layout.
	 */
	public void setOpposite(boolean opposite) {
		if (_opposite != opposite) {
			_opposite = opposite;
			smartUpdate("opposite", _opposite);
		}
	}

	/** Returns the size of the front space.
	 */
	public String getFrontSpace() {
		return _frontSpace;
	}

	/** Sets the size of the front space.
	 */
	public void setFrontSpace(String frontSpace) {
		if (!Objects.equals(_frontSpace, frontSpace)) {
			_frontSpace = frontSpace;
			smartUpdate("frontSpace", _frontSpace);
		}
	}

	/** Returns the size of the back space.
	 */
	public String getBackSpace() {
		return _backSpace;
	}

	/** Sets the size of the back space.
	 */
	public void setBackSpace(String backSpace) {
		if (!Objects.equals(_backSpace, backSpace)) {
			_backSpace = backSpace;
			smartUpdate("backSpace", _backSpace);
		}
	}
	// -- super --//
	/** beforeParentChanged is overrided to restrict the
	 * parent can only be a Linelayout in order to keep the containership.
	 */
	@Override
	public void beforeParentChanged(Component parent) {
		// Only a Linelayout may be the parent; detaching with null is still allowed.
		if (parent != null && !(parent instanceof Linelayout))
			throw new UiException("Wrong parent: "+parent);
		super.beforeParentChanged(parent);
	}
	/** beforeChildAdded is overrided to restrict the
	 * children to at most two.
	 */
	@Override
	public void beforeChildAdded(Component child, Component refChild) {
		// The check runs before the add, so a third child is rejected.
		if (getChildren().size() == 2)
			throw new UiException("Only support two children in Lineitem");
		super.beforeChildAdded(child, refChild);
	}


	@Override
	protected void renderProperties(ContentRenderer renderer)
	throws IOException {
		org.zkoss.zkex.rt.Runtime.init(this);
		super.renderProperties(renderer);

		// Only the non-default value false is sent.
		if (!_pointVisible)renderer.render("pointVisible", false);
		render(renderer, "pointStyle", _pointStyle);
		render(renderer, "pointImageSrc", getEncodedURL());
		render(renderer, "pointIconSclass", _pointIconSclass);
		render(renderer, "opposite", _opposite);
		render(renderer, "frontSpace", _frontSpace);
		render(renderer, "backSpace", _backSpace);
	}

	/**
	 * Returns the extra control for the dynamic media. 
	 */
	public Object getExtraCtrl() {
		return new ExtraCtrl();
	}
	/** A utility class to implement {@link #getExtraCtrl}.
	 * It is used only by component developers.
	 */
	protected class ExtraCtrl extends HtmlBasedComponent.ExtraCtrl
	implements DynamicMedia {
		//-- DynamicMedia --//
		public Media getMedia(String pathInfo) {
			// The path info is ignored because a lineitem serves at most one media, its point
			// image.
			return _pointImageContent;
		}
	}
	//--Dynamic Media--//
	private String getEncodedURL() {
		if (_pointImageContent != null) {
			return Utils.getDynamicMediaURI(this, _imgver,
					"c/" + _pointImageContent.getName(),
					_pointImageContent.getFormat());
		} else if(_pointImageSrc == null) {
			// With neither a source nor content, an inline data URI is returned so the client
			// always receives a usable image URL.
			return "data:image/gif;base64,R0lGODlhAQABAIAAAP///////yH5BAUUAAEALAAAAAABAAEAAAICTAEAOw==";
		}
		final Desktop dt = getDesktop();
		// With no desktop, meaning the item is not attached, no URL can be encoded, so an empty
		// string is returned.
		return dt != null ? dt.getExecution().encodeURL(_pointImageSrc) : "";
	}
	private class EncodedURL implements DeferredValue {
		@Override
		public Object getValue() {
			return getEncodedURL();
		}
	}
}
