// Stand-in for the host framework's component utilities: tells the attribute names that the page language keeps for
// itself (never a component property).
package org.zkoss.zk.ui.sys;

import java.util.Set;

public class ComponentsCtrl {
	private static final Set<String> RESERVED = Set.of("use", "apply", "forward", "if", "unless",
			"forEach", "forEachBegin", "forEachEnd", "fulfill");

	public static boolean isReservedAttribute(String name) {
		return RESERVED.contains(name);
	}
}
