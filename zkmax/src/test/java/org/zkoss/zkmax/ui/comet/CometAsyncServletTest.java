/*
 * Tests the asynchronous comet servlet over real HTTP against an embedded Tomcat bound to the
 * loopback address. A /desktop servlet creates a desktop holding one label in the caller's
 * session, enables comet server push unless ?nopush is given, and answers with the desktop id. The
 * tests then POST to /zkcomet with that id and read the comet headers. The client keeps cookies,
 * so the comet requests share the session that /desktop created. The label and the render
 * responses are kept in static maps by desktop id, so the test thread can reach what the servlet
 * thread made.
 */
package org.zkoss.zkmax.ui.comet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.zkoss.zkmax.LoopbackTomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.http.SimpleSession;
import org.zkoss.zk.ui.http.WebManager;
import org.zkoss.zk.ui.impl.SimpleHost;
import org.zkoss.zk.ui.sys.DesktopCtrl;
import org.zkoss.zul.Label;

class CometAsyncServletTest {
	/**
	 * Both maps are written on Tomcat's request threads and read on the test thread, hence the
	 * concurrent maps.
	 */
	private static final Map<String, Label> labels = new ConcurrentHashMap<>();
	private static final Map<String, String> responses = new ConcurrentHashMap<>();
	private static Tomcat tomcat;
	private static String base;
	/**
	 * The cookie manager carries the session cookie from /desktop to the later /zkcomet requests.
	 */
	private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	@BeforeAll
	static void start() throws Exception {
		tomcat = LoopbackTomcat.create();
		final Context ctx = tomcat.addContext("", null);
		// The initializer sets up the web manager before the comet servlet is installed in the
		// same servlet context.
		ctx.addServletContainerInitializer((c, sc) -> {
			new WebManager(sc);
			CometAsyncServlet.install(sc);
		}, null);
		// the host's part: a desktop showing a label in the request's session (?nopush: without server push)
		Tomcat.addServlet(ctx, "desktop", new HttpServlet() {
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				final SimpleHost host = new SimpleHost((SimpleSession) WebManager.getSession(req.getServletContext(), req));
				final Label label = new Label("a");
				host.render(label);
				if (req.getParameter("nopush") == null)
					((DesktopCtrl) host.getDesktop()).enableServerPush(new CometServerPush());
				// The responses are saved before the host is closed, while they still hold the
				// start call written at render time.
				responses.put(host.getDesktop().getId(), host.responses().toString());
				host.close();
				labels.put(host.getDesktop().getId(), label);
				resp.getWriter().write(host.getDesktop().getId());
			}
		});
		ctx.addServletMappingDecoded("/desktop", "desktop");
		tomcat.start();
		base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	private String desktop(String query) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(base + "/desktop" + query)).build(),
			HttpResponse.BodyHandlers.ofString()).body();
	}

	/**
	 * The client is a parameter so that a client without cookies, and therefore without a session,
	 * can be used.
	 */
	private CompletableFuture<HttpResponse<String>> comet(HttpClient client, String query) {
		return client.sendAsync(HttpRequest.newBuilder(URI.create(base + "/zkcomet" + query))
			.POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * The error code is read from the ZK-Comet-Error header, and null means the header was absent.
	 */
	private String error(String query) throws Exception {
		return comet(client, query).get(5, TimeUnit.SECONDS).headers().firstValue("ZK-Comet-Error").orElse(null);
	}

	@Test
	void heldRequestGetsTheWorkersChange() throws Exception {
		final String dtid = desktop("");
		final Label label = labels.get(dtid);
		final Desktop desktop = label.getDesktop();
		assertTrue(responses.get(dtid).contains("zkmax.cmsp.start('" + dtid + "'"), responses.get(dtid)); // async comet
		final CompletableFuture<HttpResponse<String>> held = comet(client, "?dtid=" + dtid);
		assertTrue(Executions.activate(desktop, 5000)); // once the request is held
		try {
			// While the first request is held, a second request for the same desktop is refused
			// with "Busy".
			assertEquals("Busy", error("?dtid=" + dtid));
			label.setValue("b");
		} finally {
			Executions.deactivate(desktop);
		}
		// Once the desktop is deactivated, the held request completes with the label update as a
		// setAttr command.
		final HttpResponse<String> res = held.get(5, TimeUnit.SECONDS);
		assertEquals(200, res.statusCode());
		assertTrue(res.body().contains("[\"setAttr\",[\"" + label.getUuid() + "\",\"value\",\"b\"]]"), res.body());
		// No ZK-Comet header means the client is not asked to come back at once.
		assertTrue(res.headers().firstValue("ZK-Comet").isEmpty());

		// a task scheduled meanwhile: the answer asks the client to come again at once
		final CompletableFuture<HttpResponse<String>> next = comet(client, "?dtid=" + dtid);
		assertTrue(Executions.activate(desktop, 5000));
		// The task only needs to be scheduled; its empty listener does nothing when it runs.
		Executions.schedule(desktop, e -> {}, new Event("onTask"));
		Executions.deactivate(desktop);
		assertEquals("echo", next.get(5, TimeUnit.SECONDS).headers().firstValue("ZK-Comet").orElse(null));
	}

	@Test
	void errorAnswers() throws Exception {
		// A fresh client sends no session cookie, so the answer is a ZK-Error of 410 rather than a
		// comet error.
		final HttpResponse<String> res = comet(HttpClient.newHttpClient(), "?dtid=x").get(5, TimeUnit.SECONDS);
		assertEquals("410", res.headers().firstValue("ZK-Error").orElse(null)); // no session
		final String dtid = desktop("?nopush");
		// A request without a dtid, one naming an unknown desktop, and one for a desktop without
		// server push each get a different error code.
		assertEquals("DesktopID", error(""));
		assertEquals("DesktopUnavailable", error("?dtid=nope"));
		assertEquals("Disabled", error("?dtid=" + dtid));
	}
}
