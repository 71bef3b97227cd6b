package org.zkoss.zkmax.zul;

import java.io.IOException;
import java.util.Map;

import org.zkoss.json.JSONObject;
import org.zkoss.json.JSONValue;
import org.zkoss.lang.Objects;
import org.zkoss.lang.Strings;
import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.sys.ContentRenderer;
import org.zkoss.zkmax.zul.event.DetectEvent;
import org.zkoss.zul.impl.XulElement;

/**
 * A barcode scanner component element which allow you to detect barcode from
 * video stream.
 *
 * <h1>The onDetect Event</h1>
 * 
 * <p>
 * When the component decode a barcode, the <i>onDetect</i> event is sent with
 * {@link DetectEvent} instance.
 *
 */
public class Barcodescanner extends XulElement {
	private String _type = "CODE128";

	private boolean _continuous = false;

	private boolean _enable = true;

	private int _interval = 1000;

	private Map _constraints;

	private int _consistencyBufferSize = 5;

	private int _consistencyThreshold = 3;

	private double _errorAcceptance = 0.1;

	/**
	 * Returns the barcode type.
	 * <p>
	 * Default: "CODE128".
	 */
	public String getType() {
		return _type;
	}

	/**
	 * Sets the barcode type
	 * <p>
	 * Default: "CODE128".
	 * <p>
	 * Possible type values, as follows:
	 * <ol>
	 * <li>"codabar"</li>
	 * <li>"code_128"</li>
	 * <li>"code_39"</li>
	 * <li>"code_39_vin"</li>
	 * <li>"code_93"</li>
	 * <li>"ean"</li>
	 * <li>"ean_extended"</li>
	 * <li>"i2of5"</li>
	 * <li>"upc"</li>
	 * <li>"upc_e"</li>
	 * </ol>
	 */
	public void setType(String type) {
		if (!_type.equals(type)) {
			_type = type;
			smartUpdate("type", _type);
		}
	}

	public boolean getContinuous() {
		return isContinuous();
	}

	/**
	 * Returns whether to enable continuous scan.
	 * <p>
	 * Default: false.
	 */
	public boolean isContinuous() {
		return _continuous;
	}

	/**
	 * Sets whether to enable continuous scan.
	 * <p>
	 * Default: false.
	 */
	public void setContinuous(boolean continuous) {
		if (continuous != _continuous) {
			_continuous = continuous;
			smartUpdate("continuous", continuous);
		}
	}

	public boolean getEnable() {
		return isEnable();
	}

	/**
	 * Returns whether to enable the barcode scanner.
	 * <p>
	 * Default: true.
	 */
	public boolean isEnable() {
		return _enable;
	}

	/**
	 * Sets whether to enable the barcode scanner.
	 * <p>
	 * Default: true.
	 */
	public void setEnable(boolean enable) {
		if (_enable != enable) {
			_enable = enable;
			smartUpdate("enable", enable);
		}
	}

	/**
	 * Returns the time interval in ms when decode the video stream.
	 * <p>
	 * Default: 1000
	 * <p>
	 * especial for continuous scan
	 */
	public double getInterval() {
		return _interval;
	}

	/**
	 * Sets the time interval in ms to decode video stream.
	 * <p>
	 * Default: 1000
	 * <p>
	 * especial for continuous scan
	 * 
	 * @param interval time in ms
	 */
	public void setInterval(int interval) {
		if (interval != _interval) {
			_interval = interval;
			smartUpdate("interval", interval);
		}
	}

	/**
	 * Returns the barcode scanner constraints. Please refer to
	 * {@link MediaTrackConstraints} interface.
	 */
	public Map getConstraints() {
		return _constraints;
	}

	/**
	 * Sets the barcode scanner constraints.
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
	 * Returns the barcode scanner constraints, in JaveScript object notation.
	 */
	public String getConstraintsString() {
		return JSONObject.toJSONString(_constraints);
	}

	/**
	 * Sets the barcode scanner constraints, in JaveScript object notation.
	 */
	public void setConstraintsString(String constraints) {
		// An empty or null string clears the constraints; otherwise the parsed JSON is assumed to
		// be an object.
		setConstraints(Strings.isEmpty(constraints) ? null
				: (Map) JSONValue.parse(constraints));
	}

