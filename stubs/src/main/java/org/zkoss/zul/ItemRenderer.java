/* Stand-in for the host framework's ItemRenderer: turns one item of a model into the text that the
 * owner component sends to the client. */
package org.zkoss.zul;

import org.zkoss.zk.ui.Component;

public interface ItemRenderer<T> {
	String render(Component owner, T data, int index) throws Exception;
}
