// Stand-in for the host framework's binding EL context: resolves self (the component), event (the triggering event)
// and other names as the component's attributes (own or inherited, such as the view model); keeps attributes for
// the evaluation and renders parse-tree nodes as text.
package org.zkoss.bind.xel.zel;

import java.util.HashMap;
import java.util.Map;

import org.zkoss.bind.BindContext;
import org.zkoss.bind.sys.Binding;
import org.zkoss.zel.ELContext;
import org.zkoss.zel.impl.parser.AstBracketSuffix;
import org.zkoss.zel.impl.parser.AstDotSuffix;
import org.zkoss.zel.impl.parser.AstMethodParameters;
import org.zkoss.zel.impl.parser.AstValue;
import org.zkoss.zel.impl.parser.Node;
import org.zkoss.zk.ui.Component;

public class BindELContext extends ELContext {
	private final BindContext _bindCtx;
	private final Component _comp;
	private final Map<String, Object> _attrs = new HashMap<>();

	public BindELContext(BindContext bindCtx, Component comp) {
		_bindCtx = bindCtx;
		_comp = comp;
	}

	public Binding getBinding() {
		return _bindCtx != null ? _bindCtx.getBinding() : null;
	}

	public Object getAttribute(String name) {
		return _attrs.get(name);
	}

	public Object setAttribute(String name, Object value) {
		return _attrs.put(name, value);
	}

	public Object resolveVariable(String name) {
		if ("self".equals(name))
			return _comp;
		if ("event".equals(name))
			return _bindCtx != null ? _bindCtx.getTriggerEvent() : null;
		return _comp != null ? _comp.getAttribute(name, true) : null;
	}

	/** Appends a node as text (.name, [expr], (arg,arg), or the image) and returns the whole text so far. */
	public static String toNodeString(Node next, StringBuilder path) {
		if (next instanceof AstDotSuffix) {
			path.append('.').append(next.getImage());
		} else if (next instanceof AstBracketSuffix) {
			path.append('[').append(toNodeString(next.jjtGetChild(0), new StringBuilder())).append(']');
		} else if (next instanceof AstMethodParameters) {
			path.append('(');
			for (int j = 0; j < next.jjtGetNumChildren(); j++)
				path.append(j > 0 ? "," : "").append(toNodeString(next.jjtGetChild(j), new StringBuilder()));
			path.append(')');
		} else if (next instanceof AstValue) {
			for (int j = 0; j < next.jjtGetNumChildren(); j++)
				toNodeString(next.jjtGetChild(j), path);
		} else {
			path.append(next.getImage());
		}
		return path.toString();
	}
}
