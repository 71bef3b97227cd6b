package org.zkoss.zkmax;

import java.io.IOException;
import java.nio.file.Files;

import org.apache.catalina.startup.Tomcat;

/** The tests' embedded Tomcat: 127.0.0.1 on a free port, with a temporary base folder. */
public class LoopbackTomcat {
	public static Tomcat create() throws IOException {
		final Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		tomcat.setHostname("127.0.0.1");
		tomcat.setPort(0); // before getConnector(), which creates the connector with the port set so far
		// Binds the connector to the loopback address only; setHostname names the host, not the
		// listening address.
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		return tomcat;
	}
}
