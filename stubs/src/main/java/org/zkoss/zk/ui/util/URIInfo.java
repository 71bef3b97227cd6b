/* Stand-in for the host framework's org.zkoss.zk.ui.util.URIInfo: a URI from the configuration. */
package org.zkoss.zk.ui.util;

public class URIInfo {
	public final String uri;

	public URIInfo(String uri) {
		this.uri = uri;
	}
}
