/* Stand-in for the host framework's Paginal: page size, active page and total size of a paging
 * control. */
package org.zkoss.zul.ext;

public interface Paginal {
	int getPageSize();

	void setPageSize(int size);

	int getActivePage();

	void setActivePage(int pg);

	int getTotalSize();

	void setTotalSize(int size);

	int getPageCount();
}
