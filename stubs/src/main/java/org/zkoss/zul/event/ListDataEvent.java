/* Stand-in for the host framework's org.zkoss.zul.event.ListDataEvent: a change of a list model; index0..index1 is
 * the changed range (-1: the whole list). Types 4 and 6 are selection and multiple-selection changes; type 7 is
 * a refresh of the whole model (a live loader resets its top padding, reloads and redraws). */
package org.zkoss.zul.event;

import org.zkoss.zul.ListModel;

public class ListDataEvent {
	public static final int CONTENTS_CHANGED = 0, INTERVAL_ADDED = 1, INTERVAL_REMOVED = 2, STRUCTURE_CHANGED = 3,
		SELECTION_CHANGED = 4, MULTIPLE_CHANGED = 6;

	private final ListModel<?> _model;
	private final int _type, _index0, _index1;

	public ListDataEvent(ListModel<?> model, int type, int index0, int index1) {
		_model = model;
		_type = type;
		_index0 = index0;
		_index1 = index1;
	}

	public ListModel<?> getModel() {
		return _model;
	}

	public int getType() {
		return _type;
	}

	public int getIndex0() {
		return _index0;
	}

	public int getIndex1() {
		return _index1;
	}

	public String toString() {
		return "[ListDataEvent type=" + _type + " " + _index0 + ".." + _index1 + "]";
	}
}
