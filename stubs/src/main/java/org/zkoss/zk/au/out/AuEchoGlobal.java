/* Stand-in for the host framework's AuEchoGlobal: asks the client to send the command back, with data as the "" entry
 * of its request data, to each of the listed desktops (data: command, data, desktop ids). */
package org.zkoss.zk.au.out;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.zkoss.zk.au.AuResponse;
import org.zkoss.zk.ui.Desktop;

public class AuEchoGlobal extends AuResponse {
	public AuEchoGlobal(String cmd, String data, Collection<Desktop> desktops) {
		super("echoGlobal", new Object[] {cmd, data, ids(desktops)});
	}

	private static List<String> ids(Collection<Desktop> desktops) {
		final List<String> l = new ArrayList<>();
		for (Desktop dt : desktops)
			l.add(dt.getId());
		return l;
	}
}
