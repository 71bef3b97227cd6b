/* Stand-in for the host framework's org.zkoss.util.resource.Labels: the application's labels, read from the class
 * path resource /zk-label.properties (if any), formatted with java.text.MessageFormat. */
package org.zkoss.util.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.util.Properties;

public class Labels {
	private static Properties _labels;

	private static synchronized Properties labels() {
		if (_labels == null) {
			_labels = new Properties();
			// One file, no locale; ZK's labels follow the current locale.
			try (InputStream is = Labels.class.getResourceAsStream("/zk-label.properties")) {
				if (is != null)
					_labels.load(is);
			} catch (IOException ex) {
				throw new UncheckedIOException(ex);
			}
		}
		return _labels;
	}

	/** The label of key formatted with args, or null if there is none. */
	public static String getLabel(String key, Object[] args) {
		final String label = labels().getProperty(key);
		return label != null && args != null ? MessageFormat.format(label, args) : label;
	}
}
