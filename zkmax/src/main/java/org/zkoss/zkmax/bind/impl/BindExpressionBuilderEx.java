/*
 * Parses a binding expression, stores the resulting AST root and derives field paths from it, both
 * for tracking and for the field-name queries. `createValueExpression` must run first, since it
 * sets the stored root that every query and `buildTrackerNode` read. The base class's `visitNode`
 * is replaced with a no-op. Tracking is registered instead by walking the tree in
 * `buildTrackerNode`, which also reaches value paths nested inside method arguments.
 */
package org.zkoss.zkmax.bind.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.zkoss.bind.sys.BinderCtrl;
import org.zkoss.bind.sys.Binding;
import org.zkoss.bind.sys.tracker.Tracker;
import org.zkoss.bind.xel.zel.BindELContext;
import org.zkoss.bind.xel.zel.BindExpressionBuilder;
import org.zkoss.zel.ELContext;
import org.zkoss.zel.ELException;
import org.zkoss.zel.ValueExpression;
import org.zkoss.zel.impl.parser.AstBracketSuffix;
import org.zkoss.zel.impl.parser.AstDotSuffix;
import org.zkoss.zel.impl.parser.AstIdentifier;
import org.zkoss.zel.impl.parser.AstMethodParameters;
import org.zkoss.zel.impl.parser.AstValue;
import org.zkoss.zel.impl.parser.Node;
import org.zkoss.zel.impl.parser.SimpleNode;

/**
 * Override BindExpressionBuilder for solving the data binding with parameter statement,
 * Just like class.method(vm.field) or class.method(vm.field.field), we want to track the vm.field.
 */
public class BindExpressionBuilderEx extends BindExpressionBuilder {
	
	public BindExpressionBuilderEx(String expression, ELContext ctx) throws ELException {
		super(expression, ctx);
	}
	
	/**
	 * AST root from the last `createValueExpression` call; while it is null, the queries return
	 * null or empty and tracking does nothing.
	 */
	private Node node;

	/**
	 * Left empty so the base builder's per-node handling adds no tracking; paths are registered
	 * only through `buildTrackerNode`.
	 */
	@Override
	protected void visitNode(Node node) {
		
	}
	
	public Node getTargetNode() {
		return this.node;
	}
	
	/**
	 * Gives one segment per child of an `AstValue`, with a method-parameter child merged into the
	 * previous segment so a call stays one segment. An identifier inside an `AstValue` yields
	 * nothing, since the enclosing value already covers it, and any other node yields an empty
	 * list.
	 */
	private List<String> getFieldPath(Node node) {
		List<String> path = new ArrayList<String>(5);
		if (node instanceof AstValue) {
			int len = node.jjtGetNumChildren();
			for (int j = 0; j < len; ++j) {
				Node kid = node.jjtGetChild(j);
				if (kid instanceof AstMethodParameters) {
					String result = BindELContext.toNodeString(kid, new StringBuilder());
					String prefix = path.get(path.size() - 1);
					path.set(path.size() - 1, prefix + result);
				} else {
					path.add(BindELContext.toNodeString(kid, new StringBuilder()));
				}
			}
		}else if(node instanceof AstIdentifier && !(node.jjtGetParent() instanceof AstValue)) {
			path.add(BindELContext.toNodeString(node, new StringBuilder()));
		}
		return path;
	}
	
	/**
	 * Renders a node as text: a dot suffix as ".name", a bracket suffix as "[expr]", method
	 * parameters as "(args)", and an AstValue as its children joined in order.
	 */
	public static String toNodeString(Node next, StringBuilder path) {
		if (next instanceof AstBracketSuffix) {
			// Only the first child of a bracket suffix is rendered inside the brackets.
			String bracketString = toNodeString(next.jjtGetChild(0), new StringBuilder());
			path.append("[").append(bracketString).append("]");
		} else if (next instanceof AstValue) {
			int len = next.jjtGetNumChildren();
			for (int j = 0; j < len; ++j) {
				Node kid = next.jjtGetChild(j);
				toNodeString(kid, path);
			}
		} else if (next instanceof AstDotSuffix) {
			path.append(".").append(next.getImage());
		} else if (next instanceof AstMethodParameters) {
			path.append(BindELContext.toNodeString(next, new StringBuilder()));
		} else {
			path.append(next.getImage());
		}
		return path.toString();
	}
	
	/**
	 * Returns the field of a foo.bar field name, if any
	 */
	public String getFieldNameIfAny() {
		if(this.node == null) {
			return null;
		}
		
		// `getFieldName` drops the first segment, so only the part after the base variable is
		// returned.
		return getFieldName(getFieldPath(this.node));
	}

