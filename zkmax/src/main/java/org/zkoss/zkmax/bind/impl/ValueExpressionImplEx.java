/*
 * Extends the ZEL value expression so that a BindExpressionBuilderEx supplied at construction is
 * placed on a BindELContext under a fixed attribute key before the first evaluation. getValue and
 * setValue do the same hand-off and then delegate to the parent. After the first call the builder
 * field is cleared, so every later call only delegates.
 */
package org.zkoss.zkmax.bind.impl;

import org.zkoss.bind.xel.zel.BindELContext;
import org.zkoss.zel.ELContext;
import org.zkoss.zel.ELException;
import org.zkoss.zel.FunctionMapper;
import org.zkoss.zel.PropertyNotFoundException;
import org.zkoss.zel.PropertyNotWritableException;
import org.zkoss.zel.VariableMapper;
import org.zkoss.zel.impl.ValueExpressionImpl;
import org.zkoss.zel.impl.parser.Node;

/**
 * 
 * used to prpovid {@link BindExpressionBuilderEx} into {@link #getValue(ELContext)} 
 * and {@link #setValue(ELContext, Object)} and {@link BindELContext}
 * 
 */
public class ValueExpressionImplEx extends ValueExpressionImpl{
	/**
	 * Null when the no-arg constructor is used, and cleared by the first getValue or setValue
	 * call.
	 */
	private BindExpressionBuilderEx builder;
	/**
	 * Attribute name under which the builder is stored on a BindELContext.
	 */
	static String ATTR_KEY = "$BindExpressionBuilderEx";
	public ValueExpressionImplEx() {
		super();
	}
	public ValueExpressionImplEx(String expr, Node node,
			FunctionMapper fnMapper, VariableMapper varMapper,
			Class<?> expectedType,BindExpressionBuilderEx builder) {
		super(expr, node, fnMapper, varMapper, expectedType);
		this.builder = builder;
	}

	public Object getValue(ELContext context) throws PropertyNotFoundException,
			ELException {
		if(builder!=null){
			if(context instanceof BindELContext){
				((BindELContext)context).setAttribute(ATTR_KEY, builder);	
			}
			// Cleared even when the context is not a BindELContext, so the builder is dropped
			// rather than kept for a later call.
			builder = null;
		}
		return super.getValue(context);
	}
	
	public void setValue(ELContext context, Object value)
			throws PropertyNotFoundException, PropertyNotWritableException,
			ELException {
		if(builder!=null){
			if(context instanceof BindELContext){
				((BindELContext)context).setAttribute(ATTR_KEY, builder);	
			}
			builder = null;
		}
		super.setValue(context, value);
	}
}
