package org.zkoss.zkmax.zul;

import java.io.IOException;
import java.util.Collection;
import java.util.stream.Collectors;

import org.zkoss.lang.Objects;
import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.UploadEvent;
import org.zkoss.zk.ui.ext.Uploadable;
import org.zkoss.zk.ui.sys.ContentRenderer;
import org.zkoss.zul.impl.XulElement;

/**
 * Dropupload is an asynchronous file upload component with or without Drag-and-Drop support.
 *
 * <h3>Events</h3>
 * <dl>
 * <dt>onUpload</dt>
 * <dd>Denotes the user uploads with {@link UploadEvent}.</dd>
 * <dt>onMaxFileCountExceed</dt>
 * <dd>Denotes the user inputs more than the {@link #getMaxFileCount()}, together with total files count(done + failed + cancelled + un-finished). (total exceeds maxFileCount).</dd>
 * </dl>
 * </p>
 */
public class Dropupload extends XulElement {
	static {
		addClientEvent(Dropupload.class, Events.ON_UPLOAD, 0);
		addClientEvent(Dropupload.class, "onMaxFileCountExceed", 0);
	}

	private static final String DEFAULT_DETECTION = "browser";

	/** The maximal allowed upload size (-1 means no limit).
	 */
	private int _maxsize;
	/**
	 * Number of accepted maximal files
	 */
	private int _maxFileCount = -1;

	/** The viewer class. */
	private String _viewerClass;
	private String _detection = DEFAULT_DETECTION;
	private String _content;
	private boolean _native;
	private Component _anchor;
	private String _suppressedErrors;
	private String _accept;

	/** Sets the maximal allowed upload size.
	 * Note: if maxsize is negative, no limit at all.
	 */
	public void setMaxsize(int value) {
		// Any negative value is stored as -1, meaning no limit; 0 means unset and is replaced by
		// the webapp limit at render.
		if(value < 0){
			value = -1;
		}
		if(_maxsize != value){
			_maxsize = value;
			// The limit is also kept as a component attribute for the server upload code.
			setAttribute("org.zkoss.zk.upload.maxsize", value);
			smartUpdate("maxsize", _maxsize);
		}
	}
	public int getMaxsize(){
		return _maxsize;
	}

	/** Sets the detection mode of the drag-and-drop feature.
	 * The default is "browser".
	 */
	public void setDetection(String value){
		if(!_detection.equals(value)){
			_detection = value;
			smartUpdate("detection", _detection);
		}
	}
	public String getDetection(){
		return _detection;
	}

	/** Sets the viewer class. 
	 * The detail is in {@link #getViewerClass}.
	 */
	public void setViewerClass(String value){
		if(value != null && value.length() == 0){
			value = null;
		}
		if (!Objects.equals(_viewerClass, value)) {
			_viewerClass = value;
			smartUpdate("viewerClass", _viewerClass);
		}
	}

	/** Returns the viewer class. 
	 * Depending on the file type of users drop(browser set the content type for file type),
	 * you can specify the viewer class name to create a viewer when users drop a file.
	 */
	public String getViewerClass(){
		return _viewerClass;
	}

	/** Sets the content of current drop. 
	 * The detail is in {@link #getContent}.
	 */
	public void setContent(String value){
		if(value != null && !value.equals(_content)){
			_content = value;
			smartUpdate("content", _content);
		}
	}
	
	/** Returns the content of current drop. 
	 */
	public String getContent(){
		return _content;
	}

	/** Sets whether to use the native file input mechanism. 
	 * The default is false.
	 */
	public void setNative(boolean value){
		if(value != _native){
			_native = value;
			// Only kept as an attribute; it is not sent to the client.
			setAttribute("org.zkoss.zk.upload.native", value);
		}
	}
	public boolean isNative(){
		return _native;
	}
	
	/** Sets which component that Dropupload is in. 
	 * The default is null.
	 * @param anchor the component
	 */
	public void setAnchor(Component anchor) {
		if(anchor != _anchor){
			_anchor = anchor;
			// An empty id is sent to clear the anchor on the client.
			smartUpdate("anchorUuid", (_anchor != null ? _anchor.getUuid() : ""));
		}
	}

	/** Returns which component that Dropupload is in.
	 */
	public Component getAnchor() {
		return _anchor;
	}
	
	public void setMaxFileCount(int maxFileCount) {
		// Any negative count is stored as -1, meaning no limit, which is not rendered.
		if(maxFileCount < 0){
			maxFileCount = -1;
		}
		if(maxFileCount != _maxFileCount){
			_maxFileCount = maxFileCount;
			smartUpdate("maxFileCount", _maxFileCount);
		}
	}

	public int getMaxFileCount(){
		return _maxFileCount;
	}

	public String getSuppressedErrors() {
		return _suppressedErrors;
	}

	public void setSuppressedErrors(String suppressedErrors) {
		if (!Objects.equals(_suppressedErrors, suppressedErrors)) {
			_suppressedErrors = suppressedErrors;
			smartUpdate("suppressedErrors", suppressedErrors);
		}
	}

	public void setSuppressedErrors(Collection<Uploadable.Error> suppressedErrors) {
		// Errors are sent as one string joined by "|"; null clears the setting.
		setSuppressedErrors(suppressedErrors == null ? null :
				suppressedErrors.stream()
						.map(java.lang.Object::toString)
						.collect(Collectors.joining("|")));
	}

	public void setAccept(String accept) {
		if (accept == null) {
			// Null is stored as an empty string, so getAccept() returns null only before the first
			// call.
			accept = "";
		}
		if (!accept.equals(_accept)) {
			this._accept = accept;
			smartUpdate("accept", this._accept);
		}
	}

	public String getAccept() {
		return this._accept;
	}

	//-- Overrides --//
	protected void renderProperties(ContentRenderer renderer) throws IOException {
    	
    	org.zkoss.zkex.rt.Runtime.init(this);
    	
		if(_maxsize == 0){
			// Needs an attached desktop; the configured value is kept, so later renders skip this
			// lookup.
			_maxsize = getDesktop().getWebApp().getConfiguration().getMaxUploadSize();
		}
		super.renderProperties(renderer);
		if(!Objects.equals(_detection, DEFAULT_DETECTION)) render(renderer, "detection", _detection);
		render(renderer, "maxsize", _maxsize);
		render(renderer, "viewerClass", _viewerClass);
		render(renderer, "content", _content);
		if(_anchor != null) render(renderer, "anchorUuid", _anchor.getUuid());
		if(_maxFileCount != -1) render(renderer, "maxFileCount", _maxFileCount);
		render(renderer, "suppressedErrors", _suppressedErrors);
		render(renderer, "accept", _accept);
	}

	public void service(AuRequest request, boolean everError) {
		final String cmd = request.getCommand();
		if (Events.ON_UPLOAD.equals(cmd)) {
			Events.postEvent(UploadEvent.getUploadEvent(cmd, this, request));
		}else if ("onMaxFileCountExceed".equals(cmd)) {
			// The event data is the total file count the client reported.
			Events.postEvent(new Event(cmd, this, request.getData().get("filesCount")));
		} else
			super.service(request, everError);
	}

}
