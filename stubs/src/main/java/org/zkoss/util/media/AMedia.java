/* Stand-in for the host framework's org.zkoss.util.media.AMedia: an in-memory Media holding bytes or text. */
package org.zkoss.util.media;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

public class AMedia implements Media, Serializable {
	private final String _name, _format, _ctype;
	private final byte[] _data;
	private final String _text;

	public AMedia(String name, String format, String ctype, byte[] data) {
		_name = name;
		_format = format;
		_ctype = ctype;
		_data = data;
		_text = null;
	}

	public AMedia(String name, String format, String ctype, String text) {
		_name = name;
		_format = format;
		_ctype = ctype;
		_data = null;
		_text = text;
	}

	public String getName() {
		return _name;
	}

	public String getFormat() {
		return _format;
	}

	public String getContentType() {
		return _ctype;
	}

	public boolean isBinary() {
		return _data != null;
	}

	public boolean inMemory() {
		return true;
	}

	public byte[] getByteData() {
		if (_data == null)
			throw new IllegalStateException("Text media; use getStringData");
		return _data;
	}

	public String getStringData() {
		if (_text == null)
			throw new IllegalStateException("Binary media; use getByteData");
		return _text;
	}

	public InputStream getStreamData() {
		return new ByteArrayInputStream(_data != null ? _data : _text.getBytes(StandardCharsets.UTF_8));
	}

	public String toString() {
		return "AMedia[" + _name + ", " + _ctype + "]";
	}
}
