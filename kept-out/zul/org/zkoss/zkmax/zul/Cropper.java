package org.zkoss.zkmax.zul;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.image.AImage;
import org.zkoss.image.Image;
import org.zkoss.image.Images;
import org.zkoss.lang.Objects;
import org.zkoss.util.media.Media;
import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.au.DeferredValue;
import org.zkoss.zk.au.out.AuInvoke;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.HtmlBasedComponent;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.UploadEvent;
import org.zkoss.zk.ui.ext.render.DynamicMedia;
import org.zkoss.zk.ui.sys.ContentRenderer;
import org.zkoss.zul.impl.Utils;

/**
 * User interface that allows the user to select an image/photo in order to
 * crop some/desired part of the image. The image and the UI's resize/dimension
 * can be adjusted in advanced, through modifying {@code aspectRatio},
 * {@code minWidth}, {@code maxWidth}, {@code minHeight}, {@code maxHeight},
 * {@code x}, {@code y}, {@code w}, {@code h} and {@code src}
 * properties/attributes.
 *
 * <p>
 * There are two ways to set the image for this component:
 * <ul>
 * <li>{@link #setSrc(String)}: assign an image URI directly
 * <li>{@link #setContent(Image)}: assign an {@link Image} object
 * </ul>
 */
public class Cropper extends HtmlBasedComponent {
	@SuppressWarnings("unused")
	private static final Logger log = LoggerFactory.getLogger(Cropper.class);
	/**
	 * The upload command name is checked in service(). It is not final, so it stays mutable.
	 */
	private static String ON_CROP = "onCrop";
	private double _aspectRatio;
	private int _minWidth, _minHeight, _maxWidth, _maxHeight;
	private int _x, _y, _w, _h;
	private boolean _toolbarVisible = true;
	private boolean _instant;
	private String _croppedFormat = "image/png";
	private String _crossOrigin;
	private AImage _croppedImage;

	private String _src;
	private Image _image;
	private byte _imgver;
	static {
		// These numbers are flags passed to addClientEvent. onChange and onCancel share no flag
		// value with onChanging; onCrop and onCancel use the same value.
		addClientEvent(Cropper.class, Events.ON_CHANGE, 16385);
		addClientEvent(Cropper.class, Events.ON_CHANGING, 16384);
		addClientEvent(Cropper.class, ON_CROP, 8193);
		addClientEvent(Cropper.class, Events.ON_CANCEL, 8193);
	}

	/**
	 * Returns the aspect ratio of the selection. The value is the number you
	 * want to set for ex: 4:3 aspect ratio should be set as 4/3; a value of 0,
	 * the default, allows free ratio cropping.
	 */
	public double getAspectRatio() {
		return _aspectRatio;
	}

	public void setAspectRatio(double aspectRatio) {
		if (aspectRatio != _aspectRatio) {
			// The check runs only when the value differs, so the stored value never goes below 0.
			// A value of 0 means free-ratio cropping and is not rendered.
			if (aspectRatio < 0)
				throw new WrongValueException("cannot be negative");
			_aspectRatio = aspectRatio;
			smartUpdate("aspectRatio", aspectRatio);
		}
	}

	/** Returns the minimum width, in pixels, of the selection.
	 */
	public int getMinWidth() {
		return _minWidth;
	}

	public void setMinWidth(int minWidth) {
		if (minWidth != _minWidth) {
			if (minWidth < 0)
				throw new WrongValueException("cannot be negative");
			_minWidth = minWidth;
			smartUpdate("minWidth", minWidth);
		}
	}

	/** Returns the minimum height, in pixels, of the selection.
	 */
	public int getMinHeight() {
		return _minHeight;
	}

	public void setMinHeight(int minHeight) {
		if (minHeight != _minHeight) {
			if (minHeight < 0)
				throw new WrongValueException("cannot be negative");
			_minHeight = minHeight;
			smartUpdate("minHeight", minHeight);
		}
	}

	/** Returns the maximum width, in pixels, of the selection.
	 */
	public int getMaxWidth() {
		return _maxWidth;
	}

