/* Stand-in for the host framework's ListitemRenderer: fills a list item from its model entry. */
package org.zkoss.zul;

public interface ListitemRenderer<T> {
	void render(Listitem item, T data, int index) throws Exception;
}
