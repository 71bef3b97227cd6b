/*
 * Runs one WebSocket connection for a ZK desktop. On open it finds the desktop from the handshake
 * and reads the handshake request, response and HTTP session that WebSocketFilter stored on it. It
 * links the desktop's WebSocketServerPush, registers a text handler and tells the client the
 * server's text buffer size. Incoming text is rebuilt from prefixed fragments, then process
 * answers control messages or turns numbered commands into AuRequests and runs them through the UI
 * engine. Every reply, including those from server-push threads, goes out through the synchronized
 * sendText.
 */
package org.zkoss.zkmax.au.websocket;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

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

public class WebSocketEndPoint extends Endpoint {
	private static final Logger log = LoggerFactory.getLogger(WebSocketEndPoint.class);

	private HttpSession _httpSession; //HTTP session
	private HttpServletRequest _httpServletRequest; //handshake request
	private HttpServletResponse _httpServletResponse; //handshake response
	private WebSocketServerPush _wssp;
	private Session _wsession; //Websocket session
	private org.zkoss.zk.ui.Session _session; //ZK Application session
	/**
	 * Seconds from the HTTP session, where -1 means no limit; it is written back to the HTTP
	 * session on every processed message.
	 */
	private int _maxInactiveInterval; //session MaxInactiveInterval
	private ServletContext _ctx;
	private Desktop _desktop;
	/**
	 * Collects fragments across messages of this one connection and is emptied when the closing,
	 * unprefixed piece arrives.
	 */
	private StringBuilder _partialMessage = new StringBuilder();
	private final String PARTIAL_MESSAGE_PREFIX = "$ZKPARTIALMESSAGE$";
	private final String MAX_TEXT_MSG_BUFFER_SIZE = "$ZKMAXTEXTMSGBUFFERSIZE$";

	public void onOpen(final Session wsession, EndpointConfig config) {
		//Initial ZK Runtime thread local
		org.zkoss.zkex.rt.Runtime.init(this);

		// Init Desktop from Websocket then get Session, HttpSession and MaxInactiveInterval from ZK Desktop.
		ZKWebSocket.initZkDesktop(wsession, config);
		Desktop desktop = ZKWebSocket.getDesktop(wsession);

		if (desktop != null) {
			_desktop = desktop;
			_wsession = wsession;

			_session = desktop.getSession();
			// Both attributes are set by WebSocketFilter during the handshake, and RequestWrapper
			// later casts the request to WSHandshakeRequest.
			_httpServletRequest = (HttpServletRequest) desktop.getAttribute("org.zkoss.zkmax.ui.websocket.handshakeHttpServletRequest");
			_httpServletResponse = (HttpServletResponse) desktop.getAttribute("org.zkoss.zkmax.ui.websocket.handshakeHttpServletResponse");
			_httpSession = (HttpSession) _session.getNativeSession();
			_ctx = _httpSession.getServletContext();
			// Converted to milliseconds for the idle timeout, e.g. 1800 becomes 1800000, while -1
			// is passed on unchanged.
			_maxInactiveInterval = _httpSession.getMaxInactiveInterval();

			//set websocket session max idle timeout
			wsession.setMaxIdleTimeout(_maxInactiveInterval == -1 ? -1 : _maxInactiveInterval * 1000);

			//Bind desktop & wsession & serverpush on desktop
			_wssp = (WebSocketServerPush) ((DesktopImpl)desktop).getServerPush();
			// Server push may not be enabled yet; in that case WebSocketServerPush.start later
			// finds this endpoint through the storage item set below. Linking also marks the push
			// ready.
			if (_wssp != null)
				_wssp.setWebSocketConnectionInfos(this, _httpServletRequest);

			//for getting the instance of this endpoint from Storage
			desktop.getStorage().setItem("org.zkoss.zkmax.au.websocket.WebSocketServerPush", this);

			wsession.addMessageHandler(new MessageHandler.Whole<String>() {
				public void onMessage(String message) {
					try {
						// Example: "$ZKPARTIALMESSAGE$ab", then "$ZKPARTIALMESSAGE$cd", then "ef"
						// hands "abcdef" to process. Only the last piece lacks the prefix.
						if (message != null && message.startsWith(PARTIAL_MESSAGE_PREFIX)) {
							_partialMessage.append(message.substring(PARTIAL_MESSAGE_PREFIX.length()));
						} else {
							if (_partialMessage.length() > 0) {
								message = _partialMessage.append(message).toString();
								// Reset so the next message starts a new sequence.
								_partialMessage.setLength(0);
							}
							process(wsession, message);
						}
					} catch (Exception e) {
						// Checked failures from process are rethrown unchecked, because the
						// handler method cannot declare them.
						throw new UiException(e);
					}
				}
			});

			//Pass the maxTextMessageBufferSize to the client
			try {
				// The reply looks like {"$ZKMAXTEXTMSGBUFFERSIZE$": n}, with n taken from this
				// session's buffer limit.
				JSONObject obj = new JSONObject();
				obj.put(MAX_TEXT_MSG_BUFFER_SIZE, wsession.getMaxTextMessageBufferSize());
				sendText(obj.toJSONString());
			} catch (IOException e) {
				throw new UiException(e);
			}
		} else {
			//close the websocket connection, if the Desktop is not alive.
			try {
				// No live desktop, so the connection is refused by closing it at once.
				wsession.close();
			} catch (IOException e) {
				log.warn("SERVER ERROR", e);
			}
		}
	}

