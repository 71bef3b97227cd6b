/* Stand-in for the host framework's SelectionControl: decides which objects of a model can be selected. */
package org.zkoss.zul.ext;

public interface SelectionControl<E> {
	boolean isSelectable(E obj);
}
