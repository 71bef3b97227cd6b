/* Stand-in for the host framework's org.zkoss.zk.ui.impl.UiEngineImpl: activates executions on the thread, records
 * what goes to the client on the current execution, serves client requests (then the desktop's scheduled server-push tasks) and processes posted events (the
 * target's listeners, then its public onXxx(Event) or onXxx() method); at the end of an execution it renders the
 * invalidated components again (an "outer" response with the new render) and the new children of rendered components
 * ("addChd"); a rendered child removed is an "rm" response. execUpdate serves a channel's requests and
 * writes the output to its AuWriter; a server-push activation's output waits on the desktop for the next one. */
package org.zkoss.zk.ui.impl;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.zkoss.lang.Library;
import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.au.AuResponse;
import org.zkoss.zk.au.AuWriter;
import org.zkoss.zk.ui.ActivationTimeoutException;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.http.ExecutionImpl;
import org.zkoss.zk.ui.sys.ComponentCtrl;
import org.zkoss.zk.ui.sys.DesktopCtrl;
import org.zkoss.zk.ui.sys.ExecutionCtrl;
import org.zkoss.zk.ui.sys.ExecutionCtrl.SmartUpdate;
import org.zkoss.zk.ui.sys.ExecutionsCtrl;
import org.zkoss.zk.ui.sys.UiEngine;

public class UiEngineImpl implements UiEngine {
	private static final ThreadLocal<Deque<Execution>> _prevs = ThreadLocal.withInitial(ArrayDeque::new);

	/** Waits up to library property org.zkoss.zk.ui.activationTimeout ms (default 10000) until no execution of
	 * another thread runs on the desktop. */
	public void beginUpdate(Execution exec) {
		final Execution prev = Executions.getCurrent();
		final Desktop desktop = exec.getDesktop();
		final long end = System.currentTimeMillis() + Library.getIntProperty("org.zkoss.zk.ui.activationTimeout", 10000);
		while (desktop != null && desktop.getExecution() != null && desktop.getExecution() != prev) {
			if (System.currentTimeMillis() > end)
				throw new ActivationTimeoutException("Desktop " + desktop.getId() + " is busy");
			try {
				Thread.sleep(10);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				throw new ActivationTimeoutException("Interrupted");
			}
		}
		_prevs.get().push(prev != null ? prev : exec);
		ExecutionsCtrl.setCurrent(exec);
		if (desktop != null)
			((DesktopCtrl) desktop).setExecution(exec);
	}

	public void endUpdate(Execution exec) {
		endUpdate(exec, true);
	}

	/** keep: an execution over a request without a response (a server-push activation) leaves its output on the
	 * desktop (piggyResponse) for the next execUpdate. */
	private void endUpdate(Execution exec, boolean keep) {
		try {
			processEvents(exec);
			redrawInvalidated(exec);
			if (keep && exec.getNativeRequest() != null && exec.getNativeResponse() == null
				&& exec.getDesktop() != null)
				((DesktopCtrl) exec.getDesktop()).piggyResponse(output(exec), false);
		} finally {
			final Deque<Execution> prevs = _prevs.get();
			final Execution prev = prevs.isEmpty() ? exec : prevs.pop();
			ExecutionsCtrl.setCurrent(prev != exec ? prev : null);
			final Desktop dt = exec.getDesktop();
			if (dt != null && dt.getExecution() == exec)
				((DesktopCtrl) dt).setExecution(prev != exec && prev.getDesktop() == dt ? prev : null);
		}
	}

	private static ExecutionImpl current() {
		final Execution exec = Executions.getCurrent();
		if (exec == null)
			throw new IllegalStateException("No execution");
		return (ExecutionImpl) exec;
	}

	public void addSmartUpdate(Component comp, String attr, Object value, boolean append) {
		current().addSmartUpdate(comp, attr, value, append);
	}

	/** The stand-in sends updates in the order made, whatever the priority. */
	public void addSmartUpdate(Component comp, String attr, Object value, int priority) {
		current().addSmartUpdate(comp, attr, value, false);
	}

	public void addResponse(AuResponse response) {
		current().addResponse(null, response);
	}

