// Stand-in for the host framework's EL value expression: reads, writes and types a parsed expression.
package org.zkoss.zel;

public abstract class ValueExpression {
	public abstract Object getValue(ELContext context) throws ELException;

	public abstract void setValue(ELContext context, Object value) throws ELException;

	public abstract Class<?> getType(ELContext context) throws ELException;

	public abstract String getExpressionString();
}
