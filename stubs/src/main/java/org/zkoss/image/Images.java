/* Stand-in for the host framework's Images utility: encodes a rendered image through javax.imageio
 * in the format that the name's extension gives. */
package org.zkoss.image;

import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class Images {
	public static AImage encode(String name, RenderedImage image) throws IOException {
		final int j = name.lastIndexOf('.');
		final String format = j >= 0 ? name.substring(j + 1).toLowerCase() : "png";
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!ImageIO.write(image, format, out))
			throw new IOException("No encoder for " + format);
		return new AImage(name, out.toByteArray());
	}
}
