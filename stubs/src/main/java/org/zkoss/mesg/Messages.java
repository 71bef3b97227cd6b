/* Stand-in for the host framework's org.zkoss.mesg.Messages: message texts by code (registered by the message
 * interfaces such as MZk), formatted with java.text.MessageFormat. */
package org.zkoss.mesg;

import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Messages {
	private static final Map<Integer, String> _texts = new ConcurrentHashMap<>();

	/** Registers the text (a MessageFormat pattern) of code; returns code. */
	public static int register(int code, String text) {
		_texts.put(code, text);
		return code;
	}

	/** The text of code formatted with fmtArg (an Object[] gives several arguments). */
	public static String get(int code, Object fmtArg) {
		final String text = _texts.get(code);
		if (text == null)
			return "Unknown message: " + code;
		return MessageFormat.format(text, fmtArg instanceof Object[] ? (Object[]) fmtArg : new Object[] {fmtArg});
	}
}
