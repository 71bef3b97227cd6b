package org.zkoss.zkmax.bind.impl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.zkoss.bind.sys.Binding;
import org.zkoss.bind.sys.tracker.Tracker;
import org.zkoss.zk.ui.Component;

/**
 * The binder's tracker. A path series such as [vm, .a, .b] starts at the object its first name resolves to on the
 * component, unless a target value is set: while one is, the paths added start at that value instead.
 */
public class TrackerImplEx implements Tracker {
	private Object _targetValue;
	private final List<Tracking> _trackings = new ArrayList<Tracking>();

	private static class Tracking {
		private final Component comp;
		private final String[] series;
		private final Binding binding;
		private final Object target;

		private Tracking(Component comp, String[] series, Binding binding, Object target) {
			this.comp = comp;
			this.series = series;
			this.binding = binding;
			this.target = target;
		}
	}

	/** Ties the paths added from now on to the value; null unties them. */
	public void setTargetValue(Object targetValue) {
		_targetValue = targetValue;
	}

	public void addTracking(Component comp, String[] series, Binding binding) {
		_trackings.add(new Tracking(comp, series, binding, _targetValue));
	}

	/** The bindings whose tracked paths read the property (".a", "[0]" or "m(x)" written without the dot) of the bean. */
	public Set<Binding> getLoadBindings(Object bean, String property) {
		Set<Binding> result = new LinkedHashSet<Binding>();
		for (Tracking t : _trackings) {
			if (t.series.length < 2)
				continue;
			Object root = t.target != null ? t.target : t.comp.getAttribute(t.series[0], true);
			String prop = t.series[1].startsWith(".") ? t.series[1].substring(1) : t.series[1];
			if (root == bean && prop.equals(property))
				result.add(t.binding);
		}
		return result;
	}
}
