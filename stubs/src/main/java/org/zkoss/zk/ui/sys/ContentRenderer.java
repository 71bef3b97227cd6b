/* Stand-in for the host framework's org.zkoss.zk.ui.sys.ContentRenderer: receives a component's rendered properties;
 * every value given is sent, null and false included. */
package org.zkoss.zk.ui.sys;

import java.io.IOException;

public interface ContentRenderer {
	void render(String name, Object value) throws IOException;
	void render(String name, boolean value) throws IOException;
}
