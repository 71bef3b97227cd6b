/* Stand-in for the host framework's AImage: an image kept in memory as encoded bytes;
 * the format comes from the name's extension and the size is read through javax.imageio. */
package org.zkoss.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class AImage implements Image {
	private final String _name, _format;
	private final byte[] _data;
	private final int _width, _height;

	public AImage(String name, byte[] data) throws IOException {
		final BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
		if (img == null)
			throw new IOException("Unknown image format: " + name);
		_name = name;
		_data = data;
		_width = img.getWidth();
		_height = img.getHeight();
		final int j = name != null ? name.lastIndexOf('.') : -1;
		_format = j >= 0 ? name.substring(j + 1).toLowerCase() : null;
	}

	public String getName() {
		return _name;
	}
	public String getFormat() {
		return _format;
	}
	public String getContentType() {
		return _format != null ? "image/" + ("jpg".equals(_format) ? "jpeg" : _format) : null;
	}
	public boolean isBinary() {
		return true;
	}
	public boolean inMemory() {
		return true;
	}
	public byte[] getByteData() {
		return _data;
	}
	public int getWidth() {
		return _width;
	}
	public int getHeight() {
		return _height;
	}
}
