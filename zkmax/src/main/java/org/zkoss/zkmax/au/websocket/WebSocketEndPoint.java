/*
 * Serves one ZK WebSocket connection: onOpen binds the socket to the desktop that ZKWebSocket
 * resolves, takes the handshake request, response and HTTP session from desktop attributes, tells
 * the client its buffer size and ping timings, and starts the ping cycle. Incoming frames are
 * joined from prefixed partial pieces, then handled as a pong, a ready signal, an echo, or a batch
 * of AuRequest objects that the UI engine executes, with a WSAuWriter writing the reply back over
 * this socket. A per-endpoint ReentrantLock guards sendText and the replacement of both ping
 * schedules. onClose stops server push and cancels the schedules.
 */
package org.zkoss.zkmax.au.websocket;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.websocket.CloseReason;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.MessageHandler;
import jakarta.websocket.Session;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.json.JSONObject;
import org.zkoss.json.JSONValue;
import org.zkoss.lang.Exceptions;
import org.zkoss.lang.Library;
import org.zkoss.mesg.Messages;
import org.zkoss.util.resource.Labels;
import org.zkoss.web.servlet.http.Encodes;
import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.au.AuResponse;
import org.zkoss.zk.au.RequestOutOfSequenceException;
import org.zkoss.zk.au.out.AuAlert;
import org.zkoss.zk.au.out.AuObsolete;
import org.zkoss.zk.au.out.AuSendRedirect;
import org.zkoss.zk.mesg.MZk;
import org.zkoss.zk.ui.ActivationTimeoutException;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.WebApp;
import org.zkoss.zk.ui.WebApps;
import org.zkoss.zk.ui.http.ExecutionImpl;
import org.zkoss.zk.ui.http.I18Ns;
import org.zkoss.zk.ui.http.SimpleSession;
import org.zkoss.zk.ui.http.WebManager;
import org.zkoss.zk.ui.http.ZKWebSocket;
import org.zkoss.zk.ui.impl.DesktopImpl;
import org.zkoss.zk.ui.sys.SessionsCtrl;
import org.zkoss.zk.ui.sys.WebAppCtrl;
import org.zkoss.zk.ui.util.Configuration;
import org.zkoss.zk.ui.util.URIInfo;

/**
 * WebSocket end point for ZK WebSocket protocol
 */
public class WebSocketEndPoint extends Endpoint implements Serializable {
	private static final Logger log = LoggerFactory.getLogger(WebSocketEndPoint.class);

	/**
	 * Seconds from a pong, or from the open handshake, to the next ping; a value of zero or less
	 * leaves the executor uncreated, which turns schedulePing and resetPingTimeout into no-ops.
	 */
	private static final int PING_INTERVAL_SECONDS = Library.getIntProperty("org.zkoss.zkmax.au.websocket.WebSocketEndPoint.pingIntervalSecond", 25);
	/**
	 * Seconds allowed for a pong once a ping is sent; on each incoming frame the deadline becomes
	 * interval plus this, 25 + 20 = 45 s by default, leaving room for the next ping and its reply.
	 */
	private static final int PING_TIMEOUT_SECONDS = Library.getIntProperty("org.zkoss.zkmax.au.websocket.WebSocketEndPoint.pingTimeoutSecond", 20);
	/**
	 * Shared by every endpoint and null when pinging is disabled, which is what the null checks in
	 * schedulePing, resetPingTimeout and shutdownPingExecutor test.
	 */
	private static ScheduledExecutorService PING_EXECUTOR;

	static {
		if (PING_INTERVAL_SECONDS > 0) {
			// Pool size defaults to 1, so all connections' ping and timeout tasks share one thread
			// unless the property raises it.
			PING_EXECUTOR = Executors.newScheduledThreadPool(Library.getIntProperty("org.zkoss.zkmax.au.websocket.WebSocketEndPoint.pingSchedulingPoolSize", 1));
		}
	}
	
