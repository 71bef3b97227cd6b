// Stand-in for the host framework's binder: holds a view model on a root component (attributes "binder", "$VM$",
// "$VM_ID$" and the view model's id) and joins components to it. A bind/load annotation loads the property from the
// view model (a bind one also saves it back on the ZKBIND SAVE_EVENT, then reloads the other bindings that the tracker
// gives for the saved property of its bean); a command annotation on an event calls the view model's method of that
// name, with no parameter or with a Map of the evaluated arguments.
package org.zkoss.bind;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zkoss.bind.impl.BindContextImpl;
import org.zkoss.bind.impl.BindEvaluatorXUtil;
import org.zkoss.bind.sys.BindEvaluatorX;
import org.zkoss.bind.sys.BinderCtrl;
import org.zkoss.bind.sys.Binding;
import org.zkoss.bind.sys.tracker.Tracker;
import org.zkoss.bind.xel.zel.BindELContext;
import org.zkoss.lang.reflect.Fields;
import org.zkoss.xel.ExpressionX;
import org.zkoss.zel.ValueReference;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.ext.DynamicPropertied;
import org.zkoss.zk.ui.metainfo.Annotation;
import org.zkoss.zk.ui.sys.ComponentCtrl;

/**
 * A class here; in ZK, Binder is an interface implemented by its binder classes.
 */
public class Binder implements BinderCtrl {
	public static final String ATTR = "binder";
	/** The edition's tracker (as the host's configuration would name it). */
	private static final String TRACKER = "org.zkoss.zkmax.bind.impl.TrackerImplEx";

	private final Object _vm;
	private final BindEvaluatorX _evalx = new BindEvaluatorX();
	private final Tracker _tracker;
	private final List<Entry> _entries = new ArrayList<>();

	/** load: the expression of a property binding, else null. */
	private record Entry(Binding binding, String evtnm, EventListener<Event> listener, ExpressionX load) {
	}

	public Binder(Component root, String vmId, Object vm) {
		_vm = vm;
		root.setAttribute(ATTR, this);
		root.setAttribute("$VM$", vm);
		root.setAttribute("$VM_ID$", vmId);
		root.setAttribute(vmId, vm);
		try {
			_tracker = (Tracker) Class.forName(TRACKER).getConstructor().newInstance();
		} catch (ReflectiveOperationException ex) {
			throw new UiException("No tracker: " + ex);
		}
	}

	/** Binds the annotated properties and events of the component and its descendants. */
	public void loadComponent(Component comp) {
		ComponentCtrl ctrl = (ComponentCtrl) comp;
		for (String key : ctrl.getAnnotatedProperties()) {
			for (Annotation annot : ctrl.getAnnotations(key)) {
				String name = annot.getName();
				if ("command".equals(name) || "global-command".equals(name)) {
					Map<String, String[]> args = new HashMap<>(annot.getAttributes());
					addCommandBinding(comp, key, args.remove(null)[0], BindEvaluatorXUtil.parseArgs(_evalx, args));
				} else if ("bind".equals(name) || "load".equals(name)) {
					addPropertyBinding(comp, key, annot);
				}
			}
		}
		for (Component kid : comp.getChildren())
			loadComponent(kid);
	}

	private void addPropertyBinding(Component comp, String prop, Annotation annot) {
		Binding binding = new Binding(this, comp, prop);
		BindContext ctx = new BindContextImpl(this, binding, false, null, comp, null);
		ExpressionX expr = _evalx.parseExpressionX(ctx, annot.getAttribute("value"), Object.class);
		BindELContext elctx = new BindELContext(ctx, comp);
		setProperty(comp, prop, _evalx.getValue(elctx, expr));
		track(elctx);
		Annotation zkbind = ((ComponentCtrl) comp).getAnnotation(prop, "ZKBIND");
		String saveEvent = "bind".equals(annot.getName()) && zkbind != null ? zkbind.getAttribute("SAVE_EVENT") : null;
		add(new Entry(binding, saveEvent, saveEvent == null ? null : evt -> save(binding, expr, evt), expr));
	}

	/** Has the edition's expression builder, which its value expression leaves in the context of its first
	 * evaluation, track the paths that the expression reads; they start where their first names resolve. */
	private static void track(BindELContext elctx) {
		Object builder = elctx.getAttribute("$BindExpressionBuilderEx");
		if (builder != null) {
			try {
				builder.getClass().getMethod("buildTrackerNode", Object.class).invoke(builder, (Object) null);
			} catch (ReflectiveOperationException ex) {
				throw UiException.Aide.wrap(ex);
			}
		}
	}

