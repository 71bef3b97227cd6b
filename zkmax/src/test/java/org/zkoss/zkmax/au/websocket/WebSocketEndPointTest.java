/*
 * Runs Tomcat with WebSocketEndPoint at /zkws behind WebSocketFilter, the comet servlet, and a
 * page servlet that builds a two-label Cardlayout with server push enabled, with
 * WebSocketServerPush as the push class. Each test GETs the page, opens a WebSocket carrying that
 * page's desktop id, sends AU requests as JSON text and checks the JSON replies and the plain-text
 * control messages. The tests share one Tomcat and one cookie-keeping HttpClient, so they share a
 * session; _card always holds the layout of the page loaded last.
 */
package org.zkoss.zkmax.au.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jakarta.websocket.server.ServerContainer;
import jakarta.websocket.server.ServerEndpointConfig;

import org.apache.catalina.Context;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.zkoss.zkmax.LoopbackTomcat;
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
import org.zkoss.zk.ui.http.PageServlet;
import org.zkoss.zk.ui.http.SimpleSession;
import org.zkoss.zk.ui.http.WebManager;
import org.zkoss.zk.ui.http.ZKWebSocket;
import org.zkoss.zkmax.ui.comet.CometAsyncServlet;
import org.zkoss.zkmax.zul.Cardlayout;
import org.zkoss.zul.Label;

/** The WebSocket AU channel and server push against Tomcat, with Java's WebSocket client. */
class WebSocketEndPointTest {
	static {
		// Set before any test runs: a ping every second and a two-second timeout, which the
		// opening message reports as 1 and 2.
		System.setProperty("org.zkoss.zkmax.au.websocket.WebSocketEndPoint.pingIntervalSecond", "1");
		System.setProperty("org.zkoss.zkmax.au.websocket.WebSocketEndPoint.pingTimeoutSecond", "2");
	}
	private static Tomcat _tomcat;
	private static final HttpClient _http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	/**
	 * Written on the servlet thread that renders the page and read on the test thread, hence
	 * volatile.
	 */
	private static volatile Cardlayout _card;

	@BeforeAll
	static void start() throws Exception {
		_tomcat = LoopbackTomcat.create();
		final Context ctx = _tomcat.addContext("", null);
		// WsSci provides the ServerContainer that the next initializer reads from the servlet
		// context attribute to add the end point.
		ctx.addServletContainerInitializer(new WsSci(), null);
		ctx.addServletContainerInitializer((c, sctx) -> {
			CometAsyncServlet.install(sctx);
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
		// The filter covers exactly the end point's path.
		fm.addURLPattern("/zkws");
		ctx.addFilterMap(fm);
		Tomcat.addServlet(ctx, "default", new DefaultServlet());
		ctx.addServletMappingDecoded("/", "default");
		Tomcat.addServlet(ctx, "page", new PageServlet(page -> {
			final Cardlayout card = new Cardlayout();
			card.appendChild(new Label("a"));
			card.appendChild(new Label("b"));
			card.setPage(page);
			page.getDesktop().enableServerPush(true);
			_card = card;
		}));
		ctx.addServletMappingDecoded("/page", "page");
		// The server push class is set on the configuration before Tomcat starts.
		new WebManager(ctx.getServletContext()).getWebApp().getConfiguration().setServerPushClass(WebSocketServerPush.class);
		_tomcat.start();
	}

	@AfterAll
	static void stop() throws Exception {
		_tomcat.stop();
		_tomcat.destroy();
		// Stops the end point's ping executor after Tomcat is destroyed.
		WebSocketEndPoint.shutdownPingExecutor();
	}

	/** A client that answers pings (if pong) and queues the other messages. */
	static class Client implements WebSocket.Listener {
		final BlockingQueue<String> msgs = new LinkedBlockingQueue<>();
		final CompletableFuture<String> closed = new CompletableFuture<>();
		final StringBuilder part = new StringBuilder();
		/**
		 * The test thread clears it while the listener thread reads it.
		 */
		volatile boolean pong = true;
		WebSocket ws;

		/**
		 * Fragments build up in part until last. A complete "$2$" is a ping and gets "$3$" back
		 * while pong is true; anything else goes to the queue.
		 */
		public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
			part.append(data);
			if (last) {
				if (pong && "$2$".contentEquals(part))
					ws.sendText("$3$", true);
				else
					msgs.add(part.toString());
				part.setLength(0);
			}
			// Java's WebSocket client delivers no further messages until request is called again.
			ws.request(1);
			return null;
		}
		public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
			closed.complete(code + " " + reason);
			return null;
		}
		String next() throws InterruptedException {
			// Waits at most five seconds; a null means nothing arrived and fails the test.
			final String m = msgs.poll(5, TimeUnit.SECONDS);
			assertNotNull(m, "no message");
			return m;
		}
		JSONObject send(String text) throws Exception {
			// Waits for the send to finish, then takes the next queued message as the reply, so
			// nothing else may be pending.
			ws.sendText(text, true).join();
			return (JSONObject) JSONValue.parse(next());
		}
	}