	private transient HttpSession _httpSession;
	private transient HttpServletRequest _httpServletRequest;
	private transient HttpServletResponse _httpServletResponse;
	private transient WebSocketServerPush _wssp;
	private transient Session _wsession;
	private transient org.zkoss.zk.ui.Session _session;
	/**
	 * HTTP session timeout in seconds, captured at open; it is reapplied to the HTTP session on
	 * each processed request and drives the WebSocket idle timeout.
	 */
	private int _maxInactiveInterval;
	private transient ServletContext _ctx;
	private transient Desktop _desktop;
	/**
	 * Collects the bodies of prefixed frames until an unprefixed frame completes the message; only
	 * the message handler touches it.
	 */
	private StringBuilder _partialMessage = new StringBuilder();

	/**
	 * Frames starting with this marker are continuation pieces of a larger message.
	 */
	private final String PARTIAL_MESSAGE_PREFIX = "$ZKPARTIALMESSAGE$";
	/**
	 * This and the next two strings are the keys of the JSON settings frame sent in onOpen.
	 */
	private final String MAX_TEXT_MSG_BUFFER_SIZE = "$ZKMAXTEXTMSGBUFFERSIZE$";
	private final String PING_INTERVAL = "$ZK_PING_INTERVAL$";
	private final String PING_TIMEOUT = "$ZK_PING_TIMEOUT$";

	/**
	 * Pending ping task; the field below holds the pending task that closes the session if no
	 * frame arrives in time.
	 */
	private transient ScheduledFuture<?> _pingIntervalSchedule;
	private transient ScheduledFuture<?> _pingTimeoutSchedule;

	private ReentrantLock _lock = new ReentrantLock();
	/**
	 * Becomes true once the blocking remote throws IllegalStateException and stays true, so later
	 * sends go straight to the async remote.
	 */
	private boolean _useAsyncRemote = false;

