/*
 * Runs on the HTTP handshake that opens a WebSocket. It finds the ZK desktop through the session's
 * ZK session and the "dtid" parameter. It stores a WSHandshakeRequest and the response as desktop
 * attributes, which WebSocketEndPoint.onOpen reads. It then passes on the request with an extra
 * connection_uuid parameter.
 */
package org.zkoss.zkmax.au.websocket;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpSession;

import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.http.SimpleSession;
import org.zkoss.zk.ui.sys.DesktopCache;

public class WebSocketFilter implements Filter {
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        //Nothing to do
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // The no-argument getSession creates a session if there is none.
        HttpSession httpSession = ((HttpServletRequest) request).getSession();
        Desktop desktop = null;
        if (httpSession != null) {
            SimpleSession session = (SimpleSession) httpSession.getAttribute("javax.zkoss.zk.ui.Session");
            if (session != null) {
                DesktopCache desktopCache = session.getDesktopCache();
                if (desktopCache != null) {
                    desktop = desktopCache.getDesktopIfAny(request.getParameter("dtid"));
                }
            }
        }
        // If any lookup step gives null, no attributes are stored, and onOpen will then find no
        // desktop and close the socket.
        if (desktop != null) {
            desktop.setAttribute("org.zkoss.zkmax.ui.websocket.handshakeHttpServletRequest", createWSHandshakeRequest(request));
            desktop.setAttribute("org.zkoss.zkmax.ui.websocket.handshakeHttpServletResponse", response);
        }

        // add UUID to connection
        ServletRequest wrappedRequest = new HttpServletRequestWrapper((HttpServletRequest) request) {
            @Override
            public Map<String, String[]> getParameterMap() {
                Map<String, String[]> parameterMap = new HashMap<String, String[]>(super.getParameterMap());
                // The servlet parameter map cannot be changed, so it is copied first. A new UUID
                // is made on each call, so two calls return different values.
                parameterMap.put("connection_uuid", new String[]{UUID.randomUUID().toString()});
                return Collections.unmodifiableMap(parameterMap);
            }
        };

        chain.doFilter(wrappedRequest, response);
    }

    @Override
    public void destroy() {
        //Nothing to do
    }

    /**
     * Protected so a subclass can supply its own handshake request object.
     */
    protected WSHandshakeRequest createWSHandshakeRequest(ServletRequest request) {
        return new WSHandshakeRequest((HttpServletRequest) request);
    }
}
