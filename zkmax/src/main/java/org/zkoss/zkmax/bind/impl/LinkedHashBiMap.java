package org.zkoss.zkmax.bind.impl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.zkoss.lang.Objects;
import org.zkoss.util.Pair;
import org.zkoss.zkmax.bind.ext.StandardBiMap;

/**
 * Just like HashBiMap but in insertion order.
 * 
 * A bi-directional map for bind dependency.
 */
/* package */class LinkedHashBiMap<K, V, T> extends StandardBiMap<K, V> {
	private static final long serialVersionUID = 2015063012371522L;

	public static <K, V, T> LinkedHashBiMap<K, V, T> create() {
		return new LinkedHashBiMap<K, V, T>();
	}

	private LinkedHashBiMap() {
		// Both maps keep insertion order, as readObject rebuilds them.
		super(new LinkedHashMap<K, V>(), new LinkedHashMap<V, K>());
	}

	@Override
	protected V putInBothMaps(K key, V value, boolean force) {
		final boolean containedKey = containsKey(key);
		// Re-putting an equal value under the same key changes nothing and returns that value.
		if (containedKey && Objects.equals(value, get(key))) {
			return value;
		} else {
			if (force) {
				// With force, any inverse entry keyed by the whole value is dropped before the
				// put.
				inverse().remove(value);
			}
			V oldValue = delegate().put(key, value);
			updateInverseMap(key, containedKey, oldValue, value);
			return oldValue;
		}
	}

	/*
	 * since all the valid input value for LinkedHashBiMap are supposed to be a
	 * collection or a map, and the key will be the item of the Set or one of
	 * the value of the Map, we need to put or remove key as item from inverseMap
	 * in whatever case.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected void updateInverseMap(K key, boolean containedKey, V oldValue,
			V newValue) {
		// Old inverse entries are removed first so the key is not left in stale sets.
		if (containedKey) {
			removeFromInverseMap(key, oldValue);
		}
		final Map map = inverse().delegate();
		// Each element maps to a set of keys, e.g. a -> [x, y] gives x -> {a} and y -> {a}.
		if (newValue instanceof Collection) {
			for (final Object k : (Collection) newValue) {
				Set set = (Set)map.get(k);
				if (set == null) {
					map.put(k, set = new HashSet());
				}
				set.add(key);
			}
		} else if (newValue instanceof Map) {
			// For Map case, the set elements have to be
			// Pair<Object,Object>, since we don't know about
			// the class of the key of the Map
			for (Map.Entry<Object, Object> me : ((Map<Object, Object>) newValue)
					.entrySet()) {
				final Object k = me.getKey();
				final Object v = me.getValue();

				// Each map value maps to a set of Pair(key, mapKey), e.g. a -> {k: v} gives v ->
				// {(a, k)}.
				Set<Pair<Object, Object>> set = (Set<Pair<Object, Object>>)map.get(v);
				if (set == null) {
					map.put(v, set = new HashSet<Pair<Object, Object>>());
				}
				set.add(new Pair<Object, Object>(key, k));
			}
		} else {
			// A plain value maps straight to the key, replacing any earlier key for that value.
			map.put(newValue, key);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected V removeFromBothMaps(Object key) {
		final V oldValue = delegate().remove(key);
		removeFromInverseMap((K)key, oldValue);
		return oldValue;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void removeFromInverseMap(K key, V oldValue) {
		final Map map = inverse().delegate();
		if (oldValue instanceof Collection) {
			for (final Object k : (Collection) oldValue) {
				final Set set = (Set)map.get(k);
				if (set != null) {
					set.remove(key);
					// Empty sets are removed, so the inverse never keeps an empty entry.
					if (set.isEmpty()) {//cleanup empty set
						map.remove(k);
					}
				}
			}
		} else if (oldValue instanceof Map) {
			for (Map.Entry<Object, Object> me : ((Map<Object, Object>) oldValue)
					.entrySet()) {
				final Object k = me.getKey();
				final Object v = me.getValue();

				final Set<Pair<Object, Object>> set = (Set<Pair<Object, Object>>)map.get(v);
				if (set != null) {
					set.remove(new Pair<Object, Object>(key, k));
					if (set.isEmpty()) {//cleanup empty set
						map.remove(v);
					}
				}
			}
		} else {
			map.remove(oldValue);
		}
	}

	@SuppressWarnings("unchecked")
	public StandardBiMap<T, Set<K>> inverseFromSetValue() {
		// Both inverse views return the same object cast differently; pick the one matching the
		// kind of values stored.
		return (StandardBiMap<T, Set<K>>) super.inverse();
	}

	@SuppressWarnings("unchecked")
	public StandardBiMap<T, Set<Pair<K, Object>>> inverseFromMapValue() {
		return (StandardBiMap<T, Set<Pair<K, Object>>>) super.inverse();
	}
	
	//-- Feature Serializable--//
	private void writeObject(ObjectOutputStream stream) throws IOException {
		// Size and then key/value pairs follow the default fields; readObject must read them in
		// this order.
		stream.defaultWriteObject();
		// Write out size.
		stream.writeInt(size());

		// Write out mappings.
		for (Map.Entry<K, V> entry : entrySet()) {
			stream.writeObject(entry.getKey());
			stream.writeObject(entry.getValue());
		}
	}

	private void readObject(ObjectInputStream stream) throws IOException,
			ClassNotFoundException {
		stream.defaultReadObject();

		// Read in size (number of Mappings)
		final int size = stream.readInt();

		// Capacity is twice the entry count, at least 16. The entries are then re-put so the
		// inverse is rebuilt from the values.
		setDelegates(new LinkedHashMap<K, V>(Math.max(size * 2, 16)),
				new LinkedHashMap<V, K>(Math.max(size * 2, 16)));

		// Read the keys and values, and put the mappings in the map
		for (int i = 0; i < size; i++) {
			@SuppressWarnings("unchecked")
			K key = (K) stream.readObject();

			@SuppressWarnings("unchecked")
			V value = (V) stream.readObject();

			put(key, value);
		}
	}
}