	@Override
	public void onOpen(Session wsession, EndpointConfig config) {
		// Initialize Bootstrap class
		org.zkoss.zkex.rt.Runtime.init(this);

		try {
			ZKWebSocket.initZkDesktop(wsession, config);
		} catch (IllegalStateException e) {
			// Exit the connection with appropriate warning
			// if session is null.
			try {
				// Closing with a reason lets the client see why; the return skips all setup, so no
				// handler or ping is registered.
				wsession.close(
						new CloseReason(
								CloseReason.CloseCodes.UNEXPECTED_CONDITION,
								"ZK Session cannot be null!"));
				return;
			} catch (IOException e1) {
				// here we throw an exception so server knows everything is not OK.
				throw new IllegalStateException("ZK Session cannot be null!");
			}
		}

		// Without a desktop the else branch closes the socket at once and nothing else is set up.
		Desktop desktop = ZKWebSocket.getDesktop(wsession);
		if (desktop != null) {
			_desktop = desktop;
			_wsession = wsession;
			_session = desktop.getSession();
			// Both handshake objects come from desktop attributes; every later RequestWrapper and
			// ResponseWrapper is built on them.
			_httpServletRequest = (HttpServletRequest) desktop.getAttribute("org.zkoss.zkmax.ui.websocket.handshakeHttpServletRequest");
			_httpServletResponse = (HttpServletResponse) desktop.getAttribute("org.zkoss.zkmax.ui.websocket.handshakeHttpServletResponse");
			_httpSession = (HttpSession) _session.getNativeSession();
			_ctx = _httpSession.getServletContext();
			_maxInactiveInterval = _httpSession.getMaxInactiveInterval();
			// Seconds become milliseconds, e.g. 1800 becomes 1,800,000; -1 is passed through
			// unchanged.
			wsession.setMaxIdleTimeout((_maxInactiveInterval == -1) ? -1 : (_maxInactiveInterval * 1000));
			_wssp = ((WebSocketServerPush)((DesktopImpl)desktop).getServerPush());
			if (_wssp != null) {
				_wssp.setWebSocketConnectionInfos(this, _httpServletRequest);
			}
			// Stores this endpoint in desktop storage under the server push class name, so it can
			// be found from the desktop.
			desktop.getStorage().setItem(WebSocketServerPush.class.getName(), this);
			
			wsession.addMessageHandler(new MessageHandler.Whole<String>() {
				@Override
				public void onMessage(String message) {
					try {
						// Any frame, a partial piece included, pushes the close deadline back
						// before anything else runs.
						resetPingTimeout(PING_INTERVAL_SECONDS + PING_TIMEOUT_SECONDS);
						// Example: "$ZKPARTIALMESSAGE$ab" followed by "cd" buffers "ab", then
						// processes "abcd" as one message.
						if (message != null && message.startsWith(PARTIAL_MESSAGE_PREFIX)) {
							_partialMessage.append(message.substring(PARTIAL_MESSAGE_PREFIX.length()));
						} else { //last arrived message
							if (_partialMessage.length() > 0) {
								message = _partialMessage.append(message).toString();
								// Cleared before processing so the next message starts empty even
								// if processing throws.
								_partialMessage.setLength(0);
							}
							// A pong only restarts the ping timer; the close deadline was already
							// reset above.
							if ("$3$".equals(message)) { //pong
								schedulePing();
							} else { //process request
								process(wsession, message);
							}
						}
					} catch (Exception e) {
						throw new UiException(e);
					}
				}
			});

			try {
				JSONObject obj = new JSONObject();
				int bufferSize = wsession.getMaxTextMessageBufferSize();
				if (bufferSize == 0) {
					// A reported size of 0 is replaced with 64K and applied to the session, so the
					// client is told a concrete limit to split its messages by.
					bufferSize = 65536; //default 64K
					wsession.setMaxTextMessageBufferSize(bufferSize);
				}
				obj.put(MAX_TEXT_MSG_BUFFER_SIZE, bufferSize);
				obj.put(PING_INTERVAL, PING_INTERVAL_SECONDS);
				obj.put(PING_TIMEOUT, PING_TIMEOUT_SECONDS);
				// With defaults the frame carries buffer size 65536, ping interval 25 and ping
				// timeout 20; the close deadline is not armed until the first ping fires or a
				// frame arrives.
				sendText(obj.toJSONString());
				schedulePing();
			} catch (IOException e) {
				throw new UiException(e);
			}
		} else {
			try {
				wsession.close();
			} catch (IOException e) {
				log.warn("SERVER ERROR", e);
			}
		}
	}

	/**
	 * Schedule ping interval
	 */
	private void schedulePing() {
		if (PING_EXECUTOR != null) {
			_lock.lock();
			try {
				// cancel(true) may interrupt a ping task already running; each pong calls this
				// again, so pings repeat one interval after every pong.
				if (_pingIntervalSchedule != null) {
					_pingIntervalSchedule.cancel(true);
				}
				_pingIntervalSchedule = PING_EXECUTOR.schedule(() -> {
					try {
						sendText("$2$"); //under the lock, as a response may be sending
					} catch (IOException e) {
						log.error("Ping or close error", e);
					}
					// Armed even if sending failed, so an unreachable client is still closed after
					// PING_TIMEOUT_SECONDS.
					resetPingTimeout(PING_TIMEOUT_SECONDS);
				}, PING_INTERVAL_SECONDS, TimeUnit.SECONDS);
			} finally {
				_lock.unlock();
			}
		}
	}

