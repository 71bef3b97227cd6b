// Stand-in for the host framework's binding expression builder: parses an expression, visits each node of the tree
// (tracking each value path of the context's binding on the binder's tracker), and makes the value expression.
package org.zkoss.bind.xel.zel;

import java.util.ArrayList;
import java.util.List;

import org.zkoss.bind.sys.BinderCtrl;
import org.zkoss.bind.sys.Binding;
import org.zkoss.zel.ELContext;
import org.zkoss.zel.ELException;
import org.zkoss.zel.FunctionMapper;
import org.zkoss.zel.ValueExpression;
import org.zkoss.zel.VariableMapper;
import org.zkoss.zel.impl.ValueExpressionImpl;
import org.zkoss.zel.impl.parser.AstValue;
import org.zkoss.zel.impl.parser.ELParser;
import org.zkoss.zel.impl.parser.Node;

public class BindExpressionBuilder {
	protected final String expression;
	protected final BindELContext _ctx;
	protected final FunctionMapper fnMapper;
	protected final VariableMapper varMapper;

	public BindExpressionBuilder(String expression, ELContext ctx) throws ELException {
		this.expression = expression;
		_ctx = (BindELContext) ctx;
		fnMapper = ctx.getFunctionMapper();
		varMapper = ctx.getVariableMapper();
	}

	public Node build() throws ELException {
		Node node = ELParser.parse(expression);
		visit(node);
		return node;
	}

	private void visit(Node node) {
		visitNode(node);
		for (int j = 0; j < node.jjtGetNumChildren(); j++)
			visit(node.jjtGetChild(j));
	}

	protected void visitNode(Node node) {
		if (node instanceof AstValue) {
			List<String> series = new ArrayList<>();
			for (int j = 0; j < node.jjtGetNumChildren(); j++)
				series.add(BindELContext.toNodeString(node.jjtGetChild(j), new StringBuilder()));
			addTracking(series);
		}
	}

	/** Records the path series for the context's binding on its binder's tracker; nothing without a binding. */
	protected void addTracking(List<String> series) {
		Binding binding = _ctx.getBinding();
		if (binding != null && !series.isEmpty())
			((BinderCtrl) binding.getBinder()).getTracker().addTracking(binding.getComponent(), series.toArray(new String[0]), binding);
	}

	public ValueExpression createValueExpression(Class<?> expectedType) throws ELException {
		return new ValueExpressionImpl(expression, build(), fnMapper, varMapper, expectedType);
	}
}
