// Stand-in for the host framework's EL parse-tree node for a value: a first node followed by its suffixes, as in a.b[c].m(d).
package org.zkoss.zel.impl.parser;

public final class AstValue extends SimpleNode {
}
