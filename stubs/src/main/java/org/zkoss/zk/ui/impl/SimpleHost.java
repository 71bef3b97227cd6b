/* Stand-in for the host's part around components, for the example and tests: a web application, a session, a
 * desktop with one page and an active execution; renders components and passes client requests to them the way the
 * host does (service(), then the posted events), recording on the execution what would go to the client. */
package org.zkoss.zk.ui.impl;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zkoss.util.media.Media;
import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.au.DeferredValue;
import org.zkoss.zk.au.AuResponse;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.UploadEvent;
import org.zkoss.zk.ui.ext.render.DynamicMedia;
import org.zkoss.zk.ui.http.ExecutionImpl;
import org.zkoss.zk.ui.http.SimpleSession;
import org.zkoss.zk.ui.http.SimpleWebApp;
import org.zkoss.zk.ui.sys.ComponentCtrl;
import org.zkoss.zk.ui.sys.ExecutionCtrl.SmartUpdate;
import org.zkoss.zk.ui.sys.UiEngine;

public class SimpleHost implements AutoCloseable {
	private final SimpleWebApp _wapp;
	private final SimpleSession _sess;
	private final DesktopImpl _desktop;
	private final PageImpl _page;
	private ExecutionImpl _exec;

	/** Creates the web application, session, desktop ("/index.zul") and page, and activates an execution. */
	public SimpleHost() {
		this(new SimpleSession(new SimpleWebApp(null), null));
	}

	/** A new desktop and page in the session (of a SimpleWebApp), with an active execution; so one web application
	 * and session may hold several hosts' desktops (end one's execution before using another's). */
	public SimpleHost(SimpleSession sess) {
		_wapp = (SimpleWebApp) sess.getWebApp();
		_sess = sess;
		_desktop = new DesktopImpl(_sess, "/index.zul", null);
		_page = new PageImpl(_desktop);
		newExecution();
	}

	public SimpleWebApp getWebApp() {
		return _wapp;
	}

	public SimpleSession getSession() {
		return _sess;
	}

	public DesktopImpl getDesktop() {
		return _desktop;
	}

	public PageImpl getPage() {
		return _page;
	}

	/** The active execution, holding what was recorded since it began. */
	public ExecutionImpl getExecution() {
		return _exec;
	}

	private UiEngine engine() {
		return _wapp.getUiEngine();
	}

	/** Ends the active execution (processing its events) and activates a new one. */
	public ExecutionImpl newExecution() {
		if (_exec != null)
			engine().endUpdate(_exec);
		_exec = new ExecutionImpl(null, null, null, _desktop, _page);
		engine().beginUpdate(_exec);
		return _exec;
	}

	/** Attaches comp to the page as a root (unless it is already attached). */
	public <T extends Component> T attach(T comp) {
		if (comp.getPage() == null)
			comp.setPage(_page);
		return comp;
	}

	/** Attaches comp if needed and renders it with its children (see ComponentCtrl.redraw); it is initialized after. */
	public Map<String, Object> render(Component comp) {
		attach(comp);
		try {
			return ((ComponentCtrl) comp).redraw();
		} catch (IOException ex) {
			throw new UiException(ex);
		}
	}

	/** Sends a client request to comp in a new execution: service(), then the posted events. data may be null. */
	public ExecutionImpl request(Component comp, String cmd, Map<String, ?> data) {
		return request(new AuRequest(_desktop, comp, cmd, data != null ? new HashMap<>(data) : null));
	}

	/** Sends the requests in a new execution, which stays active afterwards. */
	public ExecutionImpl request(AuRequest... requests) {
		newExecution();
		engine().execRequests(_exec, Arrays.asList(requests));
		return _exec;
	}

	/** Uploads the files to comp, then sends the request cmd that follows an upload. */
	public ExecutionImpl upload(Component comp, String cmd, Map<String, ?> data, Media... medias) {
		_desktop.setAttribute(UploadEvent.uploadKey(comp), List.of(medias));
		return request(comp, cmd, data);
	}

	/** The media served at a dynamic media URI of this desktop (see Utils.getDynamicMediaURI): the DynamicMedia extra
	 * control of the component named by the URI's uuid is asked with the path after the version; null if none. */
	public Media media(String uri) {
		final String[] parts = uri.split("/", 7); // "", "zkau", "view", desktop id, uuid, version, path
		final Component comp = parts.length == 7 && parts[3].equals(_desktop.getId())
			? _desktop.getComponentByUuidIfAny(parts[4]) : null;
		final Object ctrl = comp != null ? ((ComponentCtrl) comp).getExtraCtrl() : null;
		return ctrl instanceof DynamicMedia ? ((DynamicMedia) ctrl).getMedia(parts[6]) : null;
	}

	/** Processes the events posted so far in the active execution. */
	public void processEvents() {
		engine().processEvents(_exec);
	}

	/** The smart updates of comp recorded in the active execution, by name, as sent (deferred values computed). */
	public Map<String, Object> smartUpdates(Component comp) {
		final Map<String, Object> m = new LinkedHashMap<>();
		for (SmartUpdate u : _exec.getSmartUpdates())
			if (u.component() == comp)
				m.put(u.name(), u.value() instanceof DeferredValue ? ((DeferredValue) u.value()).getValue() : u.value());
		return m;
	}

	/** The responses recorded in the active execution. */
	public List<AuResponse> responses() {
		return _exec.getResponses();
	}

	/** Ends the active execution. */
	public void close() {
		if (_exec != null)
			engine().endUpdate(_exec);
		_exec = null;
	}
}
