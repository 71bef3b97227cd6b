/* Stand-in for the host framework's org.zkoss.zk.ui.util.Configuration: the web application's settings,
 * and its configured listeners (desktop and execution listeners, the desktop recycle), as an application
 * declares them by class, with the calls that run them. */
package org.zkoss.zk.ui.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Execution;

public class Configuration {
	private final List<DesktopInit> _dtInits = new CopyOnWriteArrayList<>();
	private final List<ExecutionInit> _execInits = new CopyOnWriteArrayList<>();
	private final List<ExecutionCleanup> _execCleans = new CopyOnWriteArrayList<>();
	private volatile DesktopRecycle _dtRecycle;
	/**
	 * The framework's own default is 5120 KB, but this stub starts with no limit.
	 */
	private int _maxUploadSize = -1;
	private Class<?> _spClass;

	/** The largest upload in KB; negative means no limit (the stand-in's default). */
	public int getMaxUploadSize() {
		return _maxUploadSize;
	}

	public void setMaxUploadSize(int size) {
		_maxUploadSize = size;
	}

	/** Whether timer requests count as keeping the session alive (the stand-in's configuration: no). */
	public boolean isTimerKeepAlive() {
		return false;
	}

	/** Where the client goes when its desktop is gone; the stand-in's configuration sets none (null). */
	public URIInfo getTimeoutURI(String deviceType) {
		return null;
	}

	/** The message shown when the desktop is gone; the stand-in's configuration sets none (null: the default one). */
	public String getTimeoutMessage(String deviceType) {
		return null;
	}

	/** The ServerPush class that Desktop.enableServerPush(true) starts, or null. */
	public Class<?> getServerPushClass() {
		return _spClass;
	}

	public void setServerPushClass(Class<?> cls) {
		_spClass = cls;
	}

	/** Creates an instance of the listener class and adds it by each listener interface it implements. */
	public void addListener(Class<?> klass) throws Exception {
		final Object l = klass.getDeclaredConstructor().newInstance();
		if (l instanceof DesktopInit)
			_dtInits.add((DesktopInit) l);
		if (l instanceof ExecutionInit)
			_execInits.add((ExecutionInit) l);
		if (l instanceof ExecutionCleanup)
			_execCleans.add((ExecutionCleanup) l);
		if (l instanceof DesktopRecycle)
			_dtRecycle = (DesktopRecycle) l;
	}
	public DesktopRecycle getDesktopRecycle() {
		return _dtRecycle;
	}
	public void invokeDesktopInits(Desktop desktop, Object request) throws Exception {
		for (DesktopInit l : _dtInits)
			l.init(desktop, request);
	}
	public void invokeExecutionInits(Execution exec, Execution parent) throws Exception {
		for (ExecutionInit l : _execInits)
			l.init(exec, parent);
	}
	/** Errors the listeners throw are added to errs. */
	public void invokeExecutionCleanups(Execution exec, Execution parent, List<Throwable> errs) {
		for (ExecutionCleanup l : _execCleans)
			try {
				l.cleanup(exec, parent, errs);
			} catch (Throwable ex) {
				errs.add(ex);
			}
	}
}
