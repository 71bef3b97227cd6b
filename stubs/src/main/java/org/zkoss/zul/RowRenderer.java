/* Stand-in for the host framework's RowRenderer: fills a grid row from its model entry. */
package org.zkoss.zul;

public interface RowRenderer<T> {
	void render(Row row, T data, int index) throws Exception;
}
