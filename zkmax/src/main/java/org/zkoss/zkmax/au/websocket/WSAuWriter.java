package org.zkoss.zkmax.au.websocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.zkoss.json.JSONArray;
import org.zkoss.json.JSONObject;
import org.zkoss.zk.au.AuResponse;
import org.zkoss.zk.au.AuWriter;
import org.zkoss.zk.ui.Component;

/**
 * The AU writer of {@link WebSocketEndPoint}: it collects the responses and, on close,
 * sends them in one text message through the end point given as the request,
 * with the status and headers that the {@link ResponseWrapper} holds:
 * <code>{"status":200,"headers":{...},"rs":[[cmd,[data...]],...]}</code>.
 */
public class WSAuWriter implements AuWriter {
	private final List<AuResponse> _responses = new ArrayList<>();

	public WSAuWriter() {
	}

	public void open(Object request, Object response) throws IOException {
		// Drops responses left from an earlier use, so they are not sent with this exchange.
		_responses.clear();
	}

	public void write(AuResponse response) throws IOException {
		_responses.add(response);
	}

	@SuppressWarnings("unchecked")
	public void close(Object request, Object response) throws IOException {
		final JSONObject msg = new JSONObject();
		// For any other response object, the message has no status or headers, only "rs".
		if (response instanceof ResponseWrapper) {
			// Keys of the general map go to the top level first; a key named "headers" or "rs"
			// would be overwritten by the puts that follow.
			msg.putAll(((ResponseWrapper) response).getGeneral());
			msg.put("headers", ((ResponseWrapper) response).getExtraHeaders());
		}
		final JSONArray rs = new JSONArray();
		for (AuResponse resp : _responses) {
			final JSONArray r = new JSONArray();
			// Each response becomes a pair [command, data].
			r.add(resp.getCommand());
			r.add(toJSON(resp.getRawData()));
			rs.add(r);
		}
		msg.put("rs", rs);
		// Cleared before the send, so responses are not kept for the next message even if sendText
		// throws.
		_responses.clear();
		((WebSocketEndPoint) request).sendText(msg.toJSONString());
	}

	/** Components are sent as their UUID. */
	@SuppressWarnings("unchecked")
	private static Object toJSON(Object[] data) {
		// Null data is sent as JSON null, not as an empty array.
		if (data == null)
			return null;
		final JSONArray a = new JSONArray();
		for (Object o : data)
			a.add(o instanceof Component ? ((Component) o).getUuid() : o);
		return a;
	}
}
