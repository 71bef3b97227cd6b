// Stand-in for the host framework's file utilities: reads a whole stream and closes streams quietly.
package org.zkoss.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class Files {
	public static byte[] readAll(InputStream in) throws IOException {
		return in.readAllBytes();
	}

	public static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ex) {
				// closing is best effort
			}
		}
	}
}
