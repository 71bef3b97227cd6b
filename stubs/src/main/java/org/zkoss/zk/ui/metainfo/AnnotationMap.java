// Stand-in for the host framework's annotation map: a component's annotations by property, in the order added.
package org.zkoss.zk.ui.metainfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AnnotationMap implements Serializable {
	private final Map<String, List<Annotation>> _annots = new LinkedHashMap<>();

	public void addAnnotation(String prop, String name, Map<String, String[]> attrs) {
		_annots.computeIfAbsent(prop, k -> new ArrayList<>()).add(new Annotation(name, attrs));
	}

	/** A copy, so annotations may be added while it is walked. */
	public List<Annotation> getAnnotations(String prop) {
		return new ArrayList<>(_annots.getOrDefault(prop, List.of()));
	}

	public List<Annotation> getAnnotations(String prop, String name) {
		List<Annotation> result = getAnnotations(prop);
		result.removeIf(a -> !a.getName().equals(name));
		return result;
	}

	/** The first annotation of the name on the property, or null. */
	public Annotation getAnnotation(String prop, String name) {
		List<Annotation> annots = getAnnotations(prop, name);
		return annots.isEmpty() ? null : annots.get(0);
	}

	public List<String> getAnnotatedProperties() {
		return new ArrayList<>(_annots.keySet());
	}
}