	public void setMaxWidth(int maxWidth) {
		if (maxWidth != _maxWidth) {
			if (maxWidth < 0)
				throw new WrongValueException("cannot be negative");
			_maxWidth = maxWidth;
			smartUpdate("maxWidth", maxWidth);
		}
	}

	/** Returns the maximum height, in pixels, of the selection.
	 */
	public int getMaxHeight() {
		return _maxHeight;
	}

	public void setMaxHeight(int maxHeight) {
		if (maxHeight != _maxHeight) {
			if (maxHeight < 0)
				throw new WrongValueException("cannot be negative");
			_maxHeight = maxHeight;
			smartUpdate("maxHeight", maxHeight);
		}
	}

	/** Returns the x coordinate of the selection/crop box, in pixels.
	 */
	public int getX() {
		return _x;
	}

	public void setX(int x) {
		if (x != _x) {
			if (x < 0)
				throw new WrongValueException("cannot be negative");
			_x = x;
			smartUpdate("x", x);
		}
	}

	/** Returns the y coordinate of the selection/crop box, in pixels.
	 */
	public int getY() {
		return _y;
	}

	public void setY(int y) {
		if (y != _y) {
			if (y < 0)
				throw new WrongValueException("cannot be negative");
			_y = y;
			smartUpdate("y", y);
		}
	}

	/** Returns the width, in pixels, of the selection/crop box.
	 */
	public int getW() {
		return _w;
	}

	public void setW(int w) {
		if (w != _w) {
			if (w < 0)
				throw new WrongValueException("cannot be negative");
			_w = w;
			smartUpdate("w", w);
		}
	}

	/** Returns the height, in pixels, of the selection/crop box.
	 */
	public int getH() {
		return _h;
	}

	public void setH(int h) {
		if (h != _h) {
			if (h < 0)
				throw new WrongValueException("cannot be negative");
			_h = h;
			smartUpdate("h", h);
		}
	}

	/** Returns the cropped image.
	 */
	public AImage getCroppedImage() {
		return _croppedImage;
	}

	/** Returns whether toolbar is shown.
	 * <p>
	 * Default: {@code true}.
	 */
	public boolean isToolbarVisible() {
		return _toolbarVisible;
	}

	public void setToolbarVisible(boolean toolbarVisible) {
		if (_toolbarVisible != toolbarVisible) {
			_toolbarVisible = toolbarVisible;
			smartUpdate("toolbarVisible", toolbarVisible);
		}
	}

	/** Returns the format of the cropped image.
	 * <p>
	 * Default: "image/png".
	 */
	public String getCroppedFormat() {
		return _croppedFormat;
	}

	public void setCroppedFormat(String croppedFormat) {
		if (croppedFormat != null && !croppedFormat.equalsIgnoreCase(_croppedFormat)) {
			_croppedFormat = croppedFormat;
			// The client property is named "_croppedFormat", with a leading underscore, here and
			// in renderProperties. Null is ignored and comparison ignores case.
			smartUpdate("_croppedFormat", _croppedFormat);
		}
	}

	/** Returns the source of the image.
	 */
	public String getSrc() {
		return _src;
	}

	/** Sets the source of the image.
	* <p>
	 * There are two ways to set the image for this component:
	 * <ul>
	 * <li>{@link #setSrc(String)}: assign an image URI directly
	 * <li>{@link #setContent(Image)}: assign an {@link Image} object
	 * </ul>
	 */
	public void setSrc(String src) {
		// An empty src is treated as null, so both mean "no URI" and the spacer image is used.
		if (src != null && src.length() == 0) {
			src = null;
		}

		// Setting src always discards an image set through setContent, even when the src string
		// has not changed.
		if (_image != null || !Objects.equals(_src, src)) {
			_src = src;
			_image = null;
			smartUpdate("src", new EncodedURL());
		}
	}

	/**Sets the source of the image.
	 * <p>
	 * There are two ways to set the image for this component:
	 * <ul>
	 * <li>{@link #setSrc(String)}: assign an image URI directly
	 * <li>{@link #setContent(Image)}: assign an {@link Image} object
	 * </ul>
	 */
	public void setContent(Image image) {
		if (_src != null || image != _image) {
			_image = image;
			_src = null;
			// The version is bumped on every new image so the dynamic media URL changes and the
			// browser reloads it. A byte wraps after 127 increments.
			if (_image != null) // to tell if the image is changed
				_imgver++;
			smartUpdate("src", new EncodedURL());
		}
	}

