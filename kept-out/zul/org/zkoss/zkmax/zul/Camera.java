package org.zkoss.zkmax.zul;

import java.io.IOException;
import java.util.Map;

import org.zkoss.json.JSONObject;
import org.zkoss.json.JSONValue;
import org.zkoss.lang.Objects;
import org.zkoss.lang.Strings;
import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.au.out.AuInvoke;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.UploadEvent;
import org.zkoss.zk.ui.sys.ContentRenderer;
import org.zkoss.zkmax.zul.event.StateChangeEvent;
import org.zkoss.zul.impl.XulElement;

/**
 * The {@code Camera} element gives access to the user's camera, to preview the
 * camera feed, capture snapshots and record videos. The captured images or
 * videos are uploaded to the server.
 *
 * <p>The camera state is one of {@link #STOP}, {@link #START}, {@link #PAUSE}
 * and {@link #RESUME}.
 *
 * <p>The component offers options for toggling audio during recording,
 * previewing the feed during recording, setting the maximum media size,
 * limiting the length of recordings and choosing the snapshot and video
 * formats. Custom video constraints can be applied as well.
 *
 * @see UploadEvent
 */
public class Camera extends XulElement {

	/**
	 * Stop the recording. 0
	 */
	public static final int STOP = 0;
	/**
	 * Start the recorder. 1
	 */
	public static final int START = 1;
	/**
	 * Stop temporally. 2
	 */
	public static final int PAUSE = 2;
	/**
	 * Resuming recording. 3
	 */
	public static final int RESUME = 3;

	// properties
	private boolean _audio = true, _previewRecord = true;
	private int _currentState, _maxsize, _lengthLimit = 60;
	private String _snapshotFormat, _recordFormat;
	private Map _constraints;

	static {
		addClientEvent(Camera.class, "onVideoUpload", 	CE_IMPORTANT);
		addClientEvent(Camera.class, "onSnapshotUpload", CE_IMPORTANT);
		addClientEvent(Camera.class, "onMaxsizeExceed", CE_IMPORTANT);
		addClientEvent(Camera.class, "onLengthLimitExceed", CE_IMPORTANT | CE_NON_DEFERRABLE);
		addClientEvent(Camera.class, "onStateChange", 	CE_IMPORTANT | CE_NON_DEFERRABLE);
	}

	/**
	 * Requests the client to begin the recording, unless it is already started.
	 */
	public void start() {
		if (_currentState != START) {
			response("ctrl", new AuInvoke(this, "start"));
		}
	}

	/**
	 * Ends the recording and stops the camera. Result can be
	 * retrieved by the event-listener of the event "onVideoUpload".
	 */
	public void stop() {
		if (_currentState != STOP) {
			response("ctrl", new AuInvoke(this, "stop"));
		}
	}
	/**
	 * Temporarily stops (pauses) a recording that is in
	 * progress. Use {@link #resume()} to resume recording.
	 */
	public void pause() {
		if (_currentState != PAUSE) {
			response("ctrl", new AuInvoke(this, "pause"));
		}
	}

	/**
	 * Resumes a recording that has been paused.
	 */
	public void resume() {
		if (_currentState != RESUME) {
			response("ctrl", new AuInvoke(this, "resume"));
		}
	}

	/**
	 * Request to take a snapshot. The result can be
	 * retrieved from the event "onSnapshotUpload".
	 */
	public void snapshot() {
		// This is sent on every call, whatever the current state. The image arrives through
		// onSnapshotUpload.
		response(null, new AuInvoke(this, "snapshot"));
	}

	/**
	 * This method starts the camera and invokes the browser's built-in permission
	 * dialog. The user needs to grant access to the camera for subsequent media
	 * capture actions, like video recording or snapshots.
	 */
	public void requestCamera() {
		response(null, new AuInvoke(this, "requestCamera"));
	}

	//-- AuService --//
	@Override
	public void service(AuRequest request, boolean everError) {
		final String cmd = request.getCommand();
		if ("onVideoUpload".equals(cmd) || "onSnapshotUpload".equals(cmd)) {
			// Both upload commands reuse the upload event that was built for this request and
			// command, so no media is read from the request data here.
			Events.postEvent(UploadEvent.getLatestUploadEvent(cmd, this));
		} else if ("onMaxsizeExceed".equals(cmd)) {
			Events.postEvent(new Event(cmd, this, request.getData().get("dataSize")));
		} else if ("onLengthLimitExceed".equals(cmd)) {
			// The server sends stop itself instead of waiting for the client to stop, and only
			// then posts the event to listeners.
			stop();
			Events.postEvent(new Event(cmd, this));
		} else if ("onStateChange".equals(cmd)) {
			// The client reports the real state, and start/stop/pause/resume read it to skip
			// redundant commands. Before the first report the state is 0, which is STOP.
			_currentState = (Integer) request.getData().get("state");
			Events.postEvent(new StateChangeEvent(cmd, this, _currentState));
		} else {
			super.service(request, everError);
		}
	}
	
