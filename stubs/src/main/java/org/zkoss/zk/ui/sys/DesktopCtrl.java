/* Stand-in for the host framework's org.zkoss.zk.ui.sys.DesktopCtrl: the host's side of a desktop (uuids, the
 * component index, pages, the active execution, desktop-level client requests). */
package org.zkoss.zk.ui.sys;

import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Page;

public interface DesktopCtrl {
	String getNextUuid(Page page);
	String getNextUuid(Component comp);
	void addComponent(Component comp);
	void removeComponent(Component comp);
	void addPage(Page page);
	void removePage(Page page);
	void setExecution(Execution exec);
	/** Passes a client request to the desktop's AuService listeners; whether one handled it. */
	boolean service(AuRequest request, boolean everError);
}