	/**
	 * Gathers the top-level path plus every nested path sharing its first segment, then turns each
	 * into a field name.
	 */
	public List<String> getFieldNamesIfAny() {
		if(this.node == null) {
			return Collections.emptyList();
		}
		
		List<String> fieldPath = getFieldPath(this.node);
		List<List<String>> nestedFieldPaths = new LinkedList<List<String>>();
		if(!fieldPath.isEmpty()) {
			nestedFieldPaths.add(fieldPath);
		}
		if (node instanceof SimpleNode) {
			final SimpleNode n = (SimpleNode) node;
			for (int i = 0, j = n.jjtGetNumChildren(); i < j; i++) {
				final Node child = n.jjtGetChild(i);
				if (child != null) {
					getNestedFieldName(child, nestedFieldPaths);
				}
			}
		}
		
		List<String> result = new LinkedList<String>();
		// Reversing puts the last path found first and the top-level path, if present, last.
		Collections.reverse(nestedFieldPaths);
		for(List<String> subPath:nestedFieldPaths) {
			result.add(getFieldName(subPath));
		}
		
		return result;
	}
	
	/**
	 * Depth-first walk in which the first path collected fixes the base, and later paths are kept
	 * only when their first segment equals it. For example, with base "vm", a nested "vm.a" is
	 * kept but "other.b" is dropped. Unlike `getFieldPath`, it renders with this class's
	 * `toNodeString`, so method parameters become separate segments.
	 */
	private List<String> getNestedFieldName(Node node,List<List<String>> nestedFieldPaths) {
		List<String> path = new ArrayList<String>(5);
		if (node instanceof AstValue) {
			int len = node.jjtGetNumChildren();
			for (int j = 0; j < len; ++j) {
				Node kid = node.jjtGetChild(j);
				path.add(toNodeString(kid, new StringBuilder()));
			}
			
		}else if(node instanceof AstIdentifier && !(node.jjtGetParent() instanceof AstValue)) {
			path.add(toNodeString(node, new StringBuilder()));
		}
		
		if(!nestedFieldPaths.isEmpty()) {
			// Indexing element 0 cannot fail here, because only non-empty paths are ever added to
			// the list.
			if(!path.isEmpty() && nestedFieldPaths.get(0).get(0).equals(path.get(0))) {
				nestedFieldPaths.add(path);
			}
		}else {
			if(!path.isEmpty()) {
				nestedFieldPaths.add(path);
			}
		}
		
		if (node instanceof SimpleNode) {
			final SimpleNode n = (SimpleNode) node;
			for (int i = 0, j = n.jjtGetNumChildren(); i < j; i++) {
				final Node child = n.jjtGetChild(i);
				if (child != null) {
					getNestedFieldName(child, nestedFieldPaths);
				}
			}
		}
		
		return path;
	}
	
	/**
	 * Joins every segment after the first and strips one leading dot, e.g. ["vm", ".a", ".b"]
	 * gives "a.b"; a path with one segment gives null.
	 */
	private String getFieldName(List<String> path) {
		if(path.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		final Iterator<String> it = path.listIterator(1);
		while (it.hasNext())
			sb.append(it.next());
		return sb.length() == 0 ? null : sb.charAt(0) == '.' ? sb.substring(1)
				: sb.toString();
	}
	
	//for such expression:${vm.var.foo.bar}
	private void buildTrackerNode(Node node, Object root) {
		// With `TrackerImplEx`, the root is set as the target value only for this one
		// `addTracking` call. It is cleared in `finally`, so it cannot carry over to later calls
		// even if tracking throws.
		if(node instanceof AstValue) {
			final Binding binding = _ctx.getBinding();
			Tracker tracker = ((BinderCtrl)binding.getBinder()).getTracker();
			if(tracker instanceof TrackerImplEx) {
				try {
					((TrackerImplEx)tracker).setTargetValue(root);
					this.addTracking(getFieldPath(node));
				}finally {
					((TrackerImplEx)tracker).setTargetValue(null);
				}
			}else {
				this.addTracking(getFieldPath(node));
			}
		}else if(node instanceof AstIdentifier && !(node.jjtGetParent() instanceof AstValue)) {
			final Binding binding = _ctx.getBinding();
			Tracker tracker = ((BinderCtrl)binding.getBinder()).getTracker();
			if(tracker instanceof TrackerImplEx) {
				try {
					((TrackerImplEx)tracker).setTargetValue(root);
					this.addTracking(getFieldPath(node));
				}finally {
					((TrackerImplEx)tracker).setTargetValue(null);
				}
			}else {
				this.addTracking(getFieldPath(node));
			}
		}
		
		// The recursion runs even after a match, so paths inside method arguments are registered
		// as well.
		if (node instanceof SimpleNode) {
			final SimpleNode n = (SimpleNode) node;
			for (int i = 0, j = n.jjtGetNumChildren(); i < j; i++) {
				final Node child = n.jjtGetChild(i);
				if (child != null) {
					// Children get a null root, so only the top node's tracking is tied to the
					// given root.
					buildTrackerNode(child, null);
				}
			}
		}
	}
	
	public void buildTrackerNode(Object root) {
		this.buildTrackerNode(node, root);
	}
	
	public ValueExpression createValueExpression(final Class<?> expectedType) throws ELException {
		// The built root is kept for later queries. The expression receives this builder only when
		// the context has a binding, and null otherwise.
		node = build();
		return new ValueExpressionImplEx(expression, node, fnMapper, varMapper, expectedType,
				_ctx.getBinding() == null ? null : this);
	}
}
