// Stand-in for the host framework's EL variable mapper: only handed from a context to its expressions.
package org.zkoss.zel;

public abstract class VariableMapper {
}
