/* Stand-in for the host framework's org.zkoss.zk.ui.util.Configuration: the web application's settings. */
package org.zkoss.zk.ui.util;

public class Configuration {
	private int _maxUploadSize = -1;

	/** The largest upload in KB; negative means no limit (the stand-in's default). */
	public int getMaxUploadSize() {
		return _maxUploadSize;
	}

	public void setMaxUploadSize(int size) {
		_maxUploadSize = size;
	}
}
