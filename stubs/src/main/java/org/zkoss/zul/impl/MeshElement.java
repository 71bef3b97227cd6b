/* Stand-in for the host framework's MeshElement, the base of Listbox and Grid: keeps the mold ("paging" gives a
 * Paging paginal), the model (its data events go to the data loader), the top padding, and the data loader: of the
 * class named by the component attribute or library property getDataLoaderKey(), else the plain one. Passes the
 * client requests onDataLoading (data offset, limit) and onTopPad (data topPad) on as events; renders the unloaded
 * items at the client with the loader's renderer before it renders itself. */
package org.zkoss.zul.impl;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.zkoss.lang.Library;
import org.zkoss.lang.Objects;
import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.sys.ContentRenderer;
import org.zkoss.zul.ListModel;
import org.zkoss.zul.Paging;
import org.zkoss.zul.event.DataLoadingEvent;
import org.zkoss.zul.event.ListDataListener;
import org.zkoss.zul.ext.Paginal;

public abstract class MeshElement extends XulElement {
	private String _mold = "default";
	private ListModel<?> _model;
	private ListDataListener _dataListener;
	private DataLoader _loader;
	private Paging _paging;
	private int _topPad;

	/** The attribute and library property naming the data loader class. */
	protected abstract String getDataLoaderKey();

	protected abstract DataLoader newDefaultDataLoader();

	/** Renders one item with the loader's renderer. */
	protected abstract void renderItem(Object renderer, Component item, Object data, int index) throws Exception;

	/** The data loader, made and initialised (offset 0, limit 40) on first use. */
	public DataLoader getDataLoader() {
		if (_loader == null) {
			Object cls = getAttribute(getDataLoaderKey());
			if (cls == null)
				cls = Library.getProperty(getDataLoaderKey());
			try {
				_loader = cls != null ? (DataLoader) Class.forName(cls.toString()).getDeclaredConstructor().newInstance()
					: newDefaultDataLoader();
			} catch (ReflectiveOperationException ex) {
				throw new UiException(ex);
			}
			_loader.init(this, 0, 40);
		}
		return _loader;
	}

	public String getMold() {
		return _mold;
	}

	public void setMold(String mold) {
		if (!Objects.equals(_mold, mold)) {
			_mold = mold;
			_paging = "paging".equals(mold) ? new Paging() : null;
			if (_model != null)
				getDataLoader().syncModel(-1, -1);
			invalidate();
		}
	}

	/** The paginal in paging mold, else null. */
	public Paginal getPaginal() {
		return _paging;
	}

	/** Shows page pg in paging mold: the loader loads again. */
	public void setActivePage(int pg) {
		_paging.setActivePage(pg);
		getDataLoader().syncModel(-1, -1);
		invalidate();
	}

	public ListModel<?> getModel() {
		return _model;
	}

	/** Sets the model and loads it; its data events go to the data loader. */
	public void setModel(ListModel<?> model) {
		if (_model != model) {
			if (_model != null)
				_model.removeListDataListener(_dataListener);
			_model = model;
			if (model != null) {
				if (_dataListener == null)
					_dataListener = event -> getDataLoader().doListDataChange(event);
				model.addListDataListener(_dataListener);
			}
		}
		if (model != null)
			getDataLoader().syncModel(-1, -1);
	}

	public boolean isVflex() {
		return "true".equals(getVflex());
	}

	/** Notes on the execution that this rendered mesh is to be rendered again. */
	public void invalidate() {
		super.invalidate();
		final Execution exec = Executions.getCurrent();
		if (exec != null && isInitialized())
			exec.setAttribute("org.zkoss.zul.impl.invalidated_" + getUuid(), Boolean.TRUE);
	}

	/** Whether this mesh was invalidated in the current execution (also while it is rendered again). */
	public boolean isInvalidated() {
		final Execution exec = Executions.getCurrent();
		return exec != null && exec.getAttribute("org.zkoss.zul.impl.invalidated_" + getUuid()) != null;
	}

	/** The top padding. */
	public Object getExtraCtrl() {
		return new Padding() {
			public int getHeight() {
				return _topPad;
			}

			public void setHeight(int height) {
				_topPad = height;
			}
		};
	}

	/** A rendered mesh is drawn again when its items change, so that they are rendered with the model first. */
	public void onChildAdded(Component child) {
		super.onChildAdded(child);
		if (isInitialized())
			invalidate();
	}

	public void onChildRemoved(Component child) {
		super.onChildRemoved(child);
		if (isInitialized())
			invalidate();
	}

	/** Renders each given item that is still unloaded with the model entry of its index. */
	public void renderItems(Set<? extends Component> items) {
		for (Component item : items) {
			final Integer index = (Integer) item.removeAttribute(DataLoader.UNLOADED);
			if (index != null && _model != null)
				try {
					renderItem(getDataLoader().getRealRenderer(), item, _model.getElementAt(index), index);
				} catch (Exception ex) {
					throw UiException.Aide.wrap(ex);
				}
		}
	}

	public void service(AuRequest request, boolean everError) {
		final String cmd = request.getCommand();
		if ("onDataLoading".equals(cmd)) {
			getDataLoader();
			Events.postEvent(DataLoadingEvent.getDataLoadingEvent(request));
		} else if ("onTopPad".equals(cmd)) {
			Events.postEvent(new Event(cmd, this, ((Number) request.getData().get("topPad")).intValue()));
		} else {
			super.service(request, everError);
		}
	}

	/** Renders the items at the client (all when the loader names none) first. */
	public Map<String, Object> redraw() throws IOException {
		if (_model != null) {
			final Set<? extends Component> avail = getDataLoader().getAvailableAtClient();
			renderItems(avail != null ? avail : new LinkedHashSet<>(getDataLoader().getItems()));
		}
		return super.redraw();
	}

	protected void renderProperties(ContentRenderer renderer) throws IOException {
		super.renderProperties(renderer);
		if (!"default".equals(_mold))
			render(renderer, "mold", _mold);
	}
}
