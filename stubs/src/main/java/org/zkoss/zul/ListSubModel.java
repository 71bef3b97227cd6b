/* Stand-in for the host framework's ListSubModel: a list model that answers the sub-model of the
 * items matching a value. */
package org.zkoss.zul;

public interface ListSubModel<E> {
	/** The matching items; nRows is the most to answer, or negative for all. */
	ListModel<E> getSubModel(Object value, int nRows);
}