	/**Sets the source of the image.
	 * <p>There are two ways to set the image for this component:
	 * <ul>
	 * <li>{@link #setSrc(String)}: assign an image URI directly
	 * <li>{@link #setContent(Image)}: assign an {@link Image} object
	 * </ul>
	 */
	public void setContent(RenderedImage image) {
		try {
			// The image is encoded as PNG. The name "a.png" only names the resulting Image, and
			// encoding failures are rethrown as UiException.
			setContent(image == null ? null: Images.encode("a.png", image));
		} catch (IOException ex) {
			throw new UiException(ex);
		}
	}

	public String getCrossOrigin() {
		return _crossOrigin;
	}

	/** Sets this attribute on the images you need to crop, to avoid tainting
	 * the canvas due to cross-origin restrictions.
	 * <p>Default: {@code null}.
	 */
	public void setCrossOrigin(String crossOrigin) {
		// Any value other than use-credentials, including null, becomes anonymous; the update is
		// sent only when the normalized value differs from the stored one.
		final String value;
		if ("use-credentials".equalsIgnoreCase(crossOrigin))
			value = "use-credentials";
		else
			value = "anonymous";
		if (!value.equals(_crossOrigin)) {
			_crossOrigin = value;
			smartUpdate("crossOrigin", _crossOrigin);
		}
	}

	/** Returns whether the cropping process is sent immediately to the server
	 * when the selection is changed.
	 * <p>
	 * Default: {@code false}.
	 */
	public boolean isInstant() {
		return _instant;
	}

	public void setInstant(boolean instant) {
		if (_instant != instant) {
			_instant = instant;
			smartUpdate("_instant", _instant);
		}
	}

	//--programmatic access--/
	/** Resizes the selection.
	 * @param deltaW the number of pixels to be shrunk/expanded along the x axis.
	 * Negative number means to shrink, while positive means to expand.
	 * @param deltaH the number of pixels to be shrunk/expanded along the y axis.
	*  Negative number means to shrink, while positive means to expand.
	 */
	public void resize(int deltaW, int deltaH) {
		// A change along one axis only, such as (10, 0), resizes along that axis.
		if (deltaW != 0 || deltaH != 0)
			resizeTo(_w + deltaW, _h + deltaH);
	}

	/** Resizes the selection to the given size.
	 * @param width the new width, in pixels.
	 * @param height the new height, in pixels.
	 */
	public void resizeTo(int width, int height) {
		// Width is set before height is checked only through this guard. A negative result throws
		// before either field changes.
		if (width >= 0 && height >= 0) {
			setW(width);
			setH(height);
		} else {
			throw new WrongValueException("size cannot be negative");
		}
	}

	/** Move the selection.
	 * @param deltaX the movement along x axis.
	 * @param deltaY the movement along y axis.
	 */
	public void move(int deltaX, int deltaY) {
		// As with resize, a move along one axis only, such as (0, 5), moves along that axis.
		if (deltaX != 0 || deltaY != 0)
			moveTo(_x + deltaX, _y + deltaY);
	}

	/** Moves the selection to the given coordinate.
	 * @param x the x coordinate of the new position, in pixels.
	 * @param y the y coordinate of the new position, in pixels.
	 */
	public void moveTo(int x, int y) {
		if (x >= 0 && y >= 0) {
			setX(x);
			setY(y);
		} else {
			throw new WrongValueException("position cannot be negative");
		}
	}

	/** Triggers cropping process manually. The result will be sent to the
	 * server and become an {@link UploadEvent}.
	 */
	public void crop() {
		response(new AuInvoke(this, "_crop"));
	}

	/** Cancels the selection by setting the selection size to 0 and asks the
	 * client to cancel the cropper.
	 */
	public void cancel() {
		// The size is reset on the server without sending w and h updates, because the client is
		// told to cancel instead.
		disableClientUpdate(true);
		try {
			resizeTo(0, 0);
		} finally {
			disableClientUpdate(false);
		}
		response(new AuInvoke(this, "_cancel"));
	}

