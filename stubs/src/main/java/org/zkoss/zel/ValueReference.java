// Stand-in for the host framework's EL value reference: the base object and the property that a value expression
// names (the bean and property it writes).
package org.zkoss.zel;

public class ValueReference {
	private final Object _base;
	private final Object _property;

	public ValueReference(Object base, Object property) {
		_base = base;
		_property = property;
	}

	public Object getBase() {
		return _base;
	}

	public Object getProperty() {
		return _property;
	}
}
