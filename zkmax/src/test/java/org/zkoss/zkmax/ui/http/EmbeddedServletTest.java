/*
 * Serves EmbeddedServlet from an embedded Tomcat bound to the loopback address and checks that GET
 * /embedded.js returns the client script as JavaScript.
 */
package org.zkoss.zkmax.ui.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.zkoss.zkmax.LoopbackTomcat;
import org.junit.jupiter.api.Test;

class EmbeddedServletTest {
	@Test
	void servesTheClientScript() throws Exception {
		final Tomcat tomcat = LoopbackTomcat.create();
		final Context ctx = tomcat.addContext("", null);
		Tomcat.addServlet(ctx, "embedded", new EmbeddedServlet());
		// The servlet is mapped only to /embedded.js, which is the path the request below asks
		// for.
		ctx.addServletMappingDecoded("/embedded.js", "embedded");
		tomcat.start();
		try {
			final HttpResponse<String> res = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
				URI.create("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/embedded.js")).build(),
				HttpResponse.BodyHandlers.ofString());
			assertEquals(200, res.statusCode());
			// startsWith allows a charset parameter after the media type.
			assertTrue(res.headers().firstValue("Content-Type").get().startsWith("text/javascript"));
			assertTrue(res.body().contains("zEmbedded._loadJavaScripts = function (info, list)"));
		} finally {
			tomcat.stop();
			tomcat.destroy();
		}
	}
}
