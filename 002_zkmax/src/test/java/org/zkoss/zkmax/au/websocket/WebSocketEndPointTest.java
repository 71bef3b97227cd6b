package org.zkoss.zkmax.au.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.websocket.server.ServerContainer;
import jakarta.websocket.server.ServerEndpointConfig;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.websocket.server.WsSci;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zkoss.json.JSONObject;
import org.zkoss.json.JSONValue;
import org.zkoss.lang.Library;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.Session;
import org.zkoss.zk.ui.http.ExecutionImpl;
import org.zkoss.zk.ui.http.WebManager;
import org.zkoss.zk.ui.http.ZKWebSocket;
import org.zkoss.zk.ui.impl.DesktopImpl;
import org.zkoss.zk.ui.impl.PageImpl;
import org.zkoss.zk.ui.sys.UiEngine;
import org.zkoss.zk.ui.sys.WebAppCtrl;
import org.zkoss.zkmax.zul.Cardlayout;
import org.zkoss.zul.Label;

class WebSocketEndPointTest {
	static {
		System.setProperty("org.zkoss.zkmax.au.websocket.WebSocketEndPoint.pingIntervalSecond", "1");
		System.setProperty("org.zkoss.zkmax.au.websocket.WebSocketEndPoint.pingTimeoutSecond", "1");
	}
	private static Tomcat _tomcat;
	private static final HttpClient _http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	private static Desktop _desktop;
	private static Cardlayout _card;

