/*
 * Handles one WebSocket connection for a desktop. On open it finds the desktop tied to the socket
 * and copies the handshake request and response that the filter stored as desktop attributes. It
 * also mirrors the HTTP session's idle timeout and links itself to the desktop's server push. Each
 * text message is decoded from JSON into AU requests, which run through the UI engine inside an
 * execution built from the wrapped handshake objects, and the reply goes back through a
 * WSAuWriter. process relies on fields that onOpen fills, and onClose stops and detaches the
 * server push.
 */
package org.zkoss.zkmax.au.websocket;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.json.JSONObject;
import org.zkoss.json.JSONValue;
import org.zkoss.lang.Exceptions;
import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.au.RequestOutOfSequenceException;
import org.zkoss.zk.au.out.AuAlert;
import org.zkoss.zk.ui.ActivationTimeoutException;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.WebApp;
import org.zkoss.zk.ui.http.ExecutionImpl;
import org.zkoss.zk.ui.http.I18Ns;
import org.zkoss.zk.ui.http.SimpleSession;
import org.zkoss.zk.ui.http.WebManager;
import org.zkoss.zk.ui.http.ZKWebSocket;
import org.zkoss.zk.ui.impl.DesktopImpl;
import org.zkoss.zk.ui.sys.SessionsCtrl;
import org.zkoss.zk.ui.sys.WebAppCtrl;
import org.zkoss.zk.ui.util.Configuration;

/**
 * A WebSocket endpoint that processes the AU requests of a desktop
 * sent over a WebSocket connection.
 *
 */
public class WebSocketEndPoint extends Endpoint {
	private static final Logger log = LoggerFactory.getLogger(WebSocketEndPoint.class);

	/**
	 * These fields are set once in onOpen and read by every later message. They stay null when no
	 * desktop was found and the socket was closed.
	 */
	private HttpSession _httpSession;
	private HttpServletRequest _httpServletRequest;
	private HttpServletResponse _httpServletResponse;
	private WebSocketServerPush _wssp;
	private Session _wsession;
	private org.zkoss.zk.ui.Session _session;
	private int _maxInactiveInterval;
	private ServletContext _ctx;
	private Desktop _desktop;

	@Override
	public void onOpen(final Session wsession, EndpointConfig config) {
		org.zkoss.zkex.rt.Runtime.init(this);
		Desktop desktop = ZKWebSocket.getDesktop(wsession);
		if (desktop != null) {
			_desktop = desktop;
			_wsession = wsession;
			_session = desktop.getSession();

			_httpServletRequest = (HttpServletRequest) desktop.getAttribute(
					"org.zkoss.zkmax.ui.websocket.handshakeHttpServletRequest");
			_httpServletResponse = (HttpServletResponse) 
					desktop.getAttribute(
					"org.zkoss.zkmax.ui.websocket.handshakeHttpServletResponse");
			_httpSession = (HttpSession)_session.getNativeSession();
			_ctx = _httpSession.getServletContext();
			// A value of -1 is passed on unchanged as no timeout. Other values are seconds scaled
			// to milliseconds, so 1800 becomes 1800000.
			_maxInactiveInterval = _httpSession.getMaxInactiveInterval();
			// use the HTTP session's inactive interval as the WebSocket idle timeout
			wsession.setMaxIdleTimeout(_maxInactiveInterval == -1 ? -1 : _maxInactiveInterval * 1000);

			// _wssp stays null when the desktop has no server push, and then nothing is linked
			// here.
			_wssp = (WebSocketServerPush) ((DesktopImpl) desktop)
					.getServerPush();
			if (_wssp != null) {
				_wssp.setWebSocketConnectionInfos(this, _httpServletRequest);
			}
			// Puts this endpoint in the desktop's storage under the server push class name, so it
			// can be found from the desktop.
			desktop.getStorage().setItem(
					"org.zkoss.zkmax.au.websocket.WebSocketServerPush", this);

			wsession.addMessageHandler(new MessageHandler.Whole<String>() {
				public void onMessage(String message) {
					// Each message runs with the locale setup from the session and the handshake
					// request. That setup is undone in finally even when processing throws, and
					// checked failures are rethrown as UiException.
					Object old = I18Ns.setup(_session, _httpServletRequest,
							_httpServletResponse, "UTF-8");
					try {
						process(wsession, message);
					} catch (Exception e) {
						throw new UiException(e);
					} finally {
						I18Ns.cleanup(_httpServletRequest, old);
					}
				}
			});
		} else {
			try {
				// No desktop matches this socket, so the connection is closed at once and no
				// message handler is registered.
				wsession.close();
			} catch (IOException e) {
				log.warn("SERVER ERROR", e);
			}
		}
	}

