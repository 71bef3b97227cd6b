/* Stand-in for the host framework's Video: a media holding a video. */
package org.zkoss.video;

import org.zkoss.util.media.Media;

public interface Video extends Media {
}
