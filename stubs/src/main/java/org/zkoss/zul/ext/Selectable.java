/* Stand-in for the host framework's org.zkoss.zul.ext.Selectable: a model that keeps a selection. */
package org.zkoss.zul.ext;

import java.util.Collection;
import java.util.Set;

public interface Selectable<E> {
	/** The selected objects, in selection order (of a list model: a read-only view of them). */
	Set<E> getSelection();
	void setSelection(Collection<? extends E> selection);
	boolean isSelected(Object obj);
	boolean isSelectionEmpty();
	boolean addToSelection(E obj);
	boolean removeFromSelection(Object obj);
	void clearSelection();
	void setMultiple(boolean multiple);
	boolean isMultiple();
	/** Which objects can be selected; null: all of them. */
	default SelectionControl<E> getSelectionControl() {
		return null;
	}
}
