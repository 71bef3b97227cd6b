/*
 * Signature is the server side of a client drawing pad. Each setter stores a pen, background,
 * toolbar, save-format or button-label value and calls smartUpdate only when the value actually
 * changes. renderProperties sends the initial state, leaving out values that equal their defaults.
 * undo, clear and save send client-side invocations. The client answers with onSave, which carries
 * the image as an upload, or with onClear, and service turns each into a posted server event.
 */
package org.zkoss.zkmax.zul;

import java.io.IOException;

import org.zkoss.lang.Objects;
import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.au.out.AuInvoke;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.UploadEvent;
import org.zkoss.zk.ui.sys.ContentRenderer;
import org.zkoss.zul.impl.XulElement;

public class Signature extends XulElement {
	private static final String ON_SAVE = "onSave";
	private static final String ON_CLEAR = "onClear";

	/** The size of the pen. */
	private int _penSize = 1;
    private String _penColor = "black";
	private String _backgroundColor = "white";
	private boolean _toolbarVisible = true;
	private String _saveType = "image/png";
	private String _undoLabel;
	private String _saveLabel;
	private String _clearLabel;

	static {
		// These registrations let client requests carrying the onSave and onClear commands reach
		// service.
		addClientEvent(Signature.class, ON_SAVE, 0);
		addClientEvent(Signature.class, ON_CLEAR, 0);
	}

	/**
	 * Returning false makes the component refuse any child.
	 */
	protected boolean isChildable() {
		return false;
	}

    public int getPenSize() {
		return _penSize;
	}

	/**
	 * There is no range check, so zero or negative sizes are stored and sent as given.
	 */
	public void setPenSize(int penSize) {
		if (_penSize != penSize) {
			this._penSize = penSize;
			smartUpdate("penSize", _penSize);
		}
	}

    /** Return stroke color, for example, "#FF0000", "red".*/
    public String getPenColor() {
		return _penColor;
	}

    /** Set stroke color, for example, "#FF0000", "red".*/
	public void setPenColor(String penColor) {
		// Objects.equals accepts null. Setting null when the color is already null sends nothing,
		// but setting null over "black" stores and sends null.
		if(!Objects.equals(_penColor, penColor)) {
            _penColor = penColor;
            smartUpdate("penColor", _penColor);
		}
	}

    /** Return background color, for example, "#FF0000", "red".*/
    public String getBackgroundColor() {
		return _backgroundColor;
	}

    /** Set background color, for example, "#FF0000", "red".*/
	public void setBackgroundColor(String backgroundColor) {
		if(!Objects.equals(_backgroundColor, backgroundColor)) {
            _backgroundColor = backgroundColor;
            smartUpdate("backgroundColor", _backgroundColor);
        }
	}

    public boolean isToolbarVisible() {
		return _toolbarVisible;
	}

    public void setToolbarVisible(boolean toolbarVisible) {
		if(_toolbarVisible != toolbarVisible) {
            _toolbarVisible = toolbarVisible;
            smartUpdate("toolbarVisible", _toolbarVisible);
        }
	}

	/* For example, image/png, image/jpeg, image/tiff, image/bmp*/
	public String getSaveType() {
		return _saveType;
	}

	public void setSaveType(String saveType) {
		if(!Objects.equals(_saveType, saveType)) {
			_saveType = saveType;
			smartUpdate("saveType", _saveType);
        }
	}

	public String getUndoLabel() {
		return _undoLabel;
	}

	public void setUndoLabel(String undoLabel) {
		if(!Objects.equals(_undoLabel, undoLabel)) {
			_undoLabel = undoLabel;
			smartUpdate("undoLabel", _undoLabel);
		}
	}

	public String getSaveLabel() {
		return _saveLabel;
	}

	public void setSaveLabel(String saveLabel) {
		if(!Objects.equals(_saveLabel, saveLabel)) {
			_saveLabel = saveLabel;
			smartUpdate("saveLabel", _saveLabel);
		}
	}

	public String getClearLabel() {
		return _clearLabel;
	}

	public void setClearLabel(String clearLabel) {
		if(!Objects.equals(_clearLabel, clearLabel)) {
			_clearLabel = clearLabel;
			smartUpdate("clearLabel", _clearLabel);
		}
	}

	/**
	 * Only a client invocation is queued here; no server field changes. After save, the image
	 * comes back later through onSave.
	 */
	public void undo() {
		response(new AuInvoke(this, "undo"));
	}

	public void clear() {
		response(new AuInvoke(this, "clear"));
	}

	public void save() {
		response(new AuInvoke(this, "save"));
	}

	// super
	public void service(AuRequest request, boolean everError) {
		final String cmd = request.getCommand();
		if (cmd.equals(ON_SAVE)) {
			// The saved image arrives as the upload for this component and command, in the
			// format given by saveType.
			Events.postEvent(UploadEvent.getUploadEvent(cmd, this, request));
		} else if(cmd.equals(ON_CLEAR)) {
			// The clear event is posted as a plain Event with no data.
			Events.postEvent(new Event(cmd, this));
		} else
			super.service(request, everError);
	}

	//super//
	protected void renderProperties(ContentRenderer renderer) throws IOException {
		super.renderProperties(renderer);
		org.zkoss.zkex.rt.Runtime.init(this);

		// Each check compares against the matching field initializer, so a default value is never
		// sent. For example, penColor "black" is skipped and "red" is rendered. Changing an
		// initializer means changing its literal here as well.
		if(_penSize != 1) {
			render(renderer, "penSize", _penSize);
		}
		if(!"black".equals(_penColor)) {
			render(renderer, "penColor", _penColor);
		}
		if(!"white".equals(_backgroundColor)) {
			render(renderer, "backgroundColor", _backgroundColor);
		}
		if(!"image/png".equals(_saveType)) {
			render(renderer, "saveType", _saveType);
		}
		// Only false is written, because true is the default.
		if(!_toolbarVisible) {
			renderer.render("toolbarVisible", _toolbarVisible);
		}
		render(renderer, "undoLabel", _undoLabel);
		render(renderer, "saveLabel", _saveLabel);
		render(renderer, "clearLabel", _clearLabel);
	}
}
