package org.zkoss.zkmax.example;

import java.io.File;

import jakarta.servlet.ServletException;
import jakarta.websocket.DeploymentException;
import jakarta.websocket.server.ServerContainer;
import jakarta.websocket.server.ServerEndpointConfig;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.websocket.server.WsSci;

import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.http.PageServlet;
import org.zkoss.zk.ui.http.WebManager;
import org.zkoss.zk.ui.http.ZKWebSocket;
import org.zkoss.zk.ui.util.Configuration;
import org.zkoss.zkmax.au.websocket.WebSocketEndPoint;
import org.zkoss.zkmax.au.websocket.WebSocketFilter;
import org.zkoss.zkmax.au.websocket.WebSocketServerPush;
import org.zkoss.zkmax.init.EmbeddedDesktopInit;
import org.zkoss.zkmax.ui.comet.CometAsyncServlet;
import org.zkoss.zkmax.ui.http.EmbeddedServlet;
import org.zkoss.zkmax.ui.util.DesktopRecycle;
import org.zkoss.zkmax.zul.Cardlayout;
import org.zkoss.zul.Label;

/**
 * Starts embedded Tomcat on 127.0.0.1 (port: system property "port", default 8080) and does
 * the host's part: it registers the project's servlets, filter and WebSocket endpoint, and the
 * host's page servlet (at /page/*) with the listeners an application configures.
 */
public class Main {
	public static void main(String[] args) throws Exception {
		final Tomcat tomcat = new Tomcat();
		// Tomcat keeps its work files under this base directory, in the JVM temp directory.
		tomcat.setBaseDir(new File(System.getProperty("java.io.tmpdir"), "zkmax-example").getAbsolutePath());
		tomcat.setHostname("127.0.0.1");
		tomcat.setPort(Integer.getInteger("port", 8080));
		// setHostname only names the host; this property binds the connector, so the server
		// accepts only local connections.
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		// The empty path makes this the root context, and the null docBase means there is no
		// document directory on disk.
		final Context ctx = tomcat.addContext("", null);
		Tomcat.addServlet(ctx, "embedded", new EmbeddedServlet());
		ctx.addServletMappingDecoded("/zkmax/embedded.js", "embedded");
		Tomcat.addServlet(ctx, "page", new PageServlet(page -> {
			final Cardlayout cards = new Cardlayout();
			final Label first = new Label("first card");
			cards.appendChild(first);
			cards.appendChild(new Label("second card"));
			cards.setPage(page);
			// the application's part: server push, and on onChange an answer at once and a worker's change pushed
			final Desktop desktop = page.getDesktop();
			desktop.enableServerPush(true);
			cards.addEventListener("onChange", evt -> {
				first.setValue("chosen: " + cards.getSelectedIndex());
				new Thread(() -> {
					try {
						// activate blocks until this thread may access the desktop, and every
						// successful activate needs the matching deactivate in finally, or the
						// desktop stays locked.
						Executions.activate(desktop);
						try {
							cards.setOrient(cards.isVertical() ? "horizontal" : "vertical");
						} finally {
							Executions.deactivate(desktop);
						}
					} catch (InterruptedException ex) {
						// The interrupt flag is restored so the thread still reports the
						// interruption.
						Thread.currentThread().interrupt();
					}
				}).start();
			});
		}));
		ctx.addServletMappingDecoded("/page/*", "page");
		// These are set before tomcat.start(), so they are in place before any request creates a
		// desktop.
		final Configuration config = new WebManager(ctx.getServletContext()).getWebApp().getConfiguration();
		config.addListener(EmbeddedDesktopInit.class);
		config.addListener(DesktopRecycle.class);
		config.setServerPushClass(WebSocketServerPush.class);
		// the WebSocket AU channel: the filter on the handshake path and the end point, with the host's configurator
		ctx.addServletContainerInitializer(new WsSci(), null);
		ctx.addServletContainerInitializer((c, sctx) -> {
			try {
				((ServerContainer) sctx.getAttribute(ServerContainer.class.getName())).addEndpoint(ServerEndpointConfig
					.Builder.create(WebSocketEndPoint.class, "/zkws").configurator(new ZKWebSocket()).build());
			} catch (DeploymentException ex) {
				// onStartup may throw only ServletException, so a failed endpoint deployment is
				// wrapped, and context start then fails.
				throw new ServletException(ex);
			}
		}, null);
		final FilterDef wsFilter = new FilterDef();
		wsFilter.setFilterName("websocket");
		wsFilter.setFilter(new WebSocketFilter());
		ctx.addFilterDef(wsFilter);
		final FilterMap wsMap = new FilterMap();
		wsMap.setFilterName("websocket");
		wsMap.addURLPattern("/zkws");
		ctx.addFilterMap(wsMap);
		Tomcat.addServlet(ctx, "default", new DefaultServlet()); //filters run only on a path that has a servlet
		ctx.addServletMappingDecoded("/", "default");
		final Wrapper comet = Tomcat.addServlet(ctx, "comet", new CometAsyncServlet());
		// Async support must be on for this servlet to use asynchronous requests.
		comet.setAsyncSupported(true);
		comet.setLoadOnStartup(1); // its init() marks the async comet installed
		ctx.addServletMappingDecoded("/zkcomet/*", "comet");
		tomcat.start();
		// getLocalPort reports the bound port, so with -Dport=0 this prints the port actually
		// chosen.
		System.out.println("Listening on http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/");
		// Blocks the main thread until the server is shut down, which keeps the JVM running.
		tomcat.getServer().await();
	}
}
