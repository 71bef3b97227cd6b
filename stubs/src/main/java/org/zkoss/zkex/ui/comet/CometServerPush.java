/* Stand-in for the host framework's comet server push: the client keeps one comet request open per desktop
 * (processRequest holds it); a worker thread that activates the desktop waits for that request, updates the
 * desktop in an execution on it, and deactivating answers the held request with the worker's changes (JSON, see write). A scheduled task or stop
 * answers the held request at once, so the client comes back. */
package org.zkoss.zkex.ui.comet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletResponse;

import org.zkoss.json.JSONValue;
import org.zkoss.zk.au.DeferredValue;

import org.zkoss.zk.au.AuResponse;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.DesktopUnavailableException;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.sys.DesktopCtrl;
import org.zkoss.zk.ui.sys.ExecutionCtrl;
import org.zkoss.zk.ui.sys.Scheduler;
import org.zkoss.zk.ui.sys.ServerPush;
import org.zkoss.zk.ui.sys.WebAppCtrl;
import org.zkoss.zk.ui.util.Clients;

public class CometServerPush implements ServerPush {
	/** The held comet request, answered by {@link #complete}. */
	public interface AsyncInfo {
		void complete();
	}

	private Desktop _desktop;
	private boolean _busy;
	private Execution _heldExec;
	private AsyncInfo _held;
	private Thread _active;
	private int _nActive;

	public Desktop getDesktop() {
		return _desktop;
	}
	public void start(Desktop desktop) {
		if (_desktop != null)
			throw new IllegalStateException("Already started");
		_desktop = desktop;
		Clients.response("org.zkoss.zkex.ui.comet", new AuResponse("script", getStartScript()));
		onStart();
	}
	/** Called by {@link #start} after the start script is sent; the thread-based comet needs nothing here. */
	protected void onStart() {
	}
	protected String getStartScript() {
		return "zk.load('zkex.cmsp');zk.afterLoad('zkex.cmsp',function(){zkex.cmsp.start('" + _desktop.getId() + "');});";
	}
	protected String getStopScript() {
		return "zk.afterLoad('zkex.cmsp',function(){zkex.cmsp.stop('" + _desktop.getId() + "');});";
	}
	public synchronized void stop() {
		if (_desktop == null)
			return;
		if (_desktop.isAlive() && org.zkoss.zk.ui.Executions.getCurrent() != null)
			Clients.response("org.zkoss.zkex.ui.comet", new AuResponse("script", getStopScript()));
		_desktop = null;
		release();
		notifyAll();
	}
	public void resume() {
		if (_desktop == null)
			throw new IllegalStateException("Not started");
	}
	public synchronized boolean isActive() {
		return _active != null;
	}
	/** Marks that a comet request is being served; true if one already is (then the caller refuses it). */
	protected synchronized boolean setBusy() {
		if (_busy)
			return true;
		_busy = true;
		return false;
	}
	/** Holds the comet request until a worker's deactivation or a scheduled task answers it. */
	protected void processRequest(Execution exec, AsyncInfo ai) throws IOException {
		synchronized (this) {
			_heldExec = exec;
			_held = ai;
			if (_desktop != null && !((DesktopCtrl) _desktop).scheduledServerPush()) {
				notifyAll(); //a waiting worker may use it
				return;
			}
			release(); //answer at once: the client comes back for the scheduled tasks (or stops)
		}
	}
	/** Answers the held request, if any; the caller holds the lock. */
	private void release() {
		final AsyncInfo ai = _held;
		_held = null;
		_heldExec = null;
		_busy = false;
		if (ai != null)
			ai.complete();
	}
	public <T extends Event> void schedule(EventListener<T> listener, T event, Scheduler<T> scheduler) {
		scheduler.schedule(listener, event);
		synchronized (this) {
			if (_active == null)
				release(); //the client's next request runs the task
		}
	}
	public void onPiggyback() {
	}
	public boolean activate(long timeout) throws InterruptedException, DesktopUnavailableException {
		final Execution exec;
		synchronized (this) {
			if (_active == Thread.currentThread()) {
				++_nActive;
				return true;
			}
			final long end = System.currentTimeMillis() + timeout;
			while (_desktop != null && (_held == null || _active != null)) {
				final long left = timeout <= 0 ? 0 : end - System.currentTimeMillis();
				if (timeout > 0 && left <= 0)
					return false;
				wait(left);
			}
			if (_desktop == null || !_desktop.isAlive())
				throw new DesktopUnavailableException("Stopped");
			_active = Thread.currentThread();
			_nActive = 1;
			exec = _heldExec;
		}
		((WebAppCtrl) _desktop.getWebApp()).getUiEngine().beginUpdate(exec);
		return true;
	}
	/** Writes what exec recorded as JSON to its response: {"rs": [[command, data], ...]}, a smart update as
	 * ["setAttr", [uuid, name, value]]. */
	private static void write(Execution exec) throws IOException {
		final List<Object> rs = new ArrayList<>();
		for (ExecutionCtrl.SmartUpdate u : ((ExecutionCtrl) exec).getSmartUpdates()) {
			final Object v = u.value() instanceof DeferredValue ? ((DeferredValue) u.value()).getValue() : u.value();
			rs.add(List.of("setAttr", Arrays.asList(u.component().getUuid(), u.name(), v)));
		}
		for (AuResponse r : ((ExecutionCtrl) exec).getResponses())
			rs.add(Arrays.asList(r.getCommand(), r.getRawData()));
		final HttpServletResponse response = (HttpServletResponse) exec.getNativeResponse();
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(JSONValue.toJSONString(Map.of("rs", rs)));
	}
	public boolean deactivate(boolean stop) {
		final Execution exec;
		synchronized (this) {
			if (_active != Thread.currentThread() || --_nActive > 0)
				return false;
			exec = _heldExec;
		}
		try {
			((WebAppCtrl) exec.getDesktop().getWebApp()).getUiEngine().endUpdate(exec);
			write(exec);
		} catch (IOException ex) {
			throw new UiException(ex);
		} finally {
			synchronized (this) {
				_active = null;
				release();
				notifyAll();
			}
		}
		if (stop)
			stop();
		return stop;
	}
}
