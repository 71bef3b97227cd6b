// Stand-in for the host framework's EL literal nodes: a string, number, true, false or null.
package org.zkoss.zel.impl.parser;

public final class AstLiteral extends SimpleNode {
	private final Object _value;

	public AstLiteral(String image, Object value) {
		setImage(image);
		_value = value;
	}

	public Object getValue() {
		return _value;
	}
}
