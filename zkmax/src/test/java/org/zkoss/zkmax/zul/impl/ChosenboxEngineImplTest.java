/*
 * Checks how ChosenboxEngineImpl processes renderer output: plain text is escaped, and markup
 * loses scripts and event handler attributes unless the flag allows them.
 */
package org.zkoss.zkmax.zul.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ChosenboxEngineImplTest {
	private final ChosenboxEngine _engine = new ChosenboxEngineImpl();

	@Test
	void escapesPlainTextKeepingEntities() {
		// "&amp;" is kept as an entity, while a lone "&" and "&lt" without its semicolon are
		// escaped.
		assertEquals("a &lt; b &amp;&amp; &quot;c&quot; &#x27;d&#x27; &amp;lt",
			_engine.processRendererOutput(false, "a < b &amp;& \"c\" 'd' &lt"));
	}

	@Test
	void stripsScriptsAndHandlersUnlessAllowed() {
		final String html = "<b onclick=\"x()\" class='k'>bold</b><script>alert(1)</script><img src=a ONerror=y()>";
		// The script element and both handlers are dropped regardless of case. The space before
		// the onclick remains, giving two spaces before class.
		assertEquals("<b  class='k'>bold</b><img src=a >", _engine.processRendererOutput(false, html));
		assertEquals(html, _engine.processRendererOutput(true, html));
	}
}
