/*
 * Renders a page with EmbeddedPageRenderer, first without an owner and then owned by an Include.
 * The first output is a JSON object with the charset and the script, the second starts by looking
 * up the page element by uuid.
 */
package org.zkoss.zkmax.zul.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;
import org.zkoss.lang.Library;
import org.zkoss.zk.ui.impl.SimpleHost;
import org.zkoss.zul.Include;

class EmbeddedPageRendererTest {
	@Test
	void includedPageGetsItsContentOnlyAndProgressboxPositionIsSent() throws Exception {
		// The library property is global, so the finally block resets it for other tests.
		Library.setProperty("org.zkoss.zul.progressbox.position", "center");
		try (SimpleHost host = new SimpleHost()) {
			StringWriter out = new StringWriter();
			new EmbeddedPageRenderer("_zEmbeddedID_1", "").render(host.getPage(), out);
			// The progressbox position from the property is passed on as ppos.
			assertTrue(out.toString().contains("{\"charset\":\"UTF-8\",\"content\":\"zkopt({ppos:'center'});\"}"), out.toString());

			host.getPage().setOwner(new Include());
			out = new StringWriter();
			new EmbeddedPageRenderer("_zEmbeddedID_1", "").render(host.getPage(), out);
			// With an Include owner, the output addresses the page element by uuid and carries no
			// zEmbedded marker.
			assertTrue(out.toString().startsWith("document.getElementById(\"" + host.getPage().getUuid() + "\")"), out.toString());
			assertFalse(out.toString().contains("zEmbedded"));
		} finally {
			Library.setProperty("org.zkoss.zul.progressbox.position", null);
		}
	}
}