	/** Saves the component's property, then reloads the other bindings that read the saved property of its bean. */
	private void save(Binding binding, ExpressionX expr, Event evt) throws NoSuchMethodException {
		Component comp = binding.getComponent();
		BindContext ctx = new BindContextImpl(this, binding, true, null, comp, evt);
		_evalx.setValue(ctx, comp, expr, getProperty(comp, binding.getKey()));
		ValueReference ref = _evalx.getValueReference(ctx, comp, expr);
		Set<Binding> deps = _tracker.getLoadBindings(ref.getBase(), String.valueOf(ref.getProperty()));
		for (Entry e : _entries) {
			Binding dep = e.binding();
			if (dep != binding && deps.contains(dep))
				setProperty(dep.getComponent(), dep.getKey(), _evalx.getValue(
						new BindContextImpl(this, dep, false, null, dep.getComponent(), null), dep.getComponent(), e.load()));
		}
	}

	/** Binds the event to the command (an expression, such as 'save') with the parsed arguments. */
	public void addCommandBinding(Component comp, String evtnm, String commandExpr, Map<String, Object> args) {
		Binding binding = new Binding(this, comp, evtnm);
		String command = String.valueOf(_evalx.getValue(null, comp, _evalx.parseExpressionX(null, commandExpr, String.class)));
		add(new Entry(binding, evtnm, evt -> execute(binding, command, args, evt), null));
	}

	/** Drops the bindings of the component's property or event, with their listeners. */
	public void removeBindings(Component comp, String key) {
		for (Entry e : new ArrayList<>(_entries)) {
			if (e.binding().getComponent() == comp && e.binding().getKey().equals(key)) {
				_entries.remove(e);
				if (e.listener() != null)
					comp.removeEventListener(e.evtnm(), e.listener());
			}
		}
	}

	public BindEvaluatorX getEvaluatorX() {
		return _evalx;
	}

	public Tracker getTracker() {
		return _tracker;
	}

	private void add(Entry e) {
		_entries.add(e);
		if (e.listener() != null)
			e.binding().getComponent().addEventListener(e.evtnm(), e.listener());
	}

	private void execute(Binding binding, String command, Map<String, Object> args, Event evt) throws Exception {
		Component comp = binding.getComponent();
		BindContext ctx = new BindContextImpl(this, binding, false, command, comp, evt);
		Map<String, Object> values = new LinkedHashMap<>();
		for (Map.Entry<String, Object> arg : args.entrySet()) {
			if (arg.getKey() != null) // the null key names the command itself
				values.put(arg.getKey(), arg.getValue() instanceof ExpressionX ? _evalx.getValue(ctx, comp, (ExpressionX) arg.getValue()) : arg.getValue());
		}
		for (Method m : _vm.getClass().getMethods()) {
			// Any public method with this name and at most one parameter is called, the first one
			// found, with the argument map. ZK runs only methods marked @Command and fills
			// parameters by @BindingParam.
			if (m.getName().equals(command) && m.getParameterCount() <= 1) {
				try {
					m.invoke(_vm, m.getParameterCount() == 0 ? new Object[0] : new Object[] { values });
				} catch (InvocationTargetException ex) {
					throw ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex;
				}
				return;
			}
		}
		throw new UiException("No command " + command + " in " + _vm.getClass().getName());
	}

	private static void setProperty(Component comp, String prop, Object value) {
		if (comp instanceof DynamicPropertied && ((DynamicPropertied) comp).hasDynamicProperty(prop)) {
			((DynamicPropertied) comp).setDynamicProperty(prop, value);
		} else {
			try {
				Fields.set(comp, prop, value, true);
			} catch (NoSuchMethodException ex) {
				throw new UiException("Cannot load " + prop + ": " + ex.getMessage());
			}
		}
	}

	private static Object getProperty(Component comp, String prop) throws NoSuchMethodException {
		return comp instanceof DynamicPropertied && ((DynamicPropertied) comp).hasDynamicProperty(prop)
				? ((DynamicPropertied) comp).getDynamicProperty(prop) : Fields.get(comp, prop);
	}
}
