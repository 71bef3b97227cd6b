/*
 * Runs an embedded Tomcat whose page servlet builds a Cardlayout with two labels, with
 * EmbeddedDesktopInit and DesktopRecycle added to the web app's configuration. It sends GET and
 * POST requests through an HttpClient that keeps cookies. One test checks that the embedding
 * parameters turn the answer into a script injecting the page, and that without them a plain HTML
 * page comes back. The other checks that a desktop the page gave up is handed again to the next
 * request for the same URI, but only once.
 */
package org.zkoss.zkmax;

import static org.junit.jupiter.api.Assertions.*;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zkoss.zk.ui.http.PageServlet;
import org.zkoss.zk.ui.http.WebManager;
import org.zkoss.zk.ui.util.Configuration;
import org.zkoss.zkmax.init.EmbeddedDesktopInit;
import org.zkoss.zkmax.ui.util.DesktopRecycle;
import org.zkoss.zkmax.zul.Cardlayout;
import org.zkoss.zul.Label;

/** The page servlet with EmbeddedDesktopInit and DesktopRecycle configured, over HTTP. */
class PagesHttpTest {
	private static Tomcat tomcat;
	private static String base;
	/**
	 * An instance field, so under JUnit's default lifecycle each test gets a new client with an
	 * empty cookie store.
	 */
	private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	@BeforeAll
	static void start() throws Exception {
		tomcat = LoopbackTomcat.create();
		final Context ctx = tomcat.addContext("", null);
		Tomcat.addServlet(ctx, "page", new PageServlet(page -> {
			final Cardlayout cards = new Cardlayout();
			cards.appendChild(new Label("one"));
			cards.appendChild(new Label("two"));
			cards.setPage(page);
		}));
		ctx.addServletMappingDecoded("/page/*", "page");
		// The configuration comes from a WebManager built on the context's servlet context, and
		// both listeners are added before Tomcat starts.
		final Configuration config = new WebManager(ctx.getServletContext()).getWebApp().getConfiguration();
		config.addListener(EmbeddedDesktopInit.class);
		config.addListener(DesktopRecycle.class);
		tomcat.start();
		// The connector was created with port 0, so the port actually bound is read after start.
		base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	private HttpResponse<String> get(String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	private String dtid(String path) throws Exception {
		// The optional backslash also matches the attribute when its quote is escaped, and the
		// group takes the word characters of the desktop id.
		final Matcher m = Pattern.compile("data-dtid=\\\\?\"(\\w+)").matcher(get(path).body());
		assertTrue(m.find());
		return m.group(1);
	}

	@Test
	void embeddedTokenAnswersTheScriptElseThePlainPage() throws Exception {
		// An embedding id and an absolute URL: the expected script injects the page under that id
		// and prefixes its CSS and JS sources with the URL.
		HttpResponse<String> r = get("/page/cards?_zEmbeddedID_=_zEmbeddedID_7&_zEmbeddedAbsURL_=http://zk.example.com/app/");
		assertEquals("text/javascript;charset=UTF-8", r.headers().firstValue("Content-Type").get());
		final String js = r.body();
		assertTrue(js.startsWith("zEmbedded['_z_loadZKContent__zEmbeddedID_7'] = function(){zEmbedded._injectDOM('_zEmbeddedID_7','"), js);
		// The page markup travels HTML-escaped, so the second label's value shows up as
		// &quot;two&quot;.
		assertTrue(js.contains("&quot;value&quot;:&quot;two&quot;"), js);
		assertTrue(js.contains("zEmbedded._loadStyleSheets([{\"href\":\"http://zk.example.com/app/zkau/web/zul/css/zk.css"), js);
		assertTrue(js.contains("\"zkSrc\":\"http://zk.example.com/app/zkau/web/js/zk.wpd"), js);
		assertTrue(js.contains("[{\"charset\":\"UTF-8\",\"src\":\"http://zk.example.com/app/zkau/web/js/zul.wpd"), js);

		// The placeholder URL makes the server put its own base address in zkHostURL.
		assertTrue(get("/page/cards?_zEmbeddedID_=_zEmbeddedID_8&_zEmbeddedAbsURL_=$fromZKEmbeddedScriptSrc$").body()
			.contains("\"zkHostURL\":\"" + base + "\""));
		// An id ending in "x", with no absolute URL, gets status 500.
		assertEquals(500, get("/page/cards?_zEmbeddedID_=_zEmbeddedID_x").statusCode());

		r = get("/page/cards");
		assertTrue(r.headers().firstValue("Content-Type").get().startsWith("text/html"));
		assertTrue(r.body().contains("<div data-dtid=\""), r.body());
		assertFalse(r.body().contains("zEmbedded"));
	}

	@Test
	void desktopLeftByThePageIsRecycledForTheSameUri() throws Exception {
		final String first = dtid("/page/recycle?x=1");
		final HttpResponse<String> rm = client.send(HttpRequest.newBuilder(URI.create(base + "/page/recycle"))
			.header("Content-Type", "application/x-www-form-urlencoded")
			.POST(HttpRequest.BodyPublishers.ofString("cmd=rmDesktop&dtid=" + first)).build(), HttpResponse.BodyHandlers.ofString());
		// 204: the desktop was removed and no body is sent.
		assertEquals(204, rm.statusCode());
		// Trace: desktop D for "?x=1" is left; "?x=2" is a different URI and gets a new desktop,
		// "?x=1" gets D back, and a second "?x=1" gets another new one because D was already
		// reused.
		assertNotEquals(first, dtid("/page/recycle?x=2"));
		assertEquals(first, dtid("/page/recycle?x=1"));
		assertNotEquals(first, dtid("/page/recycle?x=1"));
	}
}
