/* Stand-in for the host framework's TristateModel: a model whose nodes are selected, partly
 * selected (some descendants are) or unselected. */
package org.zkoss.zul.ext;

import java.util.Set;

public interface TristateModel<E> {
	enum State { SELECTED, PARTIAL, UNSELECTED }

	boolean isPartial(Object child);
	boolean addToPartial(E child);
	boolean removeFromPartial(Object child);
	Set<E> getPartials();
	void clearPartial();
}
