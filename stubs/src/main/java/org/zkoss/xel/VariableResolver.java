/* Stand-in for the host framework's org.zkoss.xel.VariableResolver: resolves a variable by name (null if unknown). */
package org.zkoss.xel;

public interface VariableResolver {
	Object resolveVariable(String name);
}