	/** GETs the page, then opens a WebSocket with its dtid; skips the opening message unless asked for it. */
	private static Client open(boolean skipOpening) throws Exception {
		final int port = _tomcat.getConnector().getLocalPort();
		final HttpResponse<String> page = _http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port
			+ "/page")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, page.statusCode());
		final Client c = new Client();
		// The desktop id comes from _card, which the page GET just set.
		c.ws = _http.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + port + "/zkws?dtid="
			+ _card.getDesktop().getId()), c).join();
		// The opening message holds the buffer size and ping settings checked in the first test.
		if (skipOpening)
			c.next();
		return c;
	}

	private static String au(String sid, String cmd, String data) {
		// data is embedded as a JSON string, so au("1","onChange","{\"selectedIndex\":1}") gives
		// "data_0":"{\"selectedIndex\":1}" aimed at the card's uuid.
		return "{\"sid\":\"" + sid + "\",\"header\":{},\"content\":{\"cmd_0\":\"" + cmd + "\",\"uuid_0\":\""
			+ _card.getUuid() + "\",\"data_0\":" + JSONValue.toJSONString(data) + "}}";
	}

	/** Activates the desktop in another thread, runs job and deactivates; false if the activation timed out. */
	private static boolean push(Desktop desktop, long timeout, Callable<?> job) throws Exception {
		// Activation happens on a pool thread; activate gives false if the desktop is not free
		// within timeout, and get caps the whole job at ten seconds.
		return CompletableFuture.supplyAsync(() -> {
			try {
				if (!Executions.activate(desktop, timeout))
					return false;
				job.call();
				Executions.deactivate(desktop);
				return true;
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
		}).get(10, TimeUnit.SECONDS);
	}

	@Test
	void auRequestRunsOnTheComponentAndItsResponsesComeBack() throws Exception {
		final Client c = open(false);
		assertEquals("{\"$ZKMAXTEXTMSGBUFFERSIZE$\":8192,\"$ZK_PING_INTERVAL$\":1,\"$ZK_PING_TIMEOUT$\":2}", c.next());
		_card.addEventListener("onChange", evt -> ((Cardlayout) evt.getTarget()).setOrient("vertical"));
		final String msg = au("1", "onChange", "{\"selectedIndex\":1}");
		// The first 30 characters are marked as a partial message; the server must join them with
		// the rest before running the request, and only then does the reply come.
		c.ws.sendText("$ZKPARTIALMESSAGE$" + msg.substring(0, 30), true).join();
		final JSONObject reply = c.send(msg.substring(30));
		assertEquals(200, reply.get("status"));
		// The sid of the request, "1", is returned in the ZK-SID header.
		assertEquals("{\"ZK-SID\":\"1\"}", JSONValue.toJSONString(reply.get("headers")));
		// Only the change made by the listener comes back; the selected index set from the request
		// data is not in the reply.
		assertEquals(List.of(List.of("setAttr", List.of(_card.getUuid(), "orient", "vertical"))), reply.get("rs"));
		assertEquals(1, _card.getSelectedIndex());
	}

	@Test
	void workerChangeArrivesOnTheSocket() throws Exception {
		final Client c = open(true);
		final Cardlayout card = _card;
		assertTrue(push(card.getDesktop(), 0, () -> {
			card.setSelectedIndex(1);
			return null;
		}));
		assertEquals("$ZKWS_ECHO$", c.next()); //the client answers with a request that fetches the change
		assertEquals(List.of(List.of("setAttr", List.of(card.getUuid(), "selectedIndex", 1))),
			c.send(au("2", "dummy", "{}")).get("rs"));
		// With a 300 ms timeout the worker cannot get the desktop until $ZKWS_READY$ is sent.
		assertFalse(push(card.getDesktop(), 300, () -> null)); //not before the client is ready again
		c.ws.sendText("$ZKWS_READY$", true).join();
		assertTrue(push(card.getDesktop(), 3000, () -> null));
	}

	@Test
	void workerStartedByARequestChangesTheDesktopAfterIt() throws Exception {
		final Client c = open(true);
		final Cardlayout card = _card;
		card.addEventListener("onChange", evt -> {
			CompletableFuture.runAsync(() -> {
				try {
					Executions.activate(card.getDesktop());
					card.setOrient("vertical");
					Executions.deactivate(card.getDesktop());
				} catch (InterruptedException ex) {
					throw new IllegalStateException(ex);
				}
			});
			Thread.sleep(300); //the worker waits for this request's execution to end
		});
		c.ws.sendText(au("6", "onChange", "{\"selectedIndex\":1}"), true).join();
		final List<String> two = List.of(c.next(), c.next()); //the reply, and the echo of the worker's end
		assertTrue(two.contains("$ZKWS_ECHO$"), two.toString());
		// indexOf gives 0 or 1, so 1 minus it picks the other message, the reply, which must not
		// carry the worker's orient change; that change comes with request 7.
		assertFalse(two.get(1 - two.indexOf("$ZKWS_ECHO$")).contains("orient"), two.toString());
		assertEquals(List.of(List.of("setAttr", List.of(card.getUuid(), "orient", "vertical"))),
			c.send(au("7", "dummy", "{}")).get("rs"));
	}

	@Test
	void pageForIe9GetsCometServerPush() throws Exception {
		final String base = "http://127.0.0.1:" + _tomcat.getConnector().getLocalPort();
		// An IE9 user agent, so this page gets comet server push instead of the WebSocket push.
		_http.send(HttpRequest.newBuilder(URI.create(base + "/page")).header("User-Agent",
			"Mozilla/4.0 (compatible; MSIE 9.0; Windows NT 6.1; Trident/5.0)").build(), HttpResponse.BodyHandlers.ofString());
		final HttpRequest comet = HttpRequest.newBuilder(URI.create(base + "/zkcomet/?dtid=" + _card.getDesktop().getId()))
			.POST(HttpRequest.BodyPublishers.noBody()).build();
		final List<CompletableFuture<HttpResponse<String>>> two = List.of(
			_http.sendAsync(comet, HttpResponse.BodyHandlers.ofString()), _http.sendAsync(comet, HttpResponse.BodyHandlers.ofString()));
		final HttpResponse<?> first = (HttpResponse<?>) CompletableFuture.anyOf(two.get(0), two.get(1)).get(5, TimeUnit.SECONDS);
		// Two comet requests for one desktop: one is answered at once with ZK-Comet-Error Busy,
		// whichever it is.
		assertEquals("Busy", first.headers().firstValue("ZK-Comet-Error").orElse(null));
		assertEquals(1, two.stream().filter(f -> !f.isDone()).count()); //the other one is held
	}

	@Test
	void errorAnswers() throws Exception {
		final Client c = open(true);
		// The sid "x" is refused with an alert alone, with no status or headers.
		assertEquals("{\"rs\":[[\"alert\",[\"Illegal message\",true]]]}", c.send(au("x", "onChange", "{}")).toString());
		assertEquals("{\"rs\":[[\"alert\",[\"Illegal request: cmd required\",true]]]}",
			c.send("{\"sid\":\"3\",\"content\":{}}").toString());
		// This JSON form of the echo request is answered with the plain "$ZKWS_ECHO$".
		c.ws.sendText("{\"$ZKWS_ECHO$\":true}", true).join();
		assertEquals("$ZKWS_ECHO$", c.next());
		final Desktop desktop = _card.getDesktop();
		((SimpleSession) desktop.getSession()).getDesktopCache().removeDesktop(desktop);
		final JSONObject gone = c.send(au("4", "onChange", "{}"));
		assertEquals(302, gone.get("status"));
		assertEquals("[[\"obsolete\",[\"" + desktop.getId() + "\",\"The page (" + desktop.getId()
			+ ") is obsolete; reload it to go on.\"]]]", JSONValue.toJSONString(gone.get("rs")));
		assertEquals("1001 Desktop destroyed", c.closed.get(5, TimeUnit.SECONDS));
	}

	@Test
	void busyDesktopAnswersActivationError() throws Exception {
		final Client c = open(true);
		final JSONObject[] reply = new JSONObject[1];
		// A 200 ms activation timeout for the request, reset to null in finally so other tests
		// keep the default.
		Library.setProperty("org.zkoss.zk.ui.activationTimeout", "200");
		try { //the request comes while a worker holds the desktop
			// The worker sends the request and waits for the reply while it still holds the
			// desktop, so the request can never activate it.
			assertTrue(push(_card.getDesktop(), 0, () -> reply[0] = c.send(au("5", "onChange", "{\"selectedIndex\":1}"))));
		} finally {
			Library.setProperty("org.zkoss.zk.ui.activationTimeout", null);
		}
		// The request gets error 5502 in its headers, and its selectedIndex of 1 is never applied.
		assertEquals("5502", ((Map<?, ?>) reply[0].get("headers")).get("ZK-Error"));
		assertEquals(0, _card.getSelectedIndex());
	}

	@Test
	void pingWithoutPongClosesTheSocket() throws Exception {
		final Client c = open(true);
		// With pong off, the ping reaches the queue unanswered, and the server closes the socket
		// within its two-second timeout.
		c.pong = false;
		assertEquals("$2$", c.next());
		assertEquals("1000 Pong Timeout", c.closed.get(5, TimeUnit.SECONDS));
	}
}
