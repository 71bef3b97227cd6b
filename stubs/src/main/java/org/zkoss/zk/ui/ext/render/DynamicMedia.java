/* Stand-in for the host framework's DynamicMedia: the extra control of a component that serves
 * media at its dynamic media URI. */
package org.zkoss.zk.ui.ext.render;

import org.zkoss.util.media.Media;

public interface DynamicMedia {
	Media getMedia(String pathInfo);
}
