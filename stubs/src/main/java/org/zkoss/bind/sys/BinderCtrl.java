// Stand-in for the host framework's binder control interface: gives the binder's tracker.
package org.zkoss.bind.sys;

import org.zkoss.bind.sys.tracker.Tracker;

/**
 * Only the tracker in this stub, unlike the host framework's BinderCtrl, which declares many more
 * binder controls.
 */
public interface BinderCtrl {
	Tracker getTracker();
}