	/**
	 * Stopping wakes any threads waiting to activate. Detaching and clearing the field makes later
	 * ready signals do nothing.
	 */
	public void onClose(Session wsession, CloseReason closeReason) {
		if (_wssp != null) {
			_wssp.stop();
			_wssp.setWebSocketConnectionInfos(null, null);
			_wssp = null;
		}
	}

	/**
	 * Timeouts invalidate the ZK session. Other IOExceptions are dropped without logging. Any
	 * other error sends an empty writer response and is then logged.
	 */
	public void onError(Session wsession, Throwable throwable) {
		WSAuWriter out = new WSAuWriter();
		if (throwable instanceof SocketTimeoutException || throwable instanceof TimeoutException) {
			_desktop.getSession().invalidate();
			log.info("WebSocket Timeout");
		} else if (!(throwable instanceof IOException)) {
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
		// The client signals it is ready for the next push, and the connection passes to the first
		// pending activation if there is one.
		if ("$ZKWS_READY$".equals(message)) {
			if (_wssp != null)
				_wssp.setReady(true);
		} else {
			Desktop desktop = ZKWebSocket.getDesktop(wsession);
			// The message is dropped because the desktop is gone.
			if (desktop == null) { //desktop already destroyed
				log.warn("Desktop already destroyed");
				return;
			}

			// set ZK Session max idle time for web sockets.
			_httpSession.setMaxInactiveInterval(_maxInactiveInterval);

			final List<AuRequest> aureqs;

			final JSONObject req;
			try {
				req = (JSONObject) JSONValue.parse(message);
				// An echo request is answered with the same token and runs no commands.
				if (Boolean.TRUE.equals(req.get("$ZKWS_ECHO$"))) {
					sendText("$ZKWS_ECHO$");
					return;
				}
				JSONObject reqParams = (JSONObject) req.get("content");

				aureqs = new LinkedList<AuRequest>();
				// Reads cmd_0, cmd_1 and so on until the first missing index, so a gap ends the
				// batch. An empty or missing uuid makes a desktop-level request.
				for (int j = 0; true; ++j) {
					String cmdId = (String) reqParams.get("cmd_" + j);
					if (cmdId == null) {
						break; //no more request
					}

					String uuid = (String) reqParams.get("uuid_" + j);
					String data = (String) reqParams.get("data_" + j);
					// Each data_N is itself a JSON string, parsed a second time into a map.
					Map<String, Object> decData = (Map) JSONValue.parse(data);
					aureqs.add(uuid == null || uuid.length() == 0 ? new AuRequest(desktop, cmdId, decData) :
							new AuRequest(desktop, uuid, cmdId, decData));
				}
			} catch (UnsupportedEncodingException e) {
				log.warn("", e);
				responseError(Exceptions.getMessage(e));
				return;
			}

			// Create Request
			final RequestWrapper request = new RequestWrapper(_httpServletRequest, (Map) req.get("header"));
			WebManager.setDesktop(request, desktop);

			//The format of sid must be integer
			final String sid = req.get("sid").toString();
			try {
				Integer.parseInt(sid);
			} catch (NumberFormatException e) {
				responseError("Illegal message");
				return;
			}

			final WebApp wapp = desktop.getWebApp();
			final Configuration config = wapp.getConfiguration();

			// keepAlive becomes true at the first request that counts as activity. "dummy" never
			// counts, and "onTimer" counts only if timer keep-alive is configured. For example,
			// [onTimer, onClick] without timer keep-alive gives false, then true at onClick.
			boolean keepAlive = false;
			try {
				final boolean timerKeepAlive = config.isTimerKeepAlive();
				for (AuRequest aureq : aureqs) {
					final String cmdId = aureq.getCommand();
					keepAlive = (timerKeepAlive || !"onTimer".equals(cmdId))
							&& !"dummy".equals(cmdId);
					if (keepAlive)
						break;
				}
			} catch (Throwable ex) {
				log.warn("", ex);
				responseError(Exceptions.getMessage(ex));
				return;
			}

			// An empty batch is checked only after the loop, which leaves keepAlive false.
			if (aureqs.isEmpty()) {
				final String errmsg = "Illegal request: cmd required";
				log.debug(errmsg);
				responseError(errmsg);
				return;
			}

			// Holds the previous locale state that I18Ns.cleanup restores.
			Object old = null;
			try {
				((SimpleSession) _session).notifyClientRequest(keepAlive);

				//Processing Requests
				final WSAuWriter out = new WSAuWriter();
				final ResponseWrapper response = new ResponseWrapper(_httpServletResponse);
				old = I18Ns.setup(_session, request, response, "UTF-8");
				final ExecutionImpl exec = new ExecutionImpl(_ctx, request, response, desktop, null);
				exec.setRequestId(sid);
				SessionsCtrl.setCurrent(_session);
				try {
					// The writer is opened before headers are set. Known failures are reported
					// only through ZK-Error headers and other exceptions through status 500, and
					// the writer is closed in every case so the reply is sent.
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
					response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); //500
				} finally {
					out.close(this, response);
				}
			} finally {
				// The thread's current session is cleared, the socket is closed if the ZK session
				// was invalidated, and the request attributes are dropped. The handshake request
				// is reused by every message, so stale attributes would otherwise carry over.
				SessionsCtrl.setCurrent((org.zkoss.zk.ui.Session) null);
				//Close a websocket when the ZK session is invalidated
				if (((SimpleSession) _session).isInvalidated())
					wsession.close(new CloseReason(CloseReason.CloseCodes.GOING_AWAY, "Idle Timeout"));

				I18Ns.cleanup(request, old);
				//Clean request attributes
				request.removeAllAttributes();
			}
		}
	}

	/**
	 * Sends a single AuAlert through a writer that has no response wrapper.
	 */
	private void responseError(String errmsg) throws IOException {
		final WSAuWriter out = new WSAuWriter();
		out.open(this, null);
		out.write(new AuAlert(errmsg, true));
		out.close(this, null);
	}

	protected void sendText(String respText) throws IOException {
		// Both the message handler and server-push threads call this, so the lock stops two writes
		// from overlapping. Nothing is sent once the session is closed.
		synchronized (this) { //synchronize to avoid two threads to send at the same time.
			if (_wsession.isOpen())
				_wsession.getBasicRemote().sendText(respText);
		}
	}

	/**
	 * Called by WebSocketServerPush.start when push is enabled after the socket has already
	 * opened.
	 */
	protected void setWebSocketServerPush(WebSocketServerPush wssp) {
		_wssp = wssp;
	}
}
