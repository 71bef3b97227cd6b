/*
 * Tests a bidirectional map that keeps its keys in insertion order and offers three inverse views.
 * inverse() maps a plain value back to its key. inverseFromSetValue maps each element of a
 * collection value to the keys that hold it. inverseFromMapValue maps each map value to a pair of
 * the key and the inner map key. The test puts, re-puts and removes keys and checks that the views
 * follow each change.
 */
package org.zkoss.zkmax.bind.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import org.zkoss.util.Pair;

class LinkedHashBiMapTest {
	@Test
	void keepsBothDirections() {
		final LinkedHashBiMap<String, Object, String> map = LinkedHashBiMap.create();
		map.put("x", Arrays.asList("a", "b"));
		map.put("y", Collections.singletonList("a"));
		map.put("m", Collections.singletonMap("k", "b"));
		map.put("p", "plain");
		assertEquals(Arrays.asList("x", "y", "m", "p"), List.copyOf(map.keySet()));
		// bySet is read once and checked again after later puts and removes, so it must reflect
		// them.
		final Map<String, Set<String>> bySet = map.inverseFromSetValue();
		assertEquals(Set.of("x", "y"), bySet.get("a"));
		// "b" is reached both as an element of x's list and as the value under "k" in m's map.
		assertEquals(Set.of("x", new Pair<Object, Object>("m", "k")), map.inverseFromMapValue().get("b"));
		assertEquals("p", map.inverse().get("plain"));
		map.put("n", Collections.singletonMap("j", "v"));
		// The map value "v" under inner key "j" is found as the pair ("n", "j").
		for (Pair<String, Object> pair : map.inverseFromMapValue().get("v"))
			assertEquals(new Pair<Object, Object>("n", "j"), pair);
		map.remove("n");

		// a new value for x takes x out of the sets of its old elements
		map.put("x", Collections.singletonList("c"));
		assertEquals(Set.of("y"), bySet.get("a"));
		assertEquals(Set.of(new Pair<Object, Object>("m", "k")), bySet.get("b"));

		map.remove("y");
		// Once the last key holding an element is gone, the element's entry disappears rather than
		// staying as an empty set.
		assertFalse(bySet.containsKey("a"));
		map.remove("m");
		assertFalse(bySet.containsKey("b"));

		// forcePut drops the inverse entry of the value before the put
		map.forcePut("q", "plain");
		assertEquals("q", map.inverse().get("plain"));
		// The old key "p" is removed along with its inverse entry, so "plain" now points only to
		// "q".
		assertNull(map.get("p"));
		assertEquals(Arrays.asList("x", "q"), List.copyOf(map.keySet()));
	}
}
