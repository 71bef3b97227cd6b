package org.zkoss.zkmax.zul;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.json.JSONObject;
import org.zkoss.json.JSONValue;
import org.zkoss.lang.Objects;
import org.zkoss.lang.Strings;
import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.au.out.AuInvoke;
import org.zkoss.zk.ui.event.DOMExceptionEvent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.StateChangeEvent;
import org.zkoss.zk.ui.event.UploadEvent;
import org.zkoss.zk.ui.sys.ContentRenderer;
import org.zkoss.zul.impl.XulElement;

/**
 * Camera starts an audio/video or photo capture device on user's browser.
 * Support to some parameters in {@link MediaTrackConstraints} interface and user's
 * browser must support to <a target="_blank" href="https://developer.mozilla.org/en-US/docs/Web/API/MediaDevices/getUserMedia">
 * {@code Mediastream.getUserMedia()}</a> and <a target="_blank" href="https://developer.mozilla.org/en-US/docs/Web/API/MediaStream_Recording_API">
 * {@code MediaRecorder}</a>(required only for video/audio recording).
 */
@SuppressWarnings("rawtypes")
public class Camera extends XulElement {
	private static final Logger log = LoggerFactory.getLogger(Camera.class);
	/**
	 * State codes match those carried by StateChangeEvent and stored into _currentState by
	 * service.
	 */
	public static final int STOP = 0;
	public static final int START = 1;
	public static final int PAUSE = 2;
	public static final int RESUME = 3;
	private boolean _audio = true;
	private boolean _previewRecord = true;
	private int _currentState = STOP;
	private int _maxsize;
	private int _lengthLimit = 60;
	private String _snapshotFormat;
	private String _recordFormat;
	private Map _constraints;

	static {
		addClientEvent(Camera.class, "onVideoUpload", 0);
		addClientEvent(Camera.class, "onSnapshotUpload", 0);
		addClientEvent(Camera.class, "onMaxsizeExceed", 0);
		addClientEvent(Camera.class, "onLengthLimitExceed", CE_IMPORTANT | CE_NON_DEFERRABLE);
		addClientEvent(Camera.class, "onStateChange", CE_IMPORTANT | CE_NON_DEFERRABLE);
		addClientEvent(Camera.class, "onCameraUnavailable", 0);
	}

	/**
	 * Starts recording.
	 */
	public void start() {
		// _currentState changes only when the client reports onStateChange, so repeated calls
		// before that report each send a command.
		if (_currentState != START) {
            response("ctrl", new AuInvoke(this, "start"));
		}
	}

	/**
	 * Starts recording.
	 * @param delay the time to delay a specify duration to start recording. (units milliseconds)
	 */
	public void start(double delay) {
		if (_currentState != START) {
            response("ctrl", new AuInvoke(this, "start", delay));
        }
	}

	/**
	 * Stops recording.
	 */
	public void stop() {
		if (_currentState != STOP) {
            response("ctrl", new AuInvoke(this, "stop"));
		}
	}

	/**
	 * Pauses recording.
	 */
	public void pause() {
		if (_currentState != PAUSE) {
            response("ctrl", new AuInvoke(this, "pause"));
        }
	}

	/**
	 * Resumes recording after pause.
	 */
	public void resume() {
		// Pausing then resuming leaves the state RESUME, so a second resume is skipped until the
		// state changes again.
		if ( _currentState != RESUME) {
            response("ctrl", new AuInvoke(this, "resume"));
        }
	}

	/**
	 * Takes a photo after camera streaming.
	 */
	public void snapshot() {
        // Snapshot and streaming commands are sent without a ctrl key and without any state check.
        response(null, new AuInvoke(this, "snapshot"));
	}

	/**
	 * Takes a photo after camera streaming.
	 * @param delay the time to delay a specify duration to get snapshot image. (units milliseconds)
	 */
	public void snapshot(double delay) {
        response(null, new AuInvoke(this, "snapshot", delay));
	}

	/**
	 * Gets user's camera on the first time click.
	 */
	public void requestCamera() {
        response(null, new AuInvoke(this, "requestCamera"));
	}

