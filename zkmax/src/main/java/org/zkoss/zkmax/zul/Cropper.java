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
 * The Cropper component. A Cropper is used for cropping an image with some ratios.
 *
 * <h3>Events</h3>
 * <dl>
 * <dt>onChange</dt>
 * <dd>In <strong>non-instant mode</strong> (i.e., {@link #setInstant}(false), the default), it is sent when users click the "Done" button, cancel button, and outside of the cropper. Unlike in other components, the event data is sent along with the onChange event, such as x, y, w, or h.</dd>
 * <dt>onChanging</dt>
 * <dd>In <strong>instant mode</strong> (i.e., {@link #setInstant}(true)), it is sent when the cropper's position or size changes.</dd>
 * <dt>onCrop</dt>
 * <dd>The event is sent when a developer invokes {@link #crop()}, to notify the server with the cropped image specified with {@link #getCroppedImage()}.</dd>
 * </dl>
 * </p>
 */
public class Cropper extends HtmlBasedComponent {
	private static final Logger log = LoggerFactory.getLogger(Cropper.class);
	private static String ON_CROP = "onCrop";

	static {
		// onChange is marked important so it reaches the server even without a listener, keeping
		// x, y, w and h in step; repeated events queued before a send are collapsed to the last
		// one.
		addClientEvent(Cropper.class, "onChange", CE_IMPORTANT | CE_DUPLICATE_IGNORE);
		addClientEvent(Cropper.class, "onChanging", CE_DUPLICATE_IGNORE);
		// onCrop and onCancel are sent at once rather than waiting for another request, so
		// getCroppedImage() is set as soon as the client has cropped.
		addClientEvent(Cropper.class, ON_CROP, CE_IMPORTANT | CE_NON_DEFERRABLE);
		addClientEvent(Cropper.class, "onCancel", CE_IMPORTANT | CE_NON_DEFERRABLE);
	}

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

	/** Returns the aspect ratio.
	 */
	public double getAspectRatio() {
		return _aspectRatio;
	}
	/** Sets the aspect ratio.
	 * 
	 * It is used for setting the aspect ratio of the cropping area.
	 * It can be any positive floating point number.
	 * 
	 * <p>Default: 0 (i.e. none).
	 * <p>You also can use a keyword ({@code NaN} for a free ratio
	 */
	public void setAspectRatio(double aspectRatio) {
		if (aspectRatio != _aspectRatio) {
			if (aspectRatio < 0)
				throw new WrongValueException("cannot be negative");
			_aspectRatio = aspectRatio;
			smartUpdate("aspectRatio", aspectRatio);
		}
	}

	/** Returns the min width.
	 */
	public int getMinWidth() {
		return _minWidth;
	}
	/** Sets the min width.
	 * 
	 * <p>Default: 0 (i.e. disabled).
	 */
	public void setMinWidth(int minWidth) {
		if (minWidth != _minWidth) {
			if (minWidth < 0)
				throw new WrongValueException("cannot be negative");
			_minWidth = minWidth;
			smartUpdate("minWidth", minWidth);
		}
	}

	/** Returns the min height.
	 */
	public int getMinHeight() {
		return _minHeight;
	}
	/** Sets the min height.
	 * 
	 * <p>Default: 0 (i.e. disabled).
	 */
	public void setMinHeight(int minHeight) {
		if (minHeight != _minHeight) {
			if (minHeight < 0)
				throw new WrongValueException("cannot be negative");
			_minHeight = minHeight;
			smartUpdate("minHeight", minHeight);
		}
	}

	/** Returns the max width.
	 */
	public int getMaxWidth() {
		return _maxWidth;
	}
	/** Sets the max width.
	 * 
	 * <p>Default: 0 (i.e. disabled).
	 */
	public void setMaxWidth(int maxWidth) {
		if (maxWidth != _maxWidth) {
			if (maxWidth < 0)
				throw new WrongValueException("cannot be negative");
			_maxWidth = maxWidth;
			smartUpdate("maxWidth", maxWidth);
		}
	}

	/** Returns the max height.
	 */
	public int getMaxHeight() {
		return _maxHeight;
	}
	/** Sets the max height.
	 * 
	 * <p>Default: 0 (i.e. disabled).
	 */
	public void setMaxHeight(int maxHeight) {
		if (maxHeight != _maxHeight) {
			if (maxHeight < 0)
				throw new WrongValueException("cannot be negative");
			_maxHeight = maxHeight;
			smartUpdate("maxHeight", maxHeight);
		}
	}

	/** Gets the x position of the cropper in screen coordinate.<br />
	 * <p>Default: 0.
	 *
	 * @see #setX(int)
	 * @Note In non-instant mode, you could use onChange event to get x instead.
	 */
	public int getX() {
		return _x;
	}

	/** Sets the x position of the cropper in screen coordinate.
	 * <p>Default: 0.
	 * <p>Note that invoking this method will update both server-side and client-side ASAP.
	 *
	 * @see #moveTo
	 */
	public void setX(int x) {
		if(x != _x) {
			if(x < 0)
				throw new WrongValueException("cannot be negative");
			_x = x;
			smartUpdate("x", x);
		}
	}

	/** Gets the y position of the cropper in screen coordinate.
	 * <p>Default: 0.
	 *
	 * @see #setY(int)
	 * @Note In non-instant mode, you could use onChange event to get y instead.
	 */
	public int getY() {
		return _y;
	}

	/** Sets the y position of the cropper in screen coordinate.
	 * <p>Default: 0.
	 * <p>Note that invoking this method will update both server-side and client-side ASAP.
	 *
	 * @see #moveTo
	 */
	public void setY(int y) {
		if(y != _y) {
			if(y < 0)
				throw new WrongValueException("cannot be negative");
			_y = y;
			smartUpdate("y", y);
		}
	}

	/** Gets the current width of the cropping area.<br />
	 * <p>Default: 0.
	 *
	 * @see #setW(int)
	 * @Note In non-instant mode, you could use onChange event to get w instead.
	 */
	public int getW() {
		return _w;
	}

	/** Sets the current width of the cropping area.
	 * <p>Default: 0.
	 * <p>Note that invoking this method will update both server-side and client-side ASAP.
	 *
	 * @see #resizeTo
	 */
	public void setW(int w) {
		if(w != _w) {
			if(w < 0)
				throw new WrongValueException("cannot be negative");
			_w = w;
			smartUpdate("w", w);
		}
	}

	/** Gets the current height of the cropping area.<br />
	 * <p>Default: 0.
	 *
	 * @see #setH(int)
	 * @Note In non-instant mode, you could use onChange event to get h instead.
	 */
	public int getH() {
		return _h;
	}

	/** Sets the the current height of the cropping area.
	 * <p>Default: 0.
	 * <p>Note that invoking this method will update both server-side and client-side ASAP.
	 *
	 * @see #resizeTo
	 */
	public void setH(int h) {
		if(h != _h) {
			if(h < 0)
				throw new WrongValueException("cannot be negative");
			_h = h;
			smartUpdate("h", h);
		}
	}

	/** Returns the cropped image.<br />
	 * <p>Default: {@code null}.
	 *
	 * @see #crop()
	 */
	public AImage getCroppedImage() {
		return _croppedImage;
	}

	/** Returns whether to show the toolbar.
	 */
	public boolean isToolbarVisible() {
		return _toolbarVisible;
	}
	/** Sets whether to show the toolbar.
	 * 
	 * <p>Default: true.
	 */
	public void setToolbarVisible(boolean toolbarVisible) {
		if(_toolbarVisible != toolbarVisible) {
			_toolbarVisible = toolbarVisible;
			smartUpdate("toolbarVisible", toolbarVisible);
		}
	}

	/** Returns the format of cropped image. 
	 * <p>Default: {@code image/png}.
	 *
	 * @see Cropper#setCroppedFormat(String)
	 */
	public String getCroppedFormat() {
		return _croppedFormat;
	}

	/** Sets the format of cropped image.
	 * <p>Default: {@code image/png}.
	 * <p>Supported format is image/png, image/jpeg, image/webp.
	 * If not supported format is used, the order behavior is nondeterministic
	 *
	 * @see Cropper#getCroppedFormat()
	 */
	public void setCroppedFormat(String croppedFormat) {
		// Null is ignored and a change in case only is not sent, so the stored format is never
		// null.
		if(croppedFormat != null && !croppedFormat.equalsIgnoreCase(_croppedFormat)) {
			_croppedFormat = croppedFormat;
			// The property name has a leading underscore to match the name renderProperties uses.
			smartUpdate("_croppedFormat", _croppedFormat);
		}
	}

	/**
	 * Returns the URI of the image.
	 */
	public String getSrc() {
		return _src;
	}
	/** Sets the URI of the image.
	 * <p>Default: null.
	 * <p>If you want to specify an image object directly, rather than a URI
	 * of an image, please refer to setContent(org.zkoss.image.Image) below.
	 */
	public void setSrc(String src) {
		// An empty string is stored as null, so getSrc() never returns "".
		if (src != null && src.length() == 0) src = null; //empty as null
		// A set content image always counts as a change, so switching from setContent to a URI
		// equal to the old one still clears the image and re-renders.
		if (_image != null || !Objects.equals(_src, src)) { //URI is changed
			_src = src;
			_image = null;
			// The URL is computed only when the update is sent, so the image version and desktop
			// in force at that time are used.
			smartUpdate("src", new EncodedURL());
		}
	}

	/** Sets the image content of this cropper.
	 * <p>Default: <code>null</code>.
	 *
	 * @param image the actual content, or null to represent an empty content.
	 * In this case, the URI of the image is set with an empty and transparent image.
	 */
	public void setContent(Image image) {
		// A set URI always counts as a change, so setContent(null) after setSrc clears the URI and
		// shows the blank placeholder.
		if (_src != null || image != _image) {
			_image = image;
			_src = null;
			// Raising the version changes the dynamic media URL, so the browser fetches the new
			// image rather than a cached one; the byte wraps after 255 changes.
			if (_image != null)
				++_imgver;
			smartUpdate("src", new EncodedURL());
		}
	}

	/** Sets the content of this image with a rendered image.
	 * 
	 * <p>The rendered image is encoded as a PNG image,
	 * and the encoded image is saved as the content of the component.
	 * 
	 * @param image the rendered image, or null to represent an empty content.
	 */
	public void setContent(RenderedImage image) {
		try {
			// The name only gives the encoder the PNG format; null passes through to clear the
			// content.
			setContent(image == null ? null: Images.encode("a.png", image));
		} catch (IOException ex) {
			throw new UiException(ex);
		}
	}

	public Image getContent() {
		return _image;
	}

	/** Returns the Cross Origin Resource Sharing (CORS) setting for this image. 
	 *
	 * <p>Default: none, which means CORS requests will fail if the Access-Control-Allow-Origin HTTP header is not set.
	 *
	 * <p>Note: If used image source is a dynamic taken on server-side(tomcat)(e.g.:jpeg image was taken on the fly), 
	 *	doesn't set crossOrigin to use-credentials, because jsession id will lose for the request of loading image
	 */
	public String getCrossOrigin() {
		return _crossOrigin;
	}
	/** Sets the Cross Origin Resource Sharing (CORS) setting for this image.
	 * <p>Default: none, which means CORS requests will fail if the Access-Control-Allow-Origin HTTP header is not set.
	 *
	 * <p>If used image source is a dynamic taken on server-side(tomcat)(e.g.:jpeg image was taken on the fly), 
	 *	doesn't set crossOrigin to use-credentials, because jsession id will lose for the request of loading image
	 * <p>Supported value is anonymous ,which means a cross-origin request will not have credential information included, or use-credentials, which means a cross-origin request will have credential information included.
	 *	default mode is anonymous
	 */
	public void setCrossOrigin(String crossOrigin) {
		String value;
		// Any value other than use-credentials, including null, becomes anonymous, so the value
		// sent to the client is never null once set.
		if("use-credentials".equalsIgnoreCase(crossOrigin)) {
			value = "use-credentials";
		} else {
			value = "anonymous";
		}
		if(!value.equals(_crossOrigin)) {
			_crossOrigin = value;
			smartUpdate("crossOrigin", _crossOrigin);
		}
	}

	public boolean isInstant() {
		return _instant;
	}

	/**
	 * Set instant callback mode. When it is instant callback mode,
	 * onChange is triggered immediately whenever user drags/resizes cropper.
	 * When it is non-instant mode, onChange is triggered when user hits
	 * the "Done" button or massage outside cropper.
	 */
	public void setInstant(boolean instant) {
		if (_instant != instant) {
			_instant = instant;
			smartUpdate("_instant", _instant);
		}
	}
	/**
	 * Resizes the cropping area by the given size difference
	 *
	 * <p>The event {@link Events#ON_CHANGE} and {@link #ON_CROP} are not sent after this method is invoked, as opposed to the real resizing by users
	 * @param deltaW the deltaW to be resized.
	 * @param deltaH the deltaH to be resized.
	 * @see #setW
	 * @see #setH
	 * @see #resizeTo(int, int)
	 */
	public void resize(int deltaW, int deltaH) {
		if(deltaW != 0 || deltaH != 0) {
			// The sum can overflow int; resizeTo then rejects the negative result.
			resizeTo(_w + deltaW, _h + deltaH);
		}
	}

	/**
	 * Resizes the cropping area to the given size.
	 *
	 * <p>The event {@link Events#ON_CHANGE} and {@link #ON_CROP} are not sent after this method is invoked, as opposed to the real resizing by users
	 * @param width the new width size
	 * @param height the new height size
	 * @see #setW
	 * @see #setH
	 * @see #resize(int, int)
	 */
	public void resizeTo(int width, int height) {
		// Both values are checked before either is set, so a bad height never leaves a new width
		// behind.
		if(width < 0 || height < 0)
			throw new WrongValueException("size cannot be negative");
		setW(width);
		setH(height);
	}

	/**
	 * Moves the cropping area by the given x and y coordinate difference.
	 *
	 * <p>The event {@link Events#ON_CHANGE} and {@link #ON_CROP} are not sent after this method is invoked, as opposed to the real moving by users
	 * @param deltaX the deltaX to be moved horizontally.
	 * @param deltaY the deltaY to be moved vertically.
	 * @see #setX
	 * @see #setY
	 * @see #moveTo(int, int)
	 */
	public void move(int deltaX, int deltaY) {
		if(deltaX != 0 || deltaY != 0) {
			// The sum can overflow int; moveTo then rejects the negative result.
			moveTo(_x + deltaX, _y + deltaY);
		}
	}

	/**
	 * Moves the cropping area to the given x and y coordinate.
	 *
	 * <p>The event {@link Events#ON_CHANGE} and {@link #ON_CROP} are not sent after this method is invoked, as opposed to the real moving by users
	 * @param x the new x position to move
	 * @param y the new y position to move
	 * @see #setX
	 * @see #setY
	 * @see #move(int, int)
	 */
	public void moveTo(int x, int y) {
		// Both values are checked before either is set, so a bad y never leaves a new x behind.
		if(x < 0 || y < 0)
			throw new WrongValueException("position cannot be negative");
		setX(x);
		setY(y);
	}

	/**
	 * Crops off the cropping area(i.e. (x, y, w, h)) to produce the cropped image specified with {@link #getCroppedImage()}
	 * <p>The event {@link #ON_CROP} is sent when {@link #getCroppedImage()} is available
	 *
	 * @see #ON_CROP
	 * @see #getCroppedImage()
	 */
	public void crop() {
		response(new AuInvoke(this, "_crop"));
	}

	/**
	 * Force cancel cropping
	 * <p>The event {@link #ON_CROP} is not sent if the cropper is cancelled
	 * @see #ON_CROP
	 */
	public void cancel() {
		// With client updates off, the reset to zero is not sent back, which would otherwise fight
		// the client cancel sent below.
		disableClientUpdate(true);
		try {
			// reset the size on the server only; the client is cancelled by the invocation below
			resizeTo(0, 0);
		} finally {
			disableClientUpdate(false);
		}
		response(new AuInvoke(this, "_cancel"));
	}

	protected boolean isChildable() {
		return false;
	}

	protected void renderProperties(ContentRenderer renderer)
	throws IOException {
		super.renderProperties(renderer);

		// Must run before the properties are written; it is called on each render.
		org.zkoss.zkex.rt.Runtime.init(this);

		if (_aspectRatio != 0)
			render(renderer, "aspectRatio", _aspectRatio);
		if (_minWidth != 0)
			render(renderer, "minWidth", _minWidth);
		if (_minHeight != 0)
			render(renderer, "minHeight", _minHeight);
		if (_maxWidth != 0)
			render(renderer, "maxWidth", _maxWidth);
		if (_maxHeight != 0)
			render(renderer, "maxHeight", _maxHeight);
		// x and y are always rendered, even at zero, while zero for the other numbers means not
		// set.
		render(renderer, "x", _x);
		render(renderer, "y", _y);
		if (_w != 0)
			render(renderer, "w", _w);
		if (_h != 0)
			render(renderer, "h", _h);
		if (!_toolbarVisible)
			renderer.render("toolbarVisible", false);
		if (_instant)
			renderer.render("_instant", true);
		if (!"image/png".equalsIgnoreCase(_croppedFormat))
			render(renderer, "_croppedFormat", _croppedFormat);
		// Written even when null; the renderer leaves null values out.
		render(renderer, "crossOrigin", _crossOrigin);
		render(renderer, "src", getEncodedURL());
	}

	@Override
	public void service(AuRequest request, boolean everError) {
		final String cmd = request.getCommand();
		final Map<String, Object> data = request.getData();
		if ("onChange".equals(cmd) || "onChanging".equals(cmd) || "onCancel".equals(cmd)) {
			// The client may send only part of the area; missing values keep their old ones. These
			// values skip the setter checks and are not sent back to the client.
			final Integer x = (Integer) data.get("x");
			final Integer y = (Integer) data.get("y");
			final Integer w = (Integer) data.get("w");
			final Integer h = (Integer) data.get("h");
			if (x != null)
				_x = x;
			if (y != null)
				_y = y;
			if (w != null)
				_w = w;
			if (h != null)
				_h = h;
			Events.postEvent(Event.getEvent(request));
		} else if (ON_CROP.equals(cmd)) {
			// The cropped image arrives as an uploaded media; it is stored before the event is
			// posted so listeners can read it.
			UploadEvent evt = UploadEvent.getUploadEvent(cmd, this, request);
			_croppedImage = (AImage) evt.getMedia();
			Events.postEvent(evt);
		} else
			super.service(request, everError);
	}

	public Object getExtraCtrl() {
		return new ExtraCtrl();
	}
	/** A utility class to implement {@link #getExtraCtrl}.
	 * It is used only by component developers.
	 */
	protected class ExtraCtrl extends HtmlBasedComponent.ExtraCtrl implements DynamicMedia {
		//DynamicMedia//
		public Media getMedia(String pathInfo) {
			// The path is ignored; the URL only differs by version so caches reload, and a null
			// image yields no media.
			return _image;
		}
	}

	private class EncodedURL implements DeferredValue {
		public Object getValue() {
			return getEncodedURL();
		}
	}
	private String getEncodedURL() {
		if(_image != null) {
			return Utils.getDynamicMediaURI(this, _imgver, "c/" + _image.getName(), _image.getFormat());
		}
		if(_src == null)
			return "data:image/gif;base64,R0lGODlhAQABAIAAAP///////yH5BAUUAAEALAAAAAABAAEAAAICTAEAOw==";
		Desktop dt = getDesktop();
		// Without a desktop the URI cannot be encoded, so an empty string is returned.
		return dt != null ? dt.getExecution().encodeURL(_src): "";
	}
}
