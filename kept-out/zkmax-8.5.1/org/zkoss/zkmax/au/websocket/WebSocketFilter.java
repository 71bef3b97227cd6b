/*
 * Runs before the WebSocket handshake and finds the existing desktop named by the dtid parameter
 * in the current session, without creating a session. It stores a WSHandshakeRequest wrapper and
 * the raw response as desktop attributes, which the endpoint reads when the socket opens. A
 * request with no HTTP session, no ZK session or no matching desktop passes through unchanged.
 */
package org.zkoss.zkmax.au.websocket;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.http.SimpleSession;

/**
 * For the ease of implementing the handshake request.
 *
 */
public class WebSocketFilter implements Filter {

	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		
		// look up an existing desktop only, without creating a new one
		final HttpSession httpSession = ((HttpServletRequest) request).getSession(false);
		final SimpleSession session = httpSession == null ? null
				: (SimpleSession) httpSession.getAttribute("javax.zkoss.zk.ui.Session");
		final Desktop desktop = session == null ? null
				: session.getDesktopCache().getDesktopIfAny(request.getParameter("dtid"));
		// Each handshake overwrites both attributes, so the latest connection's request and
		// response are kept.
		if (desktop != null) {
			desktop.setAttribute("org.zkoss.zkmax.ui.websocket.handshakeHttpServletRequest", new WSHandshakeRequest((HttpServletRequest) request));
			desktop.setAttribute("org.zkoss.zkmax.ui.websocket.handshakeHttpServletResponse", response); 
		}
		chain.doFilter(request, response);
	}

	public void init(FilterConfig filterConfig) throws ServletException {
	}

}
