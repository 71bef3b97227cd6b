/* Stand-in for the host framework's org.zkoss.util.media.Media: a named piece of content (binary or text), such as an upload. */
package org.zkoss.util.media;

import java.io.InputStream;

public interface Media {
	String getName();
	String getFormat();
	String getContentType();
	boolean isBinary();
	boolean inMemory();
	byte[] getByteData();
	String getStringData();
	InputStream getStreamData();
}
