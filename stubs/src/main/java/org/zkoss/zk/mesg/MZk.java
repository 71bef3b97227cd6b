/* Stand-in for the host framework's org.zkoss.zk.mesg.MZk: codes of the UI layer's messages, with their texts. */
package org.zkoss.zk.mesg;

import org.zkoss.mesg.Messages;

public interface MZk {
	int UPDATE_OBSOLETE_PAGE = Messages.register(0x1001, "The page ({0}) is obsolete; reload it to go on.");
}
