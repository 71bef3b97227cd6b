// Stand-in for the host framework's binding expression evaluator: parses an expression with the edition's
// expression builder and reads, writes and types it against a component (self), the triggering event (event) and
// the component's attributes (such as the view model).
package org.zkoss.bind.sys;

import org.zkoss.bind.BindContext;
import org.zkoss.bind.xel.zel.BindELContext;
import org.zkoss.bind.xel.zel.BindExpressionBuilder;
import org.zkoss.xel.ExpressionX;
import org.zkoss.zel.ELContext;
import org.zkoss.zel.ValueExpression;
import org.zkoss.zel.ValueReference;
import org.zkoss.zk.ui.Component;

/**
 * A concrete class in this stub that parses and evaluates by itself, unlike the host framework,
 * where BindEvaluatorX is an interface that its evaluator implementations provide.
 */
public class BindEvaluatorX {
	/** The edition's builder, used when it is on the class path (as the host's configuration would name it). */
	private static final String BUILDER = "org.zkoss.zkmax.bind.impl.BindExpressionBuilderEx";

	public ExpressionX parseExpressionX(BindContext ctx, String expression, Class<?> expectedType) {
		ValueExpression ve = newBuilder(expression, new BindELContext(ctx, null)).createValueExpression(expectedType);
		return new Expr(ve);
	}

	public Object getValue(BindContext ctx, Component comp, ExpressionX expr) {
		return getValue(new BindELContext(ctx, comp), expr);
	}

	/** Reads the expression in the given context, which keeps what the evaluation leaves in it. */
	public Object getValue(BindELContext elctx, ExpressionX expr) {
		return ((Expr) expr)._ve.getValue(elctx);
	}

	/** The bean and the property that the expression writes. */
	public ValueReference getValueReference(BindContext ctx, Component comp, ExpressionX expr) {
		return ((Expr) expr)._ve.getValueReference(new BindELContext(ctx, comp));
	}

	public void setValue(BindContext ctx, Component comp, ExpressionX expr, Object value) {
		((Expr) expr)._ve.setValue(new BindELContext(ctx, comp), value);
	}

	public Class<?> getType(BindContext ctx, Component comp, ExpressionX expr) {
		return ((Expr) expr)._ve.getType(new BindELContext(ctx, comp));
	}

	private static BindExpressionBuilder newBuilder(String expression, ELContext ctx) {
		try {
			return (BindExpressionBuilder) Class.forName(BUILDER).getConstructor(String.class, ELContext.class).newInstance(expression, ctx);
		} catch (ClassNotFoundException ex) {
			return new BindExpressionBuilder(expression, ctx);
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex.getCause() != null ? ex.getCause() : ex);
		}
	}

	private static class Expr implements ExpressionX {
		private final ValueExpression _ve;

		private Expr(ValueExpression ve) {
			_ve = ve;
		}

		public String getExpressionString() {
			return _ve.getExpressionString();
		}
	}
}