	/** TEMPORARY page servlet until the host's one lands. */
	static class PageServlet extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			final Session sess = WebManager.getSession(getServletContext(), req);
			final DesktopImpl dt = new DesktopImpl(sess, req.getServletPath(), req.getQueryString());
			((WebAppCtrl) sess.getWebApp()).getDesktopCache(sess).addDesktop(dt);
			final PageImpl page = new PageImpl(dt);
			final ExecutionImpl exec = new ExecutionImpl(getServletContext(), req, resp, dt, page);
			final UiEngine engine = ((WebAppCtrl) sess.getWebApp()).getUiEngine();
			engine.beginUpdate(exec);
			final Cardlayout card = new Cardlayout();
			card.appendChild(new Label("a"));
			card.appendChild(new Label("b"));
			card.setPage(page);
			dt.enableServerPush(true);
			resp.getWriter().print(JSONValue.toJSONString(((org.zkoss.zk.ui.sys.ComponentCtrl) card).redraw()));
			engine.endUpdate(exec);
			_desktop = dt;
			_card = card;
		}
	}

	@BeforeAll
	static void start() throws Exception {
		_tomcat = new Tomcat();
		_tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		_tomcat.setHostname("127.0.0.1");
		_tomcat.setPort(0);
		_tomcat.getConnector().setProperty("address", "127.0.0.1");
		final Context ctx = _tomcat.addContext("", null);
		ctx.addServletContainerInitializer(new WsSci(), null);
		ctx.addServletContainerInitializer((c, sctx) -> {
			new WebManager(sctx).getWebApp().getConfiguration().setServerPushClass(WebSocketServerPush.class);
			try {
				((ServerContainer) sctx.getAttribute(ServerContainer.class.getName())).addEndpoint(ServerEndpointConfig.Builder
					.create(WebSocketEndPoint.class, "/zkws").configurator(new ZKWebSocket()).build());
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
		}, null);
		final FilterDef fd = new FilterDef();
		fd.setFilterName("ws");
		fd.setFilter(new WebSocketFilter());
		ctx.addFilterDef(fd);
		final FilterMap fm = new FilterMap();
		fm.setFilterName("ws");
		fm.addURLPattern("/zkws");
		ctx.addFilterMap(fm);
		Tomcat.addServlet(ctx, "default", new org.apache.catalina.servlets.DefaultServlet());
		ctx.addServletMappingDecoded("/", "default");
		Tomcat.addServlet(ctx, "page", new PageServlet());
		ctx.addServletMappingDecoded("/page", "page");
		_tomcat.start();
	}

	@AfterAll
	static void stop() throws Exception {
		_tomcat.stop();
		_tomcat.destroy();
	}

	/** A client that answers pings (if pong) and queues the other messages. */
	static class Client implements WebSocket.Listener {
		final BlockingQueue<String> msgs = new LinkedBlockingQueue<>();
		final CompletableFuture<String> closed = new CompletableFuture<>();
		final StringBuilder part = new StringBuilder();
		boolean pong = true;
		WebSocket ws;

		public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
			part.append(data);
			if (last) {
				final String m = part.toString();
				part.setLength(0);
				if (pong && "$2$".equals(m))
					ws.sendText("$3$", true);
				else
					msgs.add(m);
			}
			ws.request(1);
			return null;
		}
		public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
			closed.complete(code + " " + reason);
			return null;
		}
		String next() throws InterruptedException {
			final String m = msgs.poll(5, TimeUnit.SECONDS);
			assertNotNull(m, "no message");
			return m;
		}
		JSONObject send(String text) throws Exception {
			ws.sendText(text, true).join();
			return (JSONObject) JSONValue.parse(next());
		}
	}

	private static Client open() throws Exception {
		final HttpResponse<String> page = _http.send(HttpRequest.newBuilder(URI.create(
			"http://127.0.0.1:" + _tomcat.getConnector().getLocalPort() + "/page")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, page.statusCode());
		final Client c = new Client();
		c.ws = _http.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + _tomcat.getConnector().getLocalPort()
			+ "/zkws?dtid=" + _desktop.getId()), c).join();
		return c;
	}

	private static String au(String sid, String cmd, String uuid, String data) {
		return "{\"sid\":\"" + sid + "\",\"header\":{},\"content\":{\"cmd_0\":\"" + cmd + "\",\"uuid_0\":\"" + uuid
			+ "\",\"data_0\":" + JSONValue.toJSONString(data) + "}}";
	}

	@Test
	void auRequestRunsOnComponent() throws Exception {
		final Client c = open();
		System.out.println("OPEN " + c.next());
		_card.addEventListener("onChange", evt -> ((Cardlayout) evt.getTarget()).setOrient("vertical"));
		final String msg = au("1", "onChange", _card.getUuid(), "{\"selectedIndex\":1}");
		c.ws.sendText("$ZKPARTIALMESSAGE$" + msg.substring(0, 20), true).join();
		final JSONObject reply = c.send(msg.substring(20));
		System.out.println("REPLY " + reply);
		assertEquals(1, _card.getSelectedIndex());
	}

	@Test
	void serverPush() throws Exception {
		final Client c = open();
		c.next();
		final Thread worker = new Thread(() -> {
			try {
				Executions.activate(_desktop);
				_card.setSelectedIndex(1);
				Executions.deactivate(_desktop);
			} catch (InterruptedException ex) {
			}
		});
		worker.start();
		assertEquals("$ZKWS_ECHO$", c.next());
		System.out.println("PUSH " + c.send(au("2", "dummy", "", "{}")));
		worker.join();
		final boolean[] got = new boolean[1];
		final Thread w2 = new Thread(() -> {
			try {
				got[0] = Executions.activate(_desktop, 300);
				if (got[0])
					Executions.deactivate(_desktop);
			} catch (InterruptedException ex) {
			}
		});
		w2.start(); w2.join();
		System.out.println("before ready: " + got[0]);
	}

	@Test
	void errors() throws Exception {
		final Client c = open();
		c.next();
		System.out.println("BADSID " + c.send(au("x", "onChange", _card.getUuid(), "{}")));
		System.out.println("NOCMD " + c.send("{\"sid\":\"3\",\"content\":{}}"));
		c.ws.sendText("{\"$ZKWS_ECHO$\":true}", true).join();
		System.out.println("ECHO " + c.next());
		// busy desktop
		Library.setProperty("org.zkoss.zk.ui.activationTimeout", "300");
		final Thread w = new Thread(() -> {
			try {
				Executions.activate(_desktop);
				Thread.sleep(1500);
				Executions.deactivate(_desktop);
			} catch (InterruptedException ex) {
			}
		});
		w.start();
		Thread.sleep(200);
		System.out.println("BUSY " + c.send(au("4", "onChange", _card.getUuid(), "{\"selectedIndex\":1}")));
		w.join();
		Library.setProperty("org.zkoss.zk.ui.activationTimeout", null);
		((DesktopImpl) _desktop).getSession();
		final Session sess = _desktop.getSession();
		((WebAppCtrl) sess.getWebApp()).getDesktopCache(sess).removeDesktop(_desktop);
		c.ws.sendText(au("5", "onChange", _card.getUuid(), "{}"), true).join();
		System.out.println("GONE " + c.msgs.poll(3, TimeUnit.SECONDS));
		System.out.println("CLOSED " + c.closed.get(3, TimeUnit.SECONDS));
	}

	@Test
	void pongTimeout() throws Exception {
		final Client c = open();
		c.pong = false;
		c.next();
		assertEquals("$2$", c.next());
		System.out.println("PONG " + c.closed.get(4, TimeUnit.SECONDS));
	}
}
