/* Stand-in for the host framework's org.zkoss.zk.ui.util.Configuration: the web application's settings (the stand-in
 * keeps one timeout URI and message for all device types). */
package org.zkoss.zk.ui.util;

public class Configuration {
	private int _maxUploadSize = -1;
	private boolean _timerKeepAlive;
	private URIInfo _timeoutURI;
	private String _timeoutMessage;
	private Class<?> _spClass;

	/** The largest upload in KB; negative means no limit (the stand-in's default). */
	public int getMaxUploadSize() {
		return _maxUploadSize;
	}

	public void setMaxUploadSize(int size) {
		_maxUploadSize = size;
	}

	/** Whether timer requests count as keeping the session alive. */
	public boolean isTimerKeepAlive() {
		return _timerKeepAlive;
	}

	public void setTimerKeepAlive(boolean keepAlive) {
		_timerKeepAlive = keepAlive;
	}

	/** Where the client goes when its desktop is gone, or null (then it shows the timeout message). */
	public URIInfo getTimeoutURI(String deviceType) {
		return _timeoutURI;
	}

	public void setTimeoutURI(String deviceType, String uri) {
		_timeoutURI = uri != null ? new URIInfo(uri) : null;
	}

	/** The message shown when the desktop is gone ("label:key" names a label), or null for the default one. */
	public String getTimeoutMessage(String deviceType) {
		return _timeoutMessage;
	}

	public void setTimeoutMessage(String deviceType, String msg) {
		_timeoutMessage = msg;
	}

	/** The ServerPush class that Desktop.enableServerPush(true) starts, or null. */
	public Class<?> getServerPushClass() {
		return _spClass;
	}

	public void setServerPushClass(Class<?> cls) {
		_spClass = cls;
	}
}
