// Stand-in for the host framework's EL context: resolves the top-level names of an expression.
package org.zkoss.zel;

public abstract class ELContext {
	/** Returns the value of a top-level name, or null if there is none. */
	public abstract Object resolveVariable(String name);

	/**
	 * Null here, while in the EL API this method is abstract.
	 */
	public FunctionMapper getFunctionMapper() {
		return null;
	}

	public VariableMapper getVariableMapper() {
		return null;
	}
}
