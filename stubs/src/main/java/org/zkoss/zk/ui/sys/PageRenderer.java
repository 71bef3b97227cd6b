/* Stand-in for the host framework's PageRenderer: writes a whole page to the response. */
package org.zkoss.zk.ui.sys;

import java.io.IOException;
import java.io.Writer;

import org.zkoss.zk.ui.Page;

public interface PageRenderer {
	void render(Page page, Writer out) throws IOException;
}