	/**
	 * Cancel the pending pong timeout and schedule a new one that closes the session
	 * @param timeout seconds to wait before closing the session
	 */
	private void resetPingTimeout(int timeout) {
		if (PING_EXECUTOR != null) {
			_lock.lock();
			try {
				if (_pingTimeoutSchedule != null) {
					_pingTimeoutSchedule.cancel(true);
				}
				// Closes with NORMAL_CLOSURE and "Pong Timeout"; every incoming frame cancels this
				// task and arms a new one.
				_pingTimeoutSchedule = PING_EXECUTOR.schedule(() -> {
					//close the session
					try {
						_wsession.close(new CloseReason(CloseReason.CloseCodes.NORMAL_CLOSURE, "Pong Timeout"));
					} catch (IOException e) {
						log.error("Ping or close error", e);
					}
				}, timeout, TimeUnit.SECONDS);
			} finally {
				_lock.unlock();
			}
		}
	}

	@Override
	public void onClose(Session wsession, CloseReason closeReason) {
		// Detaches the endpoint from server push and nulls the field, so process no longer marks
		// it ready.
		if (_wssp != null) {
			_wssp.stop();
			_wssp.setWebSocketConnectionInfos(null, null);
			_wssp = null;
		}

		// Cancelling under the lock pairs with the locked replacement in schedulePing and
		// resetPingTimeout.
		_lock.lock();
		try {
			if (_pingIntervalSchedule != null) {
				_pingIntervalSchedule.cancel(true);
				_pingIntervalSchedule = null;
			}
			if (_pingTimeoutSchedule != null) {
				_pingTimeoutSchedule.cancel(true);
				_pingTimeoutSchedule = null;
			}
		} finally {
			_lock.unlock();
		}
	}

