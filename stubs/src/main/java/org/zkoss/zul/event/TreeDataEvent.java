/* Stand-in for the host framework's TreeDataEvent: what changed in a TreeModel. For interval and
 * content changes the path is the parent's and indexFrom..indexTo (inclusive) the children touched;
 * for the other types the path is the node's own. */
package org.zkoss.zul.event;

import org.zkoss.zul.TreeModel;

public class TreeDataEvent {
	public static final int CONTENTS_CHANGED = 0;
	public static final int INTERVAL_ADDED = 1;
	public static final int INTERVAL_REMOVED = 2;
	public static final int SELECTION_CHANGED = 4;
	public static final int OPEN_CHANGED = 5;
	/** A node's partial (tristate) mark changed. */
	public static final int PARTIAL_CHANGED = 8;
	/** Client updates are stopped until ENABLE_CLIENT_UPDATE. */
	public static final int DISABLE_CLIENT_UPDATE = 11;
	public static final int ENABLE_CLIENT_UPDATE = 12;

	private final TreeModel<?> _model;
	private final int _type, _indexFrom, _indexTo;
	private final int[] _path;

	public TreeDataEvent(TreeModel<?> model, int type, int[] path, int indexFrom, int indexTo) {
		_model = model;
		_type = type;
		_path = path;
		_indexFrom = indexFrom;
		_indexTo = indexTo;
	}

	public TreeModel<?> getModel() {
		return _model;
	}
	public int getType() {
		return _type;
	}
	public int[] getPath() {
		return _path;
	}
	public int getIndexFrom() {
		return _indexFrom;
	}
	public int getIndexTo() {
		return _indexTo;
	}
}
