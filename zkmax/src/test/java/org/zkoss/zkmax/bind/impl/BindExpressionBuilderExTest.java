/*
 * Checks how the binding expression builder parses an expression against a binder whose bean is
 * the nested Vm. It checks three things: the value the expression evaluates to, the field names
 * taken from the expression, and what buildTrackerNode records on the binder's tracker. Each test
 * that looks at context attributes makes its own BindELContext through context(), because the
 * builder is found as an attribute of its own context. Field names are listed from the innermost
 * argument out to the outermost call.
 */
package org.zkoss.zkmax.bind.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.zkoss.bind.Binder;
import org.zkoss.bind.impl.BindContextImpl;
import org.zkoss.bind.sys.Binding;
import org.zkoss.bind.xel.zel.BindELContext;
import org.zkoss.zel.ValueExpression;
import org.zkoss.zk.ui.AbstractComponent;

/** Binding expressions parsed by the builder: values, field names and tracking on the binder's tracker. */
class BindExpressionBuilderExTest {
	/**
	 * All five fields are rebuilt for each test, so bindings recorded on the tracker do not carry
	 * over between tests.
	 */
	private final Vm vm = new Vm();
	private final AbstractComponent comp = new AbstractComponent();
	private final Binder binder = new Binder(comp, "vm", vm);
	private final Binding binding = new Binding(binder, comp, "value");
	private final TrackerImplEx tracker = (TrackerImplEx) binder.getTracker();

	public static class Vm {
		private final List<String> items = new ArrayList<>(List.of("i0"));

		public String getA() {
			return "x";
		}

		public List<String> getItems() {
			return items;
		}

		public String m(Object arg) {
			return "m:" + arg;
		}
	}

	/**
	 * The context is built around the single binding, so whatever the builder tracks is recorded
	 * for that binding.
	 */
	private BindELContext context() {
		return new BindELContext(new BindContextImpl(binder, binding, false, null, comp, null), comp);
	}

	/**
	 * Creating the value expression is what parses the text, so the field-name getters are only
	 * read after this call.
	 */
	private BindExpressionBuilderEx build(String expr) {
		final BindExpressionBuilderEx builder = new BindExpressionBuilderEx(expr, context());
		builder.createValueExpression(Object.class);
		return builder;
	}

	@Test
	void methodCallValueFieldsAndTracking() {
		final BindELContext ctx = context();
		final BindExpressionBuilderEx builder = new BindExpressionBuilderEx("vm.m(vm.a)", ctx);
		final ValueExpression ve = builder.createValueExpression(Object.class);
		assertEquals("m:x", ve.getValue(ctx));
		// The context the expression was built with holds the builder under ATTR_KEY, while a
		// context used only for a later evaluation does not.
		assertSame(builder, ctx.getAttribute(ValueExpressionImplEx.ATTR_KEY));
		final BindELContext later = context();
		ve.getValue(later);
		assertNull(later.getAttribute(ValueExpressionImplEx.ATTR_KEY));

		assertEquals("m(vm.a)", builder.getFieldNameIfAny());
		assertEquals(List.of("a", "m(vm.a)"), builder.getFieldNamesIfAny());

		// Parsing alone tracks nothing; entries appear only once buildTrackerNode runs.
		assertEquals(Set.of(), tracker.getLoadBindings(vm, "a"));
		final Object root = new Object();
		// The whole call "m(vm.a)" is tracked under the root object passed in, and the argument
		// vm.a is tracked under vm itself.
		builder.buildTrackerNode(root);
		assertEquals(Set.of(binding), tracker.getLoadBindings(root, "m(vm.a)"));
		assertEquals(Set.of(), tracker.getLoadBindings(vm, "m(vm.a)"));
		assertEquals(Set.of(binding), tracker.getLoadBindings(vm, "a"));
	}

	@Test
	void propertyAndIndexForms() {
		final BindExpressionBuilderEx chain = build("vm.a.b");
		assertEquals("a.b", chain.getFieldNameIfAny());
		assertEquals(List.of("a.b"), chain.getFieldNamesIfAny());
		// Only the first segment "a" of the chain is checked under vm.
		chain.buildTrackerNode(vm);
		assertEquals(Set.of(binding), tracker.getLoadBindings(vm, "a"));

		final BindELContext ctx = context();
		final BindExpressionBuilderEx index = new BindExpressionBuilderEx("vm.items[0]", ctx);
		// setValue writes through the index, so "i0" in the list becomes "z".
		index.createValueExpression(Object.class).setValue(ctx, "z");
		assertEquals(List.of("z"), vm.getItems());
		assertSame(index, ctx.getAttribute(ValueExpressionImplEx.ATTR_KEY));
		assertEquals("items[0]", index.getFieldNameIfAny());
		// Even with a null root, the property before the index is tracked under vm.
		index.buildTrackerNode(null);
		assertEquals(Set.of(binding), tracker.getLoadBindings(vm, "items"));
	}

	@Test
	void nestedMethodCallField() {
		// Example: inner "a" comes first, then "n(vm.a)", then the outer call that wraps it.
		assertEquals(List.of("a", "n(vm.a)", "m(vm.n(vm.a))"), build("vm.m(vm.n(vm.a))").getFieldNamesIfAny());
	}
}
