// Stand-in for the host framework's EL parse-tree base node: a parent, children in order and an image.
package org.zkoss.zel.impl.parser;

import java.util.ArrayList;
import java.util.List;

public class SimpleNode implements Node {
	private Node _parent;
	private final List<Node> _children = new ArrayList<>(3);
	private String _image;

	public Node jjtGetParent() {
		return _parent;
	}

	public Node jjtGetChild(int i) {
		return _children.get(i);
	}

	public int jjtGetNumChildren() {
		return _children.size();
	}

	public void jjtAddChild(SimpleNode child) {
		child._parent = this;
		_children.add(child);
	}

	public String getImage() {
		return _image;
	}

	public void setImage(String image) {
		_image = image;
	}

	public String toString() {
		return getClass().getSimpleName() + (_image != null ? "[" + _image + "]" : "") + (_children.isEmpty() ? "" : _children);
	}
}
