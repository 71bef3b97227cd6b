// Stand-in for the host framework's EL parse-tree node.
package org.zkoss.zel.impl.parser;

public interface Node {
	Node jjtGetParent();

	Node jjtGetChild(int i);

	int jjtGetNumChildren();

	/** The node's text: a name for identifiers and dot suffixes, the source text for literals. */
	String getImage();
}
