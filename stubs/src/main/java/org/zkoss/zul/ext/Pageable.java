/* Stand-in for the host framework's Pageable: a model that keeps its own active page. */
package org.zkoss.zul.ext;

public interface Pageable {
	int getActivePage();

	void setActivePage(int pg);

	int getPageCount();
}