	public void addResponse(String key, AuResponse response) {
		current().addResponse(key, response);
	}

	public void addInvalidate(Component comp) {
		current().addInvalidate(comp);
	}

	public void execRequests(Execution exec, List<AuRequest> requests) {
		for (AuRequest request : requests) {
			if (request.getDesktop() == null || !((DesktopCtrl) request.getDesktop()).service(request, false)) {
				final Component comp = request.getComponent();
				if (comp == null)
					throw new UiException("No component for " + request);
				((ComponentCtrl) comp).service(request, false);
			}
			processEvents(exec);
		}
		if (exec.getDesktop() != null) {
			((DesktopCtrl) exec.getDesktop()).onPiggyback();
			processEvents(exec);
		}
		redrawInvalidated(exec);
	}

	public void execUpdate(Execution exec, List<AuRequest> requests, AuWriter out) throws IOException {
		final List<AuRequest> reqs = new ArrayList<>(requests);
		reqs.removeIf(r -> "dummy".equals(r.getCommand()));
		beginUpdate(exec);
		final List<AuResponse> piggy;
		try {
			execRequests(exec, reqs);
			piggy = ((DesktopCtrl) exec.getDesktop()).piggyResponse(null, true); //taken while no worker can add to it
		} finally {
			endUpdate(exec, false);
		}
		if (piggy != null)
			for (AuResponse r : piggy)
				out.write(r);
		for (AuResponse r : output(exec))
			out.write(r);
	}

	/** The smart updates (as "setAttr" responses) and responses recorded on exec. */
	private static List<AuResponse> output(Execution exec) {
		final List<AuResponse> l = new ArrayList<>();
		for (SmartUpdate u : ((ExecutionCtrl) exec).getSmartUpdates())
			l.add(new AuResponse("setAttr", u.component(), new Object[] {u.component().getUuid(), u.name(), u.value()}));
		l.addAll(((ExecutionCtrl) exec).getResponses());
		return l;
	}

	public void processEvents(Execution exec) {
		final ExecutionCtrl ctrl = (ExecutionCtrl) exec;
		for (Event evt; (evt = ctrl.getNextEvent()) != null;)
			process(evt);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void process(Event evt) {
		final Component target = evt.getTarget();
		if (target == null)
			return;
		try {
			for (EventListener l : target.getEventListeners(evt.getName()))
				l.onEvent(evt);
			if (!Events.isValid(evt.getName()))
				return;
			Method noarg = null;
			for (Method m : target.getClass().getMethods()) {
				if (!m.getName().equals(evt.getName()))
					continue;
				final Class<?>[] ps = m.getParameterTypes();
				if (ps.length == 1 && ps[0].isInstance(evt)) {
					m.invoke(target, evt);
					return;
				}
				if (ps.length == 0)
					noarg = m;
			}
			if (noarg != null)
				noarg.invoke(target);
		} catch (InvocationTargetException ex) {
			throw UiException.Aide.wrap(ex.getCause());
		} catch (Exception ex) {
			throw UiException.Aide.wrap(ex);
		}
	}

	/** Renders each invalidated component still attached (not inside another one rendered) again. */
	private void redrawInvalidated(Execution exec) {
		final List<Component> comps = ((ExecutionImpl) exec).takeInvalidated();
		for (Component comp : comps) {
			final boolean added = !((ComponentCtrl) comp).isInitialized(); //a new child of a rendered parent
			if (comp.getPage() == null || added && (comp.getParent() == null
				|| !((ComponentCtrl) comp.getParent()).isInitialized()))
				continue;
			boolean inner = false;
			for (Component p = comp.getParent(); p != null && !inner; p = p.getParent())
				inner = comps.contains(p);
			if (!inner)
				try {
					((ExecutionImpl) exec).addResponse(comp.getUuid() + "/outer", added
						? new AuResponse("addChd", comp, new Object[] {comp.getParent().getUuid(), ((ComponentCtrl) comp).redraw()})
						: new AuResponse("outer", comp, ((ComponentCtrl) comp).redraw()));
				} catch (IOException ex) {
					throw new UiException(ex);
				}
		}
	}
}