	// Component //
	/**
	 * This component doesn't accept any child component.
	 * Thus, the return value of this method is always {@code false}.
	 */
	protected boolean isChildable() {
		return false;
	}

	//--super--//
	@Override
	protected void renderProperties(ContentRenderer renderer)
	throws IOException {
		super.renderProperties(renderer);
		org.zkoss.zkex.rt.Runtime.init(this);

		if (_aspectRatio != 0) render(renderer, "aspectRatio", _aspectRatio);
		if (_minWidth != 0) render(renderer, "minWidth", _minWidth);
		if (_minHeight != 0) render(renderer, "minHeight", _minHeight);
		if (_maxWidth != 0) render(renderer, "maxWidth", _maxWidth);
		if (_maxHeight != 0) render(renderer, "maxHeight", _maxHeight);
		if (_x != 0) render(renderer, "x", _x);
		if (_y != 0) render(renderer, "y", _y);
		if (_w != 0) render(renderer, "w", _w);
		if (_h != 0) render(renderer, "h", _h);
		if (!_toolbarVisible) renderer.render("toolbarVisible", false);
		if (_instant) renderer.render("_instant", true);
		if (!"image/png".equalsIgnoreCase(_croppedFormat)) render(renderer, "_croppedFormat", _croppedFormat);
		render(renderer, "crossOrigin", _crossOrigin);
		render(renderer, "src", getEncodedURL());
	}

	/**
	 * Processing the command sent from the client.
	 *
	 * @param request the request.
	 * @param everError specifies whether any error has been generated from
	 * previous processing of this request
	 */
	@Override
	public void service(AuRequest request, boolean everError) {
		final String cmd = request.getCommand();
		final Map<String, Object> data = request.getData();

		// Any missing coordinate keeps its old value. The fields are written directly to avoid
		// echoing values back to the client that sent them.
		if (Events.ON_CHANGE.equals(cmd) || Events.ON_CHANGING.equals(cmd) || Events.ON_CANCEL.equals(cmd)) {
			Integer x = (Integer) data.get("x");
			Integer y = (Integer) data.get("y");
			Integer w = (Integer) data.get("w");
			Integer h = (Integer) data.get("h");

			if (x != null) _x = x.intValue();
			if (y != null) _y = y.intValue();
			if (w != null) _w = w.intValue();
			if (h != null) _h = h.intValue();

			Events.postEvent(Event.getEvent(request));

		} else if (ON_CROP.equals(cmd)) {
			UploadEvent evt = UploadEvent.getLatestUploadEvent(cmd, this);
			// The upload is expected to be an AImage, and it is stored before listeners run so
			// they can read getCroppedImage().
			_croppedImage = (AImage) evt.getMedia();
			Events.postEvent(evt);
		} else {
			super.service(request, everError);
		}
	}

	@Override
	public Object getExtraCtrl() {
		// A new control object is created on each call. It serves the current _image for every
		// path, or null if none is set.
		return new ExtraCtrl();
	}

	protected class ExtraCtrl extends HtmlBasedComponent.ExtraCtrl implements DynamicMedia {
		@Override
		public Media getMedia(String pathInfo) {
			return _image;
		}
	}

	/** Used only for the browser to handle it. It tells the browser
	 * the URL to load the image or the spacer image URL if there shouldn't
	 * be any image (i.e., _image and _src are both null).
	 */
	private class EncodedURL implements DeferredValue {
		public Object getValue() {
			return getEncodedURL();
		}
	}

	private String getEncodedURL() {
		// The URL includes _imgver and the image name, so a new image gets a new URL.
		if (_image != null) {
			return Utils.getDynamicMediaURI(
					this, _imgver, "c/" + _image.getName(), _image.getFormat());
		} else {
			final Desktop dt = getDesktop();
			// Without a desktop, such as before the component is attached, an empty string is
			// returned.
			return dt != null ?
					dt.getExecution().encodeURL(_src != null ? _src: "~./img/spacer.gif"): "";
		}
	}
}