	@Override
	public void onClose(Session wsession, CloseReason closeReason) {
		// Stops the server push and unlinks it from this endpoint. The null check makes a repeated
		// close do nothing.
		if (_wssp != null) {
			_wssp.stop();
			_wssp.setWebSocketConnectionInfos(null, null);
			_wssp = null;
		}
	}

	@Override
	public void onError(Session wsession, Throwable throwable) {
		WSAuWriter out = new WSAuWriter();
		// A socket timeout invalidates the desktop's session. Other IO errors are dropped, and
		// anything else sends an empty reply through WSAuWriter and is logged.
		if (throwable instanceof SocketTimeoutException) {
			// notify the session timeout error and handle by client
			_desktop.getSession().invalidate();
			log.info("WebSocket Timeout");
		} else if (throwable instanceof IOException){
			// ignored
		} else {
			try {
				out.open(this, null);
				out.close(this, null);
			} catch (IOException e) {
				throw new UiException(e);
			} finally {
				log.warn("SERVER ERROR", throwable);
			}
		}
	}

	private void process(Session wsession, String message) throws IOException {
		// The ready marker only flags the server push as ready and gets no reply.
		if ("$ZKWS_READY$".equals(message)) {
			if (_wssp != null)
				_wssp.setReady(true);
			// no reply
			return;
		}
		Desktop desktop = ZKWebSocket.getDesktop(wsession);
		if (desktop == null) {
			log.warn("Desktop already destroyed");
			return;
		}

		// Decodes the request
		_httpSession.setMaxInactiveInterval(_maxInactiveInterval);
		final List<AuRequest> aureqs;
		final JSONObject req;
		try {
			req = (JSONObject) JSONValue.parse(message);
			// An echo request is answered with the same marker as plain text and skips AU
			// processing.
			if (Boolean.TRUE.equals(req.get("$ZKWS_ECHO$"))) {
				sendText("$ZKWS_ECHO$");
				return; // no reply
			}
			
			JSONObject reqParams = (JSONObject) req.get("content");
			aureqs = new LinkedList<AuRequest>();
			// Commands arrive as numbered keys cmd_0, cmd_1, and so on, and the loop stops at the
			// first missing index, so a gap ends the list. Each data_j value is itself a JSON
			// string parsed into a map, and an empty or missing uuid_j builds a request with no
			// target component.
			for (int j = 0; ; ++j) {
				final String cmdId = (String) reqParams.get("cmd_" + j);
				if (cmdId == null) {
					break; // no more
				}
				final String uuid = (String) reqParams.get("uuid_" + j);
				final String data = (String) reqParams.get("data_" + j);
				Map<String, Object> decData = (Map<String, Object>) JSONValue.parse(data);
				aureqs.add(
					uuid == null || uuid.length() == 0 ?
						new AuRequest(desktop, cmdId, decData):
						new AuRequest(desktop, uuid, cmdId, decData));
			}
		}catch (UnsupportedEncodingException e) {
			log.warn("", e);
			responseError(Exceptions.getMessage(e));
			return;
		}

		// Wraps the handshake request, overlays any headers sent in the message, and binds the
		// desktop to it for the execution.
		final RequestWrapper request = new RequestWrapper(_httpServletRequest);
		Object header = req.get("header");
		if (header != null) {
			request.setHeaders((Map<String, String>) header);
		}
		WebManager.setDesktop(request, desktop);
		
		// The sid must parse as an int or an alert is sent. It is then passed on as the original
		// string, both as the request id and as the ZK-SID header.
		String sid = req.get("sid").toString();
		try {
			Integer.parseInt(sid);
		} catch (NumberFormatException e) {
			responseError("Illegal message");
			return;
		}
		
		final WebApp wapp = desktop.getWebApp();
		final Configuration config = wapp.getConfiguration();
		boolean keepAlive = false;
		try {
			boolean timerKeepAlive = config.isTimerKeepAlive();
			// keepAlive becomes true at the first command that is not dummy and is not onTimer,
			// unless timer keep-alive is on. For example, with [onTimer, onClick] and
			// timerKeepAlive false, onTimer gives false, then onClick gives true and ends the
			// loop.
			for (final AuRequest aureq : aureqs) {
				final String cmdId = aureq.getCommand();
				keepAlive = (timerKeepAlive || !"onTimer".equals(cmdId))
						&& !"dummy".equals(cmdId);
				if (keepAlive) {
					break;
				}
			}
		} catch (Throwable ex) {
			log.warn("", ex);
			responseError(Exceptions.getMessage(ex));
			return;
		}

		// A message without cmd_0 yields zero requests and is answered with an alert, so it never
		// reaches the UI engine.
		if (aureqs.isEmpty()) {
			String errmsg = "Illegal request: cmd required";
			log.debug("Illegal request: cmd required");
			responseError(errmsg);
			return;
		}
		// Tells the session whether this request counts as activity. It then runs the AU requests
		// in a fresh execution whose headers and status ResponseWrapper keeps in memory for the
		// writer.
		try {
			((SimpleSession) _session).notifyClientRequest(keepAlive);
			final WSAuWriter out = new  WSAuWriter();
			final ResponseWrapper response = new ResponseWrapper(_httpServletResponse);
			final ExecutionImpl exec = new ExecutionImpl(_ctx, request, response, desktop, null);
			exec.setRequestId(sid);
			SessionsCtrl.setCurrent(_session);
			try {
				// Activation timeouts and out-of-sequence requests become ZK-Error headers 5502
				// and 5501, and other failures set status 500. The writer is closed in every case.
				out.open(this, response);
				response.setHeader("ZK-SID", sid);
				response.setStatus(HttpServletResponse.SC_OK);
				((WebAppCtrl) wapp).getUiEngine().execUpdate(exec, aureqs, out);
			} catch (ActivationTimeoutException ex) {
				log.warn(ex.getMessage());
				response.setHeader("ZK-Error", "5502");
			} catch (RequestOutOfSequenceException ex) {
				log.warn(ex.getMessage());
				response.setHeader("ZK-Error", "5501");
			} catch (Exception e) {
				log.error("", e);
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			} finally {
				out.close(this, response);
			}
		} finally {
			// Always clears this thread's current session. If the request left the session
			// invalidated, the socket is closed with GOING_AWAY.
			SessionsCtrl.setCurrent((org.zkoss.zk.ui.Session) null);
			if (((SimpleSession) _session).isInvalidated()) {
				wsession.close(new CloseReason(CloseReason.CloseCodes.GOING_AWAY, "Idle Timeout"));
			}
		}
	}
	
	/**
	 * Sends one alert command as a whole reply, outside any execution and with no response
	 * wrapper.
	 */
	private void responseError(String errmsg) throws IOException {
		final WSAuWriter out = new  WSAuWriter();
		out.open(this, null);
		out.write(new AuAlert(errmsg, true));
		out.close(this, null);
	}

	protected void sendText(String text) throws IOException {
		// Sends are serialized on this endpoint so that replies from different callers don't
		// interleave. Text is dropped without error once the socket is closed.
		synchronized (this) {
			if (_wsession.isOpen()) {
				_wsession.getBasicRemote().sendText(text);
			}
		}
	}

	/**
	 * Replaces the linked server push, and onClose stops whichever one is set here.
	 */
	protected void setWebSocketServerPush(WebSocketServerPush wssp) {
		_wssp = wssp;
	}
}
