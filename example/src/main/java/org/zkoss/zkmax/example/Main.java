package org.zkoss.zkmax.example;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;

import org.zkoss.zk.ui.http.PageServlet;
import org.zkoss.zk.ui.http.WebManager;
import org.zkoss.zk.ui.util.Configuration;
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
		tomcat.setBaseDir(new File(System.getProperty("java.io.tmpdir"), "zkmax-example").getAbsolutePath());
		tomcat.setHostname("127.0.0.1");
		tomcat.setPort(Integer.getInteger("port", 8080));
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		final Context ctx = tomcat.addContext("", null);
		Tomcat.addServlet(ctx, "embedded", new EmbeddedServlet());
		ctx.addServletMappingDecoded("/zkmax/embedded.js", "embedded");
		Tomcat.addServlet(ctx, "page", new PageServlet(page -> {
			final Cardlayout cards = new Cardlayout();
			cards.appendChild(new Label("first card"));
			cards.appendChild(new Label("second card"));
			cards.setPage(page);
		}));
		ctx.addServletMappingDecoded("/page/*", "page");
		final Configuration config = new WebManager(ctx.getServletContext()).getWebApp().getConfiguration();
		config.addListener(EmbeddedDesktopInit.class);
		config.addListener(DesktopRecycle.class);
		final Wrapper comet = Tomcat.addServlet(ctx, "comet", new CometAsyncServlet());
		comet.setAsyncSupported(true);
		comet.setLoadOnStartup(1); // its init() marks the async comet installed
		ctx.addServletMappingDecoded("/zkcomet/*", "comet");
		tomcat.start();
		System.out.println("Listening on http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/");
		tomcat.getServer().await();
	}
}