	@Override
	public void onError(Session wsession, Throwable throwable) {
		WSAuWriter out = new WSAuWriter();
		// Timeouts are only logged, IOExceptions are ignored, and anything else opens and closes a
		// writer with no response; the finally logs the throwable even when closing fails.
		if (throwable instanceof SocketTimeoutException
				|| throwable instanceof TimeoutException) { //Log only, no need for notification to client ?
			log.info("WebSocket Timeout");
		} else if (throwable instanceof IOException) { //maybe connection issue
			// do nothing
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

	private void process(Session wsession, String message) throws IOException, ServletException {
		// The ready signal is a plain string, not JSON, and only flags server push as ready.
		if("$ZKWS_READY$".equals(message)) {
			if (_wssp != null)
				_wssp.setReady(true);
			return;
		}
		final Desktop desktop = ZKWebSocket.getDesktop(wsession);
		// The desktop was found at open but is gone now: the client gets the configured timeout
		// reply, then the socket closes with GOING_AWAY.
		if (desktop == null) {
			log.warn("Desktop already destroyed");
			// 1. response session timeout
			responseDesktopTimeout(message);
			// 2. close connection
			wsession.close(new CloseReason(CloseReason.CloseCodes.GOING_AWAY, "Desktop destroyed"));
		} else {
			// Restores the session timeout captured at open.
			_httpSession.setMaxInactiveInterval(_maxInactiveInterval); //resetting for next process
			JSONObject req;
			List<AuRequest> aureqs;
			{
				try {
					req = (JSONObject) JSONValue.parse(message);
					// An echo request is answered with the same marker and nothing else is
					// processed.
					if (Boolean.TRUE.equals(req.get("$ZKWS_ECHO$"))) {
						sendText("$ZKWS_ECHO$");
						return;
					}
					JSONObject reqParams = (JSONObject) req.get("content");
					aureqs = new LinkedList<>();
					// Commands arrive as flat keys cmd_0, uuid_0, data_0, cmd_1 and so on; the
					// loop stops at the first missing cmd_j. Example: cmd_0 "onClick", uuid_0
					// "abc", data_0 "{}" yield one AuRequest aimed at "abc"; a null or empty uuid
					// gives a desktop-level request instead.
					int j = 0;
					while (true) {
						String cmdId = (String) reqParams.get("cmd_" + j);
						if (cmdId == null)
							break;
						String uuid = (String) reqParams.get("uuid_" + j);
						String data = (String) reqParams.get("data_" + j);
						@SuppressWarnings("unchecked")
						Map<String, Object> decData = (Map<String, Object>)JSONValue.parse(data);

						aureqs.add(uuid == null || uuid.length() == 0
								? new AuRequest(desktop, cmdId, decData)
								: new AuRequest(desktop, uuid, cmdId, decData));
						++j;
					}
				} catch (UnsupportedEncodingException e) {
					log.warn("", e);
					responseError(Exceptions.getMessage(e));
					return;
				}
			}

			// The request's "header" map is layered over the handshake request.
			RequestWrapper request = new RequestWrapper(_httpServletRequest, (Map<String, String>)req.get("header"));
			WebManager.setDesktop(request, desktop);
			// The sid must parse as an int, or the client gets an "Illegal message" alert; the
			// string itself becomes the request id and the ZK-SID header.
			String sid = req.get("sid").toString();
			try {
				Integer.parseInt(sid);
			} catch (NumberFormatException e) {
				responseError("Illegal message");
				return;
			}

			//timer requests count as keep-alive only if configured so
			final WebApp wapp = desktop.getWebApp();
			final Configuration config = wapp.getConfiguration();
			// keepAlive turns true at the first request that is neither "dummy" nor, with timer
			// keep-alive off, "onTimer". Example: [dummy, onTimer] with it off stays false;
			// [dummy, onClick] becomes true at onClick.
			boolean keepAlive = false;
			try {
				final boolean timerKeepAlive = config.isTimerKeepAlive();
				for (final Iterator it = aureqs.iterator(); it.hasNext();) {
					final AuRequest aureq = (AuRequest)it.next();
					final String cmdId = aureq.getCommand();

					//The following two commands are
					//not counted as a keep-alive request
					if (!timerKeepAlive && "onTimer".equals(cmdId)
							|| "dummy".equals(cmdId)) {
						continue; //ignore
					}

					keepAlive = true;
					break; //consider only one request
				}
			} catch (Throwable ex) {
				log.warn("", ex);
				responseError(Exceptions.getMessage(ex));
				return;
			}

			// Checked after the keep-alive scan but before the session is notified, so an empty
			// batch only produces an alert.
			if (aureqs.isEmpty()) {
				final String errmsg = "Illegal request: cmd required";
				log.debug(errmsg);
				responseError(errmsg);
				return;
			}

			Object old = null;
			try {
				((SimpleSession)_session).notifyClientRequest(keepAlive);
				final WSAuWriter out = new WSAuWriter();
				final ResponseWrapper response = new ResponseWrapper(_httpServletResponse);
				// The returned previous locale state is handed back to I18Ns.cleanup in the outer
				// finally.
				old = I18Ns.setup(_session, request, response,
						"UTF-8");
				final ExecutionImpl exec = new ExecutionImpl(_ctx, request,
						response, desktop, null);
				exec.setRequestId(sid);
				SessionsCtrl.setCurrent(_session);
				try {
					// The writer is opened on this endpoint before the update so output goes over
					// the socket; an activation timeout sets ZK-Error 5502, out-of-sequence 5501,
					// anything else status 500, and the inner finally always closes the writer.
					out.open(this, response);
					response.setHeader("ZK-SID", sid);
					response.setStatus(HttpServletResponse.SC_OK);
					((WebAppCtrl)wapp).getUiEngine().execUpdate(exec, aureqs, out);
				} catch (ActivationTimeoutException ex) { //lock failed
					log.warn(ex.getMessage());
					response.setHeader("ZK-Error", "5502");
				} catch (RequestOutOfSequenceException ex) {
					log.warn(ex.getMessage());
					response.setHeader("ZK-Error", "5501");
				} catch (Exception e) {
					//internal error
					log.error("", e);
					response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				} finally {
					out.close(this, response);
				}
			} finally {
				// Clears the current session and, if the ZK session was invalidated during the
				// request, closes the socket with "Idle Timeout".
				SessionsCtrl.setCurrent((org.zkoss.zk.ui.Session) null);
				if (((SimpleSession) _session).isInvalidated()) {
					wsession.close(new CloseReason(CloseReason.CloseCodes.GOING_AWAY, "Idle Timeout"));
				}
				I18Ns.cleanup(request, old);
				request.removeAllAttributes();
			}
		}
	}

	private void responseDesktopTimeout(String message) throws ServletException, IOException {
		// The header map from the message is reused so the reply carries the same request headers.
		JSONObject req = (JSONObject) JSONValue.parse(message);
		RequestWrapper request = new RequestWrapper(_httpServletRequest, (Map<String, String>)req.get("header"));
		WSAuWriter out = new WSAuWriter();
		ResponseWrapper response = new ResponseWrapper(_httpServletResponse);
		final WebApp wapp = WebApps.getCurrent();
		try {
			AuResponse auResp = null;

			String uri = null;
			URIInfo ui = wapp != null ?
					wapp.getConfiguration().getTimeoutURI(null): null;
			uri = ui != null ? ui.uri: null;
			// A configured timeout URI wins: the client is redirected, with an empty URI sent
			// unencoded; otherwise it receives an obsolete-desktop notice.
			if (uri != null) {
				if (!uri.isEmpty()) {
					uri = Encodes.encodeURL(wapp.getServletContext(), request, response, uri);
				}
				auResp = new AuSendRedirect(uri, null);
			} else {
				String msg = wapp != null ?
						wapp.getConfiguration().getTimeoutMessage(null): null;
				//desktop may already been destroyed
				//so use the id kept on desktop construction phase
				final String dtid = _desktop != null ? _desktop.getId() : null;
				// A "label:" prefix names a label key, resolved with the desktop id as argument; a
				// missing label falls back to the standard obsolete-page message.
				if (msg != null && msg.startsWith("label:")) {
					final String key = msg.substring(6);
					msg = Labels.getLabel(key, new Object[]{dtid});
					if (msg == null) {
						log.warn("Label not found, {}", key);
					}
				}
				if (msg == null) {
					msg = Messages.get(MZk.UPDATE_OBSOLETE_PAGE, dtid);
				}
				auResp = new AuObsolete(dtid, msg);
			}
			// Status 302 with a Location header, empty when no URI applies; the writer is closed
			// in the finally even if writing fails.
			response.setHeader("Location", uri == null ? "" : uri);
			response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
			out.open(this, response);
			out.write(auResp);
		} finally {
			out.close(this, response);
		}
	}

	/**
	 * Sends a single alert command without a response wrapper.
	 */
	private void responseError(String errmsg) throws IOException {
		WSAuWriter out = new WSAuWriter();
		out.open(this, null);
		out.write(new AuAlert(errmsg, true));
		out.close(this, null);
	}

	protected void sendText(String text) throws IOException {
		// The lock keeps pings and other sends from interleaving; on a closed session the text is
		// dropped.
		_lock.lock();
		try {
			if (_wsession.isOpen()) {
				if (_useAsyncRemote) {
					_wsession.getAsyncRemote().sendText(text);
				} else {
					try {
						_wsession.getBasicRemote().sendText(text);
					} catch (IllegalStateException e) {
						// The async remote takes over after the blocking remote throws
						// IllegalStateException, and the flag keeps it for later sends.
						_wsession.getAsyncRemote().sendText(text);
						_useAsyncRemote = true;
					}
				}
			}
		} finally {
			_lock.unlock();
		}
	}

	protected void setWebSocketServerPush(WebSocketServerPush wssp) {
		_wssp = wssp;
	}

	static void shutdownPingExecutor() {
		// no executor exists when pinging is disabled
		if (PING_EXECUTOR != null) {
			// After shutdown, the shared executor rejects new schedules.
			PING_EXECUTOR.shutdown();
		}
	}
}
