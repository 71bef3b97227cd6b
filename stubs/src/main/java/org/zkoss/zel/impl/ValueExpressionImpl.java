// Stand-in for the host framework's EL value expression: evaluates a parse tree against a context, writes its
// last property, and tells that property's type. Bases are maps, lists, arrays or beans; a null base reads null.
package org.zkoss.zel.impl;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.zkoss.lang.reflect.Fields;
import org.zkoss.zel.ELContext;
import org.zkoss.zel.ELException;
import org.zkoss.zel.FunctionMapper;
import org.zkoss.zel.PropertyNotFoundException;
import org.zkoss.zel.PropertyNotWritableException;
import org.zkoss.zel.ValueExpression;
import org.zkoss.zel.ValueReference;
import org.zkoss.zel.VariableMapper;
import org.zkoss.zel.impl.parser.AstBracketSuffix;
import org.zkoss.zel.impl.parser.AstDotSuffix;
import org.zkoss.zel.impl.parser.AstIdentifier;
import org.zkoss.zel.impl.parser.AstLiteral;
import org.zkoss.zel.impl.parser.AstMethodParameters;
import org.zkoss.zel.impl.parser.AstValue;
import org.zkoss.zel.impl.parser.Node;

public class ValueExpressionImpl extends ValueExpression {
	private String _expr;
	private Node _node;
	private Class<?> _expectedType;

	public ValueExpressionImpl() {
	}

	/**
	 * The function and variable mappers are dropped here, unlike the EL implementation, which
	 * keeps them for functions and mapped variables; in this stub, names resolve only through the
	 * context.
	 */
	public ValueExpressionImpl(String expr, Node node, FunctionMapper fnMapper, VariableMapper varMapper, Class<?> expectedType) {
		_expr = expr;
		_node = node;
		_expectedType = expectedType;
	}

	public Object getValue(ELContext context) throws ELException {
		Object val = eval(_node, context);
		return _expectedType != null && _expectedType != Object.class ? Fields.coerce(val, _expectedType) : val;
	}

	public void setValue(ELContext context, Object value) throws ELException {
		Object base = base(context);
		Object prop = property(context);
		if (base == null)
			throw new PropertyNotFoundException("Null base in " + _expr);
		if (base instanceof Map) {
			((Map<Object, Object>) base).put(prop, value);
		} else if (base instanceof List) {
			((List<Object>) base).set(index(prop), value);
		} else if (base.getClass().isArray()) {
			Array.set(base, index(prop), Fields.coerce(value, base.getClass().getComponentType()));
		} else {
			try {
				Fields.set(base, String.valueOf(prop), value, true);
			} catch (NoSuchMethodException ex) {
				throw new PropertyNotWritableException(ex.getMessage());
			}
		}
	}

	public Class<?> getType(ELContext context) throws ELException {
		Object base = base(context);
		if (base != null && !(base instanceof Map) && !(base instanceof List) && !base.getClass().isArray()) {
			Class<?> type = Fields.getType(base.getClass(), String.valueOf(property(context)));
			if (type != null)
				return type;
		}
		// Map, list and array bases, and bean properties with no known type, take the type from
		// the current value, or Object when that is null. The EL resolvers instead give Object for
		// maps and lists, and the component type for arrays.
		Object val = eval(_node, context);
		return val != null ? val.getClass() : Object.class;
	}

	public ValueReference getValueReference(ELContext context) throws ELException {
		return new ValueReference(base(context), property(context));
	}

	public String getExpressionString() {
		return _expr;
	}

	/** The value the last suffix applies to. */
	private Object base(ELContext ctx) {
		if (!(_node instanceof AstValue) || _node.jjtGetChild(_node.jjtGetNumChildren() - 1) instanceof AstMethodParameters)
			throw new PropertyNotWritableException("Not a property: " + _expr);
		return walk(_node, _node.jjtGetNumChildren() - 1, ctx);
	}

	private Object property(ELContext ctx) {
		Node last = _node.jjtGetChild(_node.jjtGetNumChildren() - 1);
		return last instanceof AstDotSuffix ? last.getImage() : eval(last.jjtGetChild(0), ctx);
	}

	private Object eval(Node node, ELContext ctx) {
		if (node instanceof AstLiteral)
			return ((AstLiteral) node).getValue();
		if (node instanceof AstIdentifier)
			return ctx.resolveVariable(node.getImage());
		// Only literals, names and value chains are evaluated here, and any other node throws,
		// whereas the EL implementation also evaluates operators and functions.
		if (!(node instanceof AstValue))
			throw new ELException("Cannot evaluate " + node + " in " + _expr);
		return walk(node, node.jjtGetNumChildren(), ctx);
	}

	/** Evaluates the first child of a value node, then applies its suffixes before the end-th. */
	private Object walk(Node node, int end, ELContext ctx) {
		Object base = eval(node.jjtGetChild(0), ctx);
		for (int j = 1; j < end; j++) {
			if (!(node.jjtGetChild(j) instanceof AstMethodParameters)) // parameters go with the preceding name
				base = suffix(base, node, j, ctx);
		}
		return base;
	}

	/** Applies the j-th suffix of a value node to the base: a property, an element, or a method call. */
	private Object suffix(Object base, Node value, int j, ELContext ctx) {
		Node suffix = value.jjtGetChild(j);
		Object prop = suffix instanceof AstDotSuffix ? suffix.getImage() : eval(suffix.jjtGetChild(0), ctx);
		if (base == null)
			return null;
		if (j + 1 < value.jjtGetNumChildren() && value.jjtGetChild(j + 1) instanceof AstMethodParameters)
			return call(base, String.valueOf(prop), value.jjtGetChild(j + 1), ctx);
		if (base instanceof Map)
			return ((Map<?, ?>) base).get(prop);
		if (base instanceof List)
			return ((List<?>) base).get(index(prop));
		if (base.getClass().isArray())
			return Array.get(base, index(prop));
		try {
			return Fields.get(base, String.valueOf(prop));
		} catch (NoSuchMethodException ex) {
			throw new PropertyNotFoundException(ex.getMessage());
		}
	}

	private Object call(Object base, String name, Node params, ELContext ctx) {
		Object[] args = new Object[params.jjtGetNumChildren()];
		for (int j = 0; j < args.length; j++)
			args[j] = eval(params.jjtGetChild(j), ctx);
		// This takes the first public method with a matching name and argument count, whereas EL
		// method invocation chooses the best match among overloads.
		for (Method m : base.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				try {
					for (int j = 0; j < args.length; j++)
						args[j] = Fields.coerce(args[j], m.getParameterTypes()[j]);
					return m.invoke(base, args);
				} catch (InvocationTargetException ex) {
					throw new ELException("Failed to call " + name + " in " + _expr, ex.getCause());
				} catch (IllegalAccessException | RuntimeException ex) {
					throw new ELException("Cannot call " + name + " in " + _expr, ex);
				}
			}
		}
		throw new ELException("No method " + name + " with " + args.length + " arguments in " + _expr);
	}

	private static int index(Object prop) {
		return prop instanceof Number ? ((Number) prop).intValue() : Integer.parseInt(String.valueOf(prop));
	}
}
