/* Stand-in for the host framework's ZKWebSocket: the configurator of the WebSocket end point (at the handshake it
 * keeps the container's session with the connection) and the link from a connection to the desktop named by its
 * "dtid" parameter, looked up in the session's desktop cache. */
package org.zkoss.zk.ui.http;

import java.util.List;

import jakarta.servlet.http.HttpSession;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.HandshakeResponse;
import jakarta.websocket.Session;
import jakarta.websocket.server.HandshakeRequest;
import jakarta.websocket.server.ServerEndpointConfig;

import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.sys.SessionsCtrl;

public class ZKWebSocket extends ServerEndpointConfig.Configurator {
	private static final String HTTP_SESSION = "org.zkoss.zk.ui.http.ZKWebSocket.httpSession",
		SESSION = "org.zkoss.zk.ui.http.ZKWebSocket.session", DTID = "org.zkoss.zk.ui.http.ZKWebSocket.dtid";

	public void modifyHandshake(ServerEndpointConfig sec, HandshakeRequest request, HandshakeResponse response) {
		sec.getUserProperties().put(HTTP_SESSION, request.getHttpSession());
	}

	/** Ties the connection to its session and desktop id; IllegalStateException if the handshake had no session. */
	public static void initZkDesktop(Session wsession, EndpointConfig config) {
		final Object hsess = config.getUserProperties().get(HTTP_SESSION);
		final Object sess = hsess instanceof HttpSession ? ((HttpSession) hsess).getAttribute(SessionsCtrl.ATTR_SESSION) : null;
		if (!(sess instanceof SimpleSession))
			throw new IllegalStateException("No session");
		wsession.getUserProperties().put(SESSION, sess);
		final List<String> dtid = wsession.getRequestParameterMap().get("dtid");
		if (dtid != null && !dtid.isEmpty())
			wsession.getUserProperties().put(DTID, dtid.get(0));
	}

	/** The desktop of the connection, or null if there is none (or it was removed). */
	public static Desktop getDesktop(Session wsession) {
		final SimpleSession sess = (SimpleSession) wsession.getUserProperties().get(SESSION);
		return sess != null ? sess.getDesktopCache().getDesktopIfAny((String) wsession.getUserProperties().get(DTID)) : null;
	}
}
