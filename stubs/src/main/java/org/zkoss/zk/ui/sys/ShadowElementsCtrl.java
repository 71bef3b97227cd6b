/* Stand-in for the host framework's org.zkoss.zk.ui.sys.ShadowElementsCtrl: drops shadow elements from a list of
 * created components (the stand-in has no shadow elements, so every component stays). */
package org.zkoss.zk.ui.sys;

import java.util.Arrays;

import org.zkoss.zk.ui.Component;

public class ShadowElementsCtrl {
	public static Component[] filterOutShadows(Component[] comps) {
		return comps == null ? new Component[0] : Arrays.stream(comps).filter(c -> c != null).toArray(Component[]::new);
	}
}
