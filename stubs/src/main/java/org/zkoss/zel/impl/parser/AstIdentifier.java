// Stand-in for the host framework's EL parse-tree node for a top-level name.
package org.zkoss.zel.impl.parser;

public final class AstIdentifier extends SimpleNode {
}