	@Override
	protected void renderProperties(ContentRenderer renderer) throws IOException {
		super.renderProperties(renderer);
		org.zkoss.zkex.rt.Runtime.init(this);
		
		// fall back to the application's configured max upload size
		if (_maxsize == 0) {
			// A value of 0 means unset. It is replaced once, at render time, by the application's
			// maximum upload size, and that value is kept in the field afterwards.
			_maxsize = getDesktop().getWebApp().getConfiguration().getMaxUploadSize();
		}
		
		renderer.render("audio", _audio);
		renderer.render("previewRecord", _previewRecord);
		render(renderer, "maxsize", _maxsize);
		render(renderer, "snapshotFormat", _snapshotFormat);
		render(renderer, "recordFormat", _recordFormat);
		render(renderer, "constraints", _constraints);
		// The client is assumed to use 60 as its own default, so only other values are sent.
		if (_lengthLimit != 60) {
			render(renderer, "lengthLimit", _lengthLimit);
		}
	}
	
	// Property Accessors
	public boolean isStopped() {
		return _currentState == STOP;
	}

	public boolean isPaused() {
		return _currentState == PAUSE;
	}

	public boolean isRecording() {
		return _currentState == START || _currentState == RESUME;
	}

	/**
	 * Setting true while recording or already resumed does nothing. Setting false always goes
	 * through stop(), which itself does nothing if already stopped.
	 */
	public void setRecording(boolean recording) {
		if (recording) {
			if (_currentState == STOP)
				start();
			else if (_currentState == PAUSE)
				resume();
		} else {
			stop();
		}
	}

	public boolean isAudio() {
		return _audio;
	}

	public void setAudio(boolean audio) {
		if (_audio != audio) {
			_audio = audio;
			smartUpdate("audio", _audio);
		}
	}

	public int getMaxsize() {
		return _maxsize;
	}

	public void setMaxsize(int maxsize) {
		// Any negative value is treated as the same setting, so -5 followed by -1 causes no
		// update.
		if (maxsize < 0)
			maxsize = -1; // all negative values are stored as -1
		if (_maxsize != maxsize) {
			_maxsize = maxsize;
			// The attribute is set along with the field and sent to the client. Note that this
			// only happens when the value changes.
			setAttribute("org.zkoss.zk.upload.maxsize", maxsize);
			smartUpdate("maxsize", _maxsize);
		}
	}

	public int getLengthLimit() {
		return _lengthLimit;
	}

	public void setLengthLimit(int lengthLimit) {
		if (_lengthLimit != lengthLimit) {
			_lengthLimit = lengthLimit;
			smartUpdate("lengthLimit", _lengthLimit);
		}
	}

	public boolean isPreviewRecord() {
		return _previewRecord;
	}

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
		// Null is ignored, so a format cannot be cleared once set. The comparison ignores case, so
		// "PNG" after "png" does nothing.
		if (snapshotFormat != null && !snapshotFormat.equalsIgnoreCase(_snapshotFormat)) {
			_snapshotFormat = snapshotFormat;
			smartUpdate("snapshotFormat", _snapshotFormat);
		}
	}

	public String getRecordFormat() {
		return _recordFormat;
	}

	public void setRecordFormat(String recordFormat) {
		if (recordFormat != null && !recordFormat.equalsIgnoreCase(_recordFormat)) {
			// Any value outside these three MIME types is silently dropped and the current format
			// is kept.
			if (!(recordFormat.equalsIgnoreCase("video/mp4") || recordFormat.equalsIgnoreCase("video/ogg")
					|| recordFormat.equalsIgnoreCase("video/webm"))) {
				return;
			}
			_recordFormat = recordFormat;
			smartUpdate("recordFormat", _recordFormat);
		}
	}

	/**
	 * Returns the constraints of the camera, may be specified resolution and
	 * whether to display the front camera or the back camera.
	 */
	public Map getConstraints() {
		return _constraints;
	}

	/**
	 * Sets the constraints of the camera, may be specified resolution and whether to
	 * display the front camera or the back camera.
	 * <p>
	 * For example, <br>
	 * camera.setConstraints(ImmutableMap.of("video", true, "audio", true));
	 * 
	 */
	public void setConstraints(Map constraints) {
		if (!Objects.equals(_constraints, constraints)) {
			_constraints = constraints;
			smartUpdate("constraints", constraints);
		}
	}

	/**
	 * @return the constraints of the camera in JSON format string.
	 */
	public String getConstraintsString() {
		return JSONObject.toJSONString(_constraints);
	}

	/**
	 * Sets the constraints of the camera, may be specified resolution and whether to
	 * display the front camera or the back camera using JSON format string,
	 * ex:{"video":true,"audio":true}
	 */
	public void setConstraintsString(String constraints) {
		setConstraints(Strings.isEmpty(constraints) ? null : (Map) JSONValue.parse(constraints));
	}

}
