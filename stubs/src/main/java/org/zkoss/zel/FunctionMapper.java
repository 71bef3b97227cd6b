// Stand-in for the host framework's EL function mapper: only handed from a context to its expressions.
package org.zkoss.zel;

public abstract class FunctionMapper {
}
