/* Stand-in for the host framework's DataLoadingEvent: the client asks a mesh to load the items from an offset,
 * limit of them. */
package org.zkoss.zul.event;

import java.util.Map;

import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;

public class DataLoadingEvent extends Event {
	private final int _offset, _limit;

	public DataLoadingEvent(String name, Component target, int offset, int limit) {
		super(name, target);
		_offset = offset;
		_limit = limit;
	}

	/** The event of a request whose data holds "offset" and "limit". */
	public static DataLoadingEvent getDataLoadingEvent(AuRequest request) {
		final Map<String, Object> data = request.getData();
		return new DataLoadingEvent(request.getCommand(), request.getComponent(),
			((Number) data.get("offset")).intValue(), ((Number) data.get("limit")).intValue());
	}

	public int getOffset() {
		return _offset;
	}

	public int getLimit() {
		return _limit;
	}
}
