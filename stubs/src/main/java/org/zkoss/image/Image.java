/* Stand-in for the host framework's Image: a media holding an image, with its pixel size. */
package org.zkoss.image;

import org.zkoss.util.media.Media;

public interface Image extends Media {
	int getWidth();
	int getHeight();
}
