/* Stand-in for the host framework's LanguageDefinition: a component language of a device type,
 * with the scripts and style sheets a page of it loads. The built-in "xul/html" language serves
 * the "ajax" device. */
package org.zkoss.zk.ui.metainfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zkoss.html.JavaScript;
import org.zkoss.html.StyleSheet;

public class LanguageDefinition {
	private static final List<LanguageDefinition> _langs = new CopyOnWriteArrayList<>();
	static {
		// This stub fixes the built-in language and its files; the framework builds its languages
		// from its language definition files instead.
		final LanguageDefinition xul = new LanguageDefinition("xul/html", "ajax");
		xul.addJavaScript(new JavaScript("~./js/zk.wpd", "UTF-8", null));
		xul.addJavaScript(new JavaScript("~./js/zul.wpd", "UTF-8", null));
		xul.addStyleSheet(new StyleSheet("~./zul/css/zk.css", "text/css", null, false));
	}

	private final String _name, _deviceType;
	private final List<JavaScript> _js = new CopyOnWriteArrayList<>();
	private final List<StyleSheet> _css = new CopyOnWriteArrayList<>();

	/** Creates and registers a language. */
	public LanguageDefinition(String name, String deviceType) {
		_name = name;
		_deviceType = deviceType;
		_langs.add(this);
	}
	public static List<LanguageDefinition> getByDeviceType(String deviceType) {
		final List<LanguageDefinition> l = new ArrayList<>();
		for (LanguageDefinition ld : _langs)
			if (ld._deviceType.equals(deviceType))
				l.add(ld);
		return l;
	}
	public String getName() {
		return _name;
	}
	public List<JavaScript> getJavaScripts() {
		return _js;
	}
	public void addJavaScript(JavaScript js) {
		_js.add(js);
	}
	public List<StyleSheet> getStyleSheets() {
		return _css;
	}
	public void addStyleSheet(StyleSheet ss) {
		_css.add(ss);
	}
}
