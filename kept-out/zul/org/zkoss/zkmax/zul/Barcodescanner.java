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
 * Barcode scanner widget.
 */
public class Barcodescanner extends XulElement {
    private String _type = "CODE128";
    private boolean _continuous = false;
    private boolean _enable = true;
    private int _interval = 1000;
    private Map _constraints;
    private boolean _init = true;
    private int _consistencyBufferSize = 5;
    private int _consistencyThreshold = 3;

    static {
        addClientEvent(Barcodescanner.class, "onDetect", 0);
    }

    /**
     * Returns the decoder name. Default: CODE128.
     */
    public String getType() {
        return _type;
    }
    public void setType(String type) {
        // Throws NullPointerException if the stored type is null, but it starts as "CODE128" and
        // is only replaced when the new value differs.
        if (!_type.equals(type)) {
            _type = type;
            smartUpdate("type", _type);
        }
    }

    /**
     * Returns if the barcode detection should be continuous.
     * <p>Default: false.
     */
    public boolean getContinuous() {
        return _continuous;
    }
    public void setContinuous(boolean continuous) {
        if (continuous != _continuous) {
            _continuous = continuous;
            smartUpdate("continuous", continuous);
        }
    }

    public boolean getEnable() {
        return _enable;
    }
    public void setEnable(boolean enable) {
        if (_enable != enable) {
            _enable = enable;
            smartUpdate("enable", enable);
        }
    }

    public double getInterval() {
        return _interval;
    }
    public void setInterval(int interval) {
        if (interval != _interval) {
            _interval = interval;
            smartUpdate("interval", interval);
        }
    }

    /**
     * Returns the constraints of the camera, may be specified resolution and
     * whether to display the front camera or the back camera.
     * <p>Default: null.
     */
    public Map getConstraints() {
        return _constraints;
    }
    /**
     * Sets the constraints of the camera, may be specified resolution and
     * whether to display the front camera or the back camera.
     */
    public void setConstraints(Map constraints) {
        if (!Objects.equals(_constraints, constraints)) {
            _constraints = constraints;
            smartUpdate("constraints", constraints);
        }
    }
    /**
     * Returns the constraints of the camera in JSON format string.
     */
    public String getConstraintsString() {
        return JSONObject.toJSONString(_constraints);
    }
    /**
     * Sets the constraints of the camera, may be specified resolution and
     * whether to display the front camera or the back camera using JSON
     * format string.
     */
    public void setConstraintsString(String constraints) {
        // An empty or null string clears the constraints. Otherwise the JSON must parse to an
        // object, or the cast to Map fails.
        setConstraints(Strings.isEmpty(constraints) ? null :
                (Map) JSONValue.parse(constraints));
    }

    /**
     * Returns the size of the buffer to check consistency of detection.
     * <p>Default: 5.
     */
    public int getConsistencyBufferSize() {
        return _consistencyBufferSize;
    }
    /**
     * Sets the size of the buffer to check consistency of detection.
     */
    public void setConsistencyBufferSize(int bufferSize) {
        if (bufferSize <= 0)
            throw new UiException("bufferSize should be > 0");

        // The order check only runs after the first render, so during initial setup the size and
        // threshold can be set in either order; the pair is then checked once in renderProperties.
        if (!_init && bufferSize < _consistencyThreshold)
            throw new UiException("bufferSize should be larger or equal than threshold");

        if (bufferSize != _consistencyBufferSize) {
            _consistencyBufferSize = bufferSize;
            smartUpdate("consistencyBufferSize", bufferSize);
        }
    }

    /**
     * Returns the threshold of the consistency check.
     * <p>Default: 3.
     */
    public int getConsistencyThreshold() {
        return _consistencyThreshold;
    }
    /**
     * Sets the threshold of the consistency check. It should not be larger
     * than the buffered size.
     */
    public void setConsistencyThreshold(int threshold) {
        if (threshold <= 0)
            throw new UiException("threshold should be > 0");

        if (!_init && threshold > _consistencyBufferSize)
            throw new UiException("threshold should be lesser or equal than buffer size");

        if (threshold != _consistencyThreshold) {
            _consistencyThreshold = threshold;
            smartUpdate("consistencyThreshold", threshold);
        }
    }

    @Override
    public void service(AuRequest request, boolean everError) {
        final String cmd = request.getCommand();
        // The request data is passed to DetectEvent unchanged. Any other command goes to the
        // superclass.
        if (cmd.equals("onDetect")) {
            Events.postEvent(
                new DetectEvent(cmd, this, request.getData()));
        } else {
            super.service(request, everError);
        }
    }

    @Override
    protected void renderProperties(ContentRenderer renderer)
            throws IOException {
        super.renderProperties(renderer);

        // From here on both setters enforce threshold <= buffer size at once. A pair such as size
        // 2 with threshold 3, left from initial setup, fails here instead of reaching the client.
        _init = false;
        if (_consistencyThreshold > _consistencyBufferSize) {
            throw new UiException("threshold should be lesser or equal than buffer size");
        }

        // Each property is rendered only when it differs from its field default, so the client is
        // expected to hold the same defaults.
        if (!"CODE128".equals(_type)) {
            render(renderer, "type", _type);
        }
        if (_continuous) {
            render(renderer, "continuous", _continuous);
        }
        // This compares against 1, not the field default of 1000, so the default interval of 1000
        // is always rendered.
        if (_interval != 1) {
            render(renderer, "interval", _interval);
        }
        if (!_enable) {
            render(renderer, "enable", _enable);
        }
        // Constraints are rendered every time, including when they are null.
        render(renderer, "constraints", _constraints);
        if (_consistencyBufferSize != 5) {
            render(renderer, "consistencyBufferSize", _consistencyBufferSize);
        }
        if (_consistencyThreshold != 3) {
            render(renderer, "consistencyThreshold", _consistencyThreshold);
        }
    }
}
