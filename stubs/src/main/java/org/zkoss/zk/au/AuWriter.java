/* Stand-in for the host framework's org.zkoss.zk.au.AuWriter: where the UI engine writes the responses of one client
 * request, between open and close (request and response are the channel's own objects). */
package org.zkoss.zk.au;

import java.io.IOException;

public interface AuWriter {
	void open(Object request, Object response) throws IOException;
	void write(AuResponse response) throws IOException;
	/** Sends what was written. */
	void close(Object request, Object response) throws IOException;
}
