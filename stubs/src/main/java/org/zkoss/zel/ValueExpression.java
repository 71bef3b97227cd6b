// Stand-in for the host framework's EL value expression: reads, writes and types a parsed expression, and names the
// base and property it writes.
package org.zkoss.zel;

public abstract class ValueExpression {
	public abstract Object getValue(ELContext context) throws ELException;

	public abstract void setValue(ELContext context, Object value) throws ELException;

	public abstract Class<?> getType(ELContext context) throws ELException;

	/** The base and the last property of the expression. */
	public abstract ValueReference getValueReference(ELContext context) throws ELException;

	public abstract String getExpressionString();
}