	/**
	 * Stops medial track. (force camera streaming to stop on user's browser too)
	 */
	public void stopStreaming() {
        response(null, new AuInvoke(this, "stopStreaming"));
	}

	public void service(AuRequest request, boolean everError) {
		final String cmd = request.getCommand();
		if ("onVideoUpload".equals(cmd) || "onSnapshotUpload".equals(cmd)) {
			Events.postEvent(UploadEvent.getUploadEvent(cmd, this, request));
		} else if ("onMaxsizeExceed".equals(cmd)) {
			// The event data is the size reported by the client under "dataSize".
			Events.postEvent(new Event(cmd, this, request.getData().get("dataSize")));
		} else if ("onLengthLimitExceed".equals(cmd)) {
			Events.postEvent(new Event(cmd, this));
		} else if ("onStateChange".equals(cmd)) {
			StateChangeEvent stateChangeEvent = StateChangeEvent.getStateChangeEvent(request);
			// This is the only place the server-side state is updated.
			_currentState = stateChangeEvent.getState();
			Events.postEvent(stateChangeEvent);
		} else if ("onCameraUnavailable".equals(cmd)) {
			DOMExceptionEvent event = DOMExceptionEvent.getDOMExceptionEvent(request);
			log.error("Camera unavailable: {} - {}", event.getErrorName(), event.getErrorMessage());
			Events.postEvent(event);
		} else {
			super.service(request, everError);
		}
	}

	/// Overrides ///

	@Override
	protected void renderProperties(ContentRenderer renderer) throws IOException {
		super.renderProperties(renderer);
		org.zkoss.zkex.rt.Runtime.init(this);
		// A zero maxsize is replaced by the configured upload limit at first render, so getMaxsize
		// returns that value afterwards; a -1 set by setMaxsize is kept.
		if (_maxsize == 0)
			_maxsize = getDesktop().getWebApp().getConfiguration().getMaxUploadSize();
		renderer.render("audio", _audio);
		renderer.render("previewRecord", _previewRecord);
		render(renderer, "maxsize", _maxsize);
		render(renderer, "snapshotFormat", _snapshotFormat);
		render(renderer, "recordFormat",_recordFormat);
		render(renderer, "constraints",_constraints);
		// Audio and previewRecord are always rendered, but lengthLimit only when it differs from
		// 60.
		if (_lengthLimit != 60)
			render(renderer, "lengthLimit", _lengthLimit);
	}

	/**
	 * To check is stop current state.
	 *
	 * @return true if current state is stop.
	 */
	public boolean isStopped() {
		return _currentState == STOP;
	}

	/**
	 * To check is pause current state.
	 *
	 * @return true if current state is pause.
	 */
	public boolean isPaused() {
		return _currentState == PAUSE;
	}

	/**
	 * To check is recording (start/resume) current state.
	 *
	 * @return true if current state is start or resume.
	 */
	public boolean isRecording() {
		return _currentState == START || _currentState == RESUME;
	}

	/**
	 * Starts or resumes recording, or stops it.
	 *
	 * @param recording true to start (when stopped) or resume (when paused), false to stop.
	 */
	public void setRecording(boolean recording) {
		if (recording) {
			// A recording request while already recording does nothing.
			if (_currentState == STOP)
				start();
			else if (_currentState == PAUSE)
				resume();
		} else {
			stop();
		}
	}

	/**
	 * Returns whether to capture user's voice when recording.
	 * <p>Default: true
	 */
	public boolean isAudio() {
		return _audio;
	}

	/**
	 * Sets whether to capture user's voice when recording.
	 * <p>Default: true
	 * @param audio
	 */
	public void setAudio(boolean audio) {
		if (_audio != audio) {
			_audio = audio;
			smartUpdate("audio", _audio);
		}
	}

	/**
	 * Returns the maximum size which a user is allowed to upload, in bytes.
	 */
	public int getMaxsize() {
		return _maxsize;
	}

