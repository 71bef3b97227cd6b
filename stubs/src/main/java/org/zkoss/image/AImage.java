/* Stand-in for the host framework's AImage: an image kept in memory as encoded bytes;
 * the format comes from the name's extension and the size is read through javax.imageio. */
package org.zkoss.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.zkoss.util.media.AMedia;

public class AImage extends AMedia implements Image {
	private final int _width, _height;

	public AImage(String name, byte[] data) throws IOException {
		super(name, format(name), "image/" + format(name).replace("jpg", "jpeg"), data);
		final BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
		if (img == null)
			throw new IOException("Unknown image format: " + name);
		_width = img.getWidth();
		_height = img.getHeight();
	}

	private static String format(String name) {
		return name.substring(name.lastIndexOf('.') + 1).toLowerCase();
	}

	public int getWidth() {
		return _width;
	}

	public int getHeight() {
		return _height;
	}
}
