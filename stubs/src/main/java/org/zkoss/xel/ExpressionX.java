// Stand-in for the host framework's parsed binding expression; the binder's evaluator reads, writes and types it.
package org.zkoss.xel;

public interface ExpressionX {
	String getExpressionString();
}
