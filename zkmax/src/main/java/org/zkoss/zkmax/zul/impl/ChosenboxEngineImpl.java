package org.zkoss.zkmax.zul.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zkoss.util.Pair;
import org.zkoss.xml.XMLs;

/**
 * The engine that processes the renderer output.
 * It handles escape of XML entities and even script triggers.
 */
public class ChosenboxEngineImpl implements ChosenboxEngine {
	@Override
	public String processRendererOutput(boolean allowScripts, String rendererOutput) {
		// Text with no complete start tag is treated as plain text and fully escaped.
		if (rendererOutput.indexOf('<') < 0 || rendererOutput.indexOf('>') < 0 || !_elementPattern.matcher(rendererOutput).find()) {
			return escapeXML(rendererOutput);
		} else if (allowScripts) {
			return rendererOutput;
		}
		// filter out complete scripts first
		rendererOutput = rendererOutput.replaceAll("(?i)<script[\\s\\S]*?</script>", "");
		
		// remove all on* attributes
		final List<Pair<Integer, Integer>> deleteRanges = new ArrayList<Pair<Integer, Integer>>();
		final Matcher elementMatcher = _elementPattern.matcher(rendererOutput);
		while (elementMatcher.find()) {
			final Matcher attributeMatcher = _attributePattern.matcher(elementMatcher.group(1));
			while (attributeMatcher.find()) {
				if (attributeMatcher.group(1).regionMatches(true, 0, "on", 0, 2)) {
					// Attribute offsets are relative to group(1) of the element, so add its start
					// to get positions in the whole string.
					final int start = elementMatcher.start(1) + attributeMatcher.start();
					final int end = elementMatcher.start(1) + attributeMatcher.end();
					deleteRanges.add(new Pair<Integer, Integer>(start, end));
				}
			}
		}
		
		final StringBuilder builder = new StringBuilder(rendererOutput);
		// Delete from the last range backwards: ranges were collected in ascending order, so
		// removing later text first keeps the earlier offsets valid.
		for (int i = deleteRanges.size() - 1; i >= 0; i--) {
			builder.delete(deleteRanges.get(i).x, deleteRanges.get(i).y);
		}
		rendererOutput = builder.toString();
		return rendererOutput;
	}
	
	private static final Pattern _elementPattern = Pattern.compile("<\\w++((?:\\s++[-\\w]++(?:\\s*+=\\s*+(?:(['\"])[\\s\\S]*?\\2|[^'\"\\s>]*+))?+)*+)\\s*+/?>");
	private static final Pattern _attributePattern = Pattern.compile("(\\w++)\\s*+=\\s*+(?:(['\"])[\\s\\S]*?\\2|[^'\"\\s]*+)");
	
	// trie of the entity names that may follow '&' and are kept unescaped
	private static final HashMap<Character, HashMap> _trie = new HashMap<>(1);
	static {
		for (String escaped : new String[]{
				"amp;", "lt;", "gt;", "quot;",
				"#x27;", "#x60;"
		}) {
			HashMap<Character, HashMap> current = _trie;
			for (char c : escaped.toCharArray()) {
				current = current.computeIfAbsent(c, k -> new HashMap<>(1));
			}
		}
	}

	/**
	 * Returns the escapeXML text of the specified String if necessary. If no
	 * escapeXML is necessary, then this input string is returned.
	 */
	private static String escapeXML(String s) {
		final StringBuilder builder = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			String esc = XMLs.escapeXML(c);
			if (c == '&') {
				HashMap<Character, HashMap> current = _trie;
				int j = i + 1;
				for (; j < s.length() && c != ';' && current != null; j++) {
					c = s.charAt(j);
					current = current.get(c);
				}
				// Keep '&' only when the following characters spell a full trie entry ending in
				// ';', e.g. "&amp;" or "&#x27;"; "&ampx" or a lone '&' gets escaped.
				builder.append(c == ';' && current != null ? '&' : esc);
			} else {
				builder.append(esc == null ? c : esc);
			}
		}
		// Equal length means no character was replaced, so the input instance is returned.
		return s.length() == builder.length() ? s : builder.toString();
	}
}
