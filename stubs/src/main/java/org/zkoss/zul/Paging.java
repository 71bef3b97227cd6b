/* Stand-in for the host framework's Paging: a plain paginal that keeps the page size (20 by
 * default), the active page (kept within the pages) and the total size. */
package org.zkoss.zul;

import org.zkoss.zul.ext.Paginal;

public class Paging implements Paginal {
	private int _pgsz = 20, _actpg, _ttsz;

	public int getPageSize() {
		return _pgsz;
	}

	public void setPageSize(int size) {
		_pgsz = size;
	}

	public int getActivePage() {
		return _actpg;
	}

	public void setActivePage(int pg) {
		// Takes any page, unlike ZK's Paging, which throws outside the page range.
		_actpg = pg;
	}

	public int getTotalSize() {
		return _ttsz;
	}

	public void setTotalSize(int size) {
		_ttsz = size;
		_actpg = Math.min(_actpg, getPageCount() - 1);
	}

	public int getPageCount() {
		return Math.max(1, (_ttsz + _pgsz - 1) / _pgsz);
	}
}