	/**
	 * Get the buffer size, number of scan result buffer.
	 */
	public int getConsistencyBufferSize() {
		return _consistencyBufferSize;
	}

	/**
	 * Sets the buffer size, number of scan result buffer.
	 * <p>
	 * Default: 5
	 */
	public void setConsistencyBufferSize(int bufferSize) {
		if(bufferSize <= 0) throw new UiException("bufferSize should be > 0");
		// The threshold-versus-buffer check is enforced only after initialisation; before that,
		// both setters may be called in any order, and renderProperties checks the final pair.
		if(isInitialized() && bufferSize < _consistencyThreshold) throw new UiException("bufferSize should be larger or equal than threshold");
		if (bufferSize != _consistencyBufferSize) {
			_consistencyBufferSize = bufferSize;
			smartUpdate("consistencyBufferSize", bufferSize);
		}
	}

	/**
	 * Get the threshold, minimum number of repetition of a detected value
	 * to fire again an onDetect event.
	 */
	public int getConsistencyThreshold() {
		return _consistencyThreshold;
	}

	/**
	 * Sets the threshold, minimum number of repetition of a detected value
	 * to fire again an onDetect event.
	 * <p>
	 * Default: 3
	 */
	public void setConsistencyThreshold(int threshold) {
		if(threshold <= 0) throw new UiException("threshold should be > 0");
		// Same ordering rule as for the buffer size: e.g. raising the threshold to 6 with the
		// default buffer 5 fails once initialised.
		if(isInitialized() && threshold > _consistencyBufferSize) throw new UiException("threshold should be lesser or equal than buffer size");
		if (threshold != _consistencyThreshold) {
			_consistencyThreshold = threshold;
			smartUpdate("consistencyThreshold", threshold);
		}
	}

	/**
	 * Get the sensitivity level, defines the minimum of the type representative ratio.
	 * 0: Minimum sensitivity.
	 * 1: Maximum sensitivity, highest chance of avoiding a false detection.
	 */
	public double getErrorAcceptance() {
		return _errorAcceptance;
	}

	/**
	 * Sets the sensitivity level, defines the minimum of the type representative ratio.
	 * 0: Minimum sensitivity.
	 * 1: Maximum sensitivity, highest chance of avoiding a false detection.
	 * <p>
	 * Default: 0.1
	 */
	public void setErrorAcceptance(double acceptance) {
		// The range is inclusive, so 0 and 1 are both accepted.
		if(acceptance < 0 || acceptance > 1) throw new UiException("acceptance should be >= 0 and <= 1");
		if (_errorAcceptance != acceptance) {
			_errorAcceptance = acceptance;
			smartUpdate("errorAcceptance", acceptance);
		}
	}

	static {
		addClientEvent(Barcodescanner.class, "onDetect", 0);
	}

	public void service(AuRequest request, boolean everError) {
		final String cmd = request.getCommand();
		if (cmd.equals("onDetect")) {
			// The raw request data is passed through to DetectEvent unchanged.
			Events.postEvent(new DetectEvent(cmd, this, request.getData()));
		} else
			super.service(request, everError);
	}

	/// Overrides ///
	protected void renderProperties(ContentRenderer renderer) throws IOException {
		org.zkoss.zkex.rt.Runtime.init(this);
		super.renderProperties(renderer);
		// Catches an invalid pair set before initialisation, e.g. threshold 4 with buffer size 3.
		if (_consistencyThreshold > _consistencyBufferSize)
			throw new UiException("threshold should be lesser or equal than buffer size");
		if (!"CODE128".equals(_type)) {
			render(renderer, "type", _type);
		}
		if (_continuous) {
			render(renderer, "continuous", _continuous);
		}
		// The comparison is with 1, not the 1000 default, so the default interval is still sent.
		if (_interval != 1) {
			render(renderer, "interval", _interval);
		}
		if (!_enable) {
			renderer.render("enable", false);
		}
		// Constraints are always passed to render, even when null.
		render(renderer, "constraints", _constraints);
		if (_consistencyBufferSize != 5) {
			render(renderer, "consistencyBufferSize", _consistencyBufferSize);
		}
		if (_consistencyThreshold != 3) {
			render(renderer, "consistencyThreshold", _consistencyThreshold);
		}
		if (_errorAcceptance != 0.1) {
			render(renderer, "errorAcceptance", _errorAcceptance);
		}
	}
}
