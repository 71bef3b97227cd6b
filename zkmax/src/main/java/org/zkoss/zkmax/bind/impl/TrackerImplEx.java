package org.zkoss.zkmax.bind.impl;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zkoss.bind.sys.Binding;
import org.zkoss.bind.sys.tracker.Tracker;
import org.zkoss.util.Pair;
import org.zkoss.zk.ui.Component;

/**
 * The binder's tracker. A path series such as [vm, .a, .b] starts at the object its first name resolves to on the
 * component, unless a target value is set: while one is, the paths added start at that value instead.
 */
public class TrackerImplEx implements Tracker {
	private Object _targetValue;
	/** Each binding to the (bean, property) pairs it reads; the inverse gives the bindings of a pair. */
	private final LinkedHashBiMap<Binding, Set<Pair<Object, String>>, Pair<Object, String>> _dependencies =
		LinkedHashBiMap.create();

	/** Ties the paths added from now on to the value; null unties them. */
	public void setTargetValue(Object targetValue) {
		_targetValue = targetValue;
	}

	public void addTracking(Component comp, String[] series, Binding binding) {
		// A series with only a root records nothing. Only the first property is recorded: [vm, .a,
		// .b] records (root, "a").
		if (series.length < 2)
			return;
		Object root = _targetValue != null ? _targetValue : comp.getAttribute(series[0], true);
		String prop = series[1].startsWith(".") ? series[1].substring(1) : series[1];
		// A copy, not the stored set. An in-place change would make the new value equal the old
		// one, so putInBothMaps would return early and the inverse would never gain the new pair.
		Set<Pair<Object, String>> deps = new LinkedHashSet<Pair<Object, String>>(
			_dependencies.getOrDefault(binding, Collections.<Pair<Object, String>>emptySet()));
		if (deps.add(new Pair<Object, String>(root, prop)))
			_dependencies.put(binding, deps);
	}

	/** The bindings whose tracked paths read the property (".a", "[0]" or "m(x)" written without the dot) of the bean. */
	public Set<Binding> getLoadBindings(Object bean, String property) {
		Set<Binding> bindings = _dependencies.inverseFromSetValue().get(new Pair<Object, String>(bean, property));
		// A copy, so callers cannot alter the inverse sets.
		return bindings != null ? new LinkedHashSet<Binding>(bindings) : new LinkedHashSet<Binding>();
	}
}
