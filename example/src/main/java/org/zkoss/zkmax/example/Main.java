package org.zkoss.zkmax.example;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;

import org.zkoss.zkmax.ui.comet.CometAsyncServlet;
import org.zkoss.zkmax.ui.http.EmbeddedServlet;

/**
 * Starts embedded Tomcat on 127.0.0.1 (port: system property "port", default 8080) and does
 * the host's part: it registers the project's servlets, filter and WebSocket endpoint.
 */
public class Main {
	public static void main(String[] args) throws Exception {
		final Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(new File(System.getProperty("java.io.tmpdir"), "zkmax-example").getAbsolutePath());
		tomcat.setHostname("127.0.0.1");
		tomcat.setPort(Integer.getInteger("port", 8080));
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		final Context ctx = tomcat.addContext("", null);
		Tomcat.addServlet(ctx, "embedded", new EmbeddedServlet());
		ctx.addServletMappingDecoded("/zkmax/embedded.js", "embedded");
		final Wrapper comet = Tomcat.addServlet(ctx, "comet", new CometAsyncServlet());
		comet.setAsyncSupported(true);
		comet.setLoadOnStartup(1); // its init() marks the async comet installed
		ctx.addServletMappingDecoded("/zkcomet/*", "comet");
		tomcat.start();
		System.out.println("Listening on http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/");
		tomcat.getServer().await();
	}
}
