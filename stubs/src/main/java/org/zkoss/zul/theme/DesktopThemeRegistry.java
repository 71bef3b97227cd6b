/* Stand-in for the host framework's DesktopThemeRegistry: the themes for desktop browsers,
 * by name. */
package org.zkoss.zul.theme;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.zkoss.web.theme.Theme;

public class DesktopThemeRegistry {
	private final Map<String, Theme> _themes = Collections.synchronizedMap(new LinkedHashMap<>());

	public boolean register(Theme theme) {
		_themes.put(theme.getName(), theme);
		return true;
	}
	public boolean deregister(Theme theme) {
		return _themes.remove(theme.getName()) != null;
	}
	public Theme[] getThemes() {
		return _themes.values().toArray(new Theme[0]);
	}
	public boolean hasTheme(String themeName) {
		return _themes.containsKey(themeName);
	}
	public Theme getTheme(String themeName) {
		return _themes.get(themeName);
	}
}
