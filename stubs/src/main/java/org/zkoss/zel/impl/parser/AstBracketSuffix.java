// Stand-in for the host framework's EL parse-tree node for a [expression] suffix (its one child is the expression).
package org.zkoss.zel.impl.parser;

public final class AstBracketSuffix extends SimpleNode {
}
