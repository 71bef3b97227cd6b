// Stand-in for the host framework's EL parse-tree node for the (arguments) of a method call (its children are the arguments).
package org.zkoss.zel.impl.parser;

public final class AstMethodParameters extends SimpleNode {
}
