/* Stand-in for the host framework's HtmlPageRenders: writes a page's content and lists the style sheets
 * a page loads. The content is the stand-in's own plain format: the page's element (id: page uuid)
 * holding a div with the desktop id and the JSON render of each root component. */
package org.zkoss.zk.ui.sys;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.zkoss.html.StyleSheet;
import org.zkoss.json.JSONValue;
import org.zkoss.xml.XMLs;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.metainfo.LanguageDefinition;

public class HtmlPageRenders {
	/** Writes the page content: as HTML, or with au as a script that fills the page's element. */
	public static void outPageContent(Execution exec, Page page, Writer out, boolean au) throws IOException {
		final StringBuilder sb = new StringBuilder("<div data-dtid=\"").append(page.getDesktop().getId()).append("\">");
		for (Component root : page.getRoots())
			sb.append(XMLs.escapeXML(JSONValue.toJSONString(((ComponentCtrl) root).redraw())));
		sb.append("</div>");
		if (au)
			out.write("document.getElementById(" + JSONValue.toJSONString(page.getUuid()) + ").innerHTML="
				+ JSONValue.toJSONString(sb.toString()) + ";\n");
		else
			out.write("<div id=\"" + page.getUuid() + "\">" + sb + "</div>\n");
	}
	/** The style sheets of the languages of the device type (null: the desktop's), then href if not null. */
	public static List<StyleSheet> getStyleSheets(Execution exec, String href, String deviceType) {
		if (deviceType == null)
			deviceType = exec != null && exec.getDesktop() != null ? exec.getDesktop().getDeviceType() : "ajax";
		final List<StyleSheet> l = new ArrayList<>();
		for (LanguageDefinition langdef : LanguageDefinition.getByDeviceType(deviceType))
			l.addAll(langdef.getStyleSheets());
		if (href != null)
			l.add(new StyleSheet(href, "text/css", null, false));
		return l;
	}
}
