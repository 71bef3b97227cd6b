/* Stand-in for the host framework's org.zkoss.zk.ui.sys.DesktopCtrl: the host's side of a desktop (uuids, the
 * component index, pages, the active execution, desktop-level client requests). */
package org.zkoss.zk.ui.sys;

import java.util.Collection;
import java.util.List;

import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.au.AuResponse;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;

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
	ServerPush getServerPush();
	/** Stops the current server push and starts sp (null: none); whether it changed. */
	boolean enableServerPush(ServerPush sp);
	<T extends Event> void scheduleServerPush(EventListener<T> listener, T event);
	/** Whether server-push tasks wait for the desktop's next request. */
	boolean scheduledServerPush();
	/** Runs the scheduled server-push tasks in the current execution of this desktop. */
	void onPiggyback();
	/** Adds responses waiting for the next request; returns them (null if none), then forgets them if reset. */
	List<AuResponse> piggyResponse(Collection<AuResponse> responses, boolean reset);
}
