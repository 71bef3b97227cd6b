package org.zkoss.zkmax.zul.event;

import java.util.Map;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;

/**
 * The event a barcode scanner sends when it decodes a barcode; the data is the map the client sent.
 */
public class DetectEvent extends Event {
	private final Map<String, Object> _data;

	public DetectEvent(String name, Component target, Map<String, Object> data) {
		super(name, target, data);
		// Kept as a typed field so getData can return the Map without a cast.
		_data = data;
	}

	/** The data the client sent with the detection. */
	public Map<String, Object> getData() {
		return _data;
	}
}
