package org.zkoss.zkmax.bind.ext;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A bi-directional map backed by a forward map and a backward map; {@link #inverse()} is the
 * same pair of maps, swapped. Subclasses decide how the backward map follows the forward one.
 */
public class StandardBiMap<K, V> extends AbstractMap<K, V> implements Serializable {
	private static final long serialVersionUID = 2015063012371521L;

	/**
	 * Both fields are transient, so a serializable subclass has to write the entries itself and
	 * rebuild them through setDelegates.
	 */
	private transient Map<K, V> _delegate;
	private transient StandardBiMap<V, K> _inverse;

	protected StandardBiMap(Map<K, V> forward, Map<V, K> backward) {
		setDelegates(forward, backward);
	}

	/**
	 * The inverse view takes this map as its own inverse, so inverse().inverse() returns this
	 * object and no third map is ever built.
	 */
	private StandardBiMap(Map<K, V> backward, StandardBiMap<V, K> inverse) {
		_delegate = backward;
		_inverse = inverse;
	}

	/**
	 * Replaces both maps and builds a new inverse view; a view returned by inverse() before this
	 * call still holds the old backward map.
	 */
	protected void setDelegates(Map<K, V> forward, Map<V, K> backward) {
		_delegate = forward;
		_inverse = new StandardBiMap<V, K>(backward, this);
	}

	public StandardBiMap<V, K> inverse() {
		return _inverse;
	}

	public Map<K, V> delegate() {
		return _delegate;
	}

	/** Puts the entry; fails if the value is already bound to another key. */
	public V put(K key, V value) {
		return putInBothMaps(key, value, false);
	}

	/** Puts the entry; any entry that already holds the value is removed first. */
	public V forcePut(K key, V value) {
		return putInBothMaps(key, value, true);
	}

	protected V putInBothMaps(K key, V value, boolean force) {
		// Read before the put, because afterwards the key is always present and updateInverseMap
		// could no longer tell a new key from a replaced one.
		final boolean containedKey = containsKey(key);
		if (containedKey && Objects.equals(value, get(key)))
			return value;
		if (force)
			inverse().remove(value);
		else if (containsValue(value))
			throw new IllegalArgumentException("value already present: " + value);
		final V oldValue = _delegate.put(key, value);
		updateInverseMap(key, containedKey, oldValue, value);
		return oldValue;
	}

	protected void updateInverseMap(K key, boolean containedKey, V oldValue, V newValue) {
		if (containedKey)
			_inverse._delegate.remove(oldValue);
		_inverse._delegate.put(newValue, key);
	}

	public V remove(Object key) {
		// Checking first keeps an absent key from removing the inverse entry keyed by null.
		return containsKey(key) ? removeFromBothMaps(key) : null;
	}

	protected V removeFromBothMaps(Object key) {
		final V oldValue = _delegate.remove(key);
		_inverse._delegate.remove(oldValue);
		return oldValue;
	}

	public void clear() {
		_delegate.clear();
		_inverse._delegate.clear();
	}

	public int size() {
		return _delegate.size();
	}

	public boolean containsKey(Object key) {
		return _delegate.containsKey(key);
	}

	public boolean containsValue(Object value) {
		return _delegate.containsValue(value);
	}

	public V get(Object key) {
		return _delegate.get(key);
	}

	public Set<Map.Entry<K, V>> entrySet() {
		// Removal through the view is blocked, since it would change the forward map without the
		// backward one.
		return Collections.unmodifiableSet(_delegate.entrySet());
	}
}