	/**
	 * Sets the maximum size which a user is allowed to upload, in bytes.
	 * <p>Default: 0, which means the configured max upload size is used when rendering.
	 * <p>If the size of the uploaded media exceeds the limitation, the
	 * onMaxsizeExceed will be triggered when uploading media to the server.
	 *
	 * <p>A negative number is stored as -1.
	 */
	public void setMaxsize(int maxsize) {
		// Every negative input collapses to -1, so e.g. -5 and -1 count as the same value.
		if (maxsize < 0) maxsize = -1;
		if (_maxsize != maxsize) {
			_maxsize = maxsize;
			// The attribute is set alongside the field so that upload handling on the server sees
			// the same limit.
			setAttribute("org.zkoss.zk.upload.maxsize", maxsize);
			smartUpdate("maxsize", _maxsize);
		}
	}

	/**
	 * Gets lengthLimit, to limit time duration of video/audio recording.
	 *
	 * <p>Default: 60 (units second)
	 */
	public int getLengthLimit() {
		return _lengthLimit;
	}

	/**
	 * Sets lengthLimit, to limit time duration of video/audio recording.
	 *
	 * <p>Default: 60 (units second)
	 *
	 * <p>If the time of the video/audio recording exceeds the limitation, the
	 * onLengthLimitExceed will be triggered.
	 */
	public void setLengthLimit(int lengthLimit) {
		if (_lengthLimit != lengthLimit) {
			_lengthLimit = lengthLimit;
			smartUpdate("lengthLimit", _lengthLimit);
		}
	}

	/**
	 * Gets whether to show the recorded video preview.
	 * <p>
	 * Default: true
	 */
	public boolean isPreviewRecord() {
		return _previewRecord;
	}

	/**
	 * Sets whether to show the recorded video preview.
	 * <p>
	 * Default: true
	 */
	public void setPreviewRecord(boolean previewRecord) {
		if (_previewRecord != previewRecord) {
			_previewRecord = previewRecord;
			smartUpdate("previewRecord", _previewRecord);
		}
	}

	public String getSnapshotFormat() {
		return _snapshotFormat;
	}

	public void setSnapshotFormat(String snapshotFormat) {
		// Null is ignored and the comparison ignores case, so changing only the letter case of a
		// format is not applied.
		if (null != snapshotFormat && !snapshotFormat.equalsIgnoreCase(_snapshotFormat)) {
			this._snapshotFormat = snapshotFormat;
			smartUpdate("snapshotFormat", _snapshotFormat);
		}
	}

	public String getRecordFormat(){
		return this._recordFormat;
	}

	public void setRecordFormat(String recordFormat) {
		// Only the three video MIME types are accepted; anything else, including null, is silently
		// ignored.
		if (null != recordFormat && !recordFormat.equalsIgnoreCase(_recordFormat) &&
				(recordFormat.equalsIgnoreCase("video/mp4")
						|| recordFormat.equalsIgnoreCase("video/ogg")
						|| recordFormat.equalsIgnoreCase("video/webm"))) {
			this._recordFormat = recordFormat;
			smartUpdate("recordFormat", _recordFormat);
		}
	}

	/**
	 * Returns the media stream constraint. Please refer to
	 * {@link MediaTrackConstraints} interface.
	 */
	public Map getConstraints() {
		return _constraints;
	}

	/**
	 * Sets the media track constraint.
	 * The default device shall be used when don't set any value.
	 * <p>
	 * Possible constraints as follows:
	 * <ol>
	 * <li>"width", whose value should be number.</li>
	 * <li>"height", whose value should be number.</li>
	 * <li>"facingMode", whose value should be a String.</li>
	 * <ol>
	 * whose possible value should be:
	 * <ol>
	 * <li>"user": Open the front camera.</li>
	 * <li>"environment": Open the back, outward facing camera.</li>
	 * </ol>
	 * </ol>
	 * </p>
	 */
	public void setConstraints(Map constraints) {
		if (!Objects.equals(_constraints, constraints)) {
			_constraints = constraints;
			smartUpdate("constraints", constraints);
		}
	}

	/**
	 * Returns the media stream constraint, in JaveScript object notation.
	 */
	public String getConstraintsString() {
		return JSONObject.toJSONString(_constraints);
	}

	/**
	 * Sets the media track constraint, in JaveScript object notation.
	 */
	public void setConstraintsString(String constraintsString) {
		setConstraints(Strings.isEmpty(constraintsString) ? null : (Map) JSONValue.parse(constraintsString));
	}
}
