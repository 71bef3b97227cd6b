// Stand-in for the host framework's EL parse-tree node for a .name suffix (the name is the image).
package org.zkoss.zel.impl.parser;

public final class AstDotSuffix extends SimpleNode {
}
