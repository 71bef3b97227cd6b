package org.zkoss.zkmax.zul.event;

import java.util.Map;

import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;

/**
 * Posted after a fragment wrote the values recovered from the client's offline storage into the view model;
 * it keeps the request's command, target and data and the view-model proxy that received the values.
 */
public class OfflineRecoverEvent extends Event {
	private final Object _vmProxy;

	/**
	 * vmProxy may be any object; getViewModelProxy returns it as given.
	 */
	public OfflineRecoverEvent(String name, Component target, Map<String, Object> data, Object vmProxy) {
		super(name, target, data);
		_vmProxy = vmProxy;
	}

	/**
	 * The request's command becomes the event name, its component the target, and its data the
	 * event data.
	 */
	public static OfflineRecoverEvent getOfflineRecoverEvent(AuRequest request, Object vmProxy) {
		return new OfflineRecoverEvent(request.getCommand(), request.getComponent(), request.getData(), vmProxy);
	}

	public Object getViewModelProxy() {
		return _vmProxy;
	}
}
