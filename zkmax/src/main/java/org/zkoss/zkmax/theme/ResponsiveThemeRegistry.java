/*
 * Keeps a second theme map for mobile requests next to the desktop registry inherited from the
 * parent class. Themes registered under a name with the tablet prefix have it stripped, the theme
 * renamed and stored here; all others go to the parent. Lookups pick a map per request: the tablet
 * map only when the current browser reports a positive mobile value and the disabling library
 * property is unset or "false".
 */
package org.zkoss.zkmax.theme;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.zkoss.lang.Library;
import org.zkoss.web.fn.ServletFns;
import org.zkoss.web.servlet.Servlets;
import org.zkoss.web.theme.StandardTheme;
import org.zkoss.web.theme.Theme;
import org.zkoss.zul.theme.DesktopThemeRegistry;

public class ResponsiveThemeRegistry extends DesktopThemeRegistry {
	private Map<String, Theme> _registry;

	public ResponsiveThemeRegistry() {
		_registry = new HashMap<String, Theme>();
		// The tablet map starts non-empty, so a mobile lookup of "marble" succeeds before any
		// tablet theme is registered.
		_registry.put("marble", new StandardTheme());
	}
	public static final String TABLET_PREFIX="tablet:";
	private static final int TABLET_PREFIX_LENGTH = TABLET_PREFIX.length();

	@Override
	public boolean register(Theme theme) {
		boolean success = false;
		String themeName = theme.getName();
		// The length test keeps a bare "tablet:" name out of this branch and passes it to the
		// parent; "tablet:dark" is stored as "dark".
		if (themeName.startsWith(TABLET_PREFIX) && themeName.length()>TABLET_PREFIX_LENGTH) {
			themeName = themeName.substring(TABLET_PREFIX_LENGTH);
			theme.setName(themeName);
			_registry.put(themeName, theme);
			success = true;
		} else {
			success = super.register(theme);
		}
		return success;
	}

	@Override
	public boolean deregister(Theme theme) {
		boolean success = false;
		String themeName = theme.getName();
		if (themeName.startsWith(TABLET_PREFIX) && themeName.length()>TABLET_PREFIX_LENGTH) {
			themeName = themeName.substring(TABLET_PREFIX_LENGTH);
			// Removal goes by key alone, whatever instance is stored, and reports success even
			// when no entry existed.
			_registry.remove(themeName);
			success = true;
		} else {
			// A registered tablet theme carries its name without the prefix, so the tablet map is
			// tried first.
			success = _registry.remove(themeName, theme) || super.deregister(theme);
		}
		return success;
	}
	private static final String TABLET_UI_DISABLED_KEY = "org.zkoss.zkmax.tablet.ui.disabled";
	private boolean isTabletThemeSupported() {
		// Because the default is "false", tablet mode is on unless the property is set to some
		// other value such as "true".
		return isMobile() && "false".equals(Library.getProperty(TABLET_UI_DISABLED_KEY, "false"));
	}
	private boolean isMobile() {
		Double number = Servlets.getBrowser(ServletFns.getCurrentRequest(), "mobile");
		return number != null && number > 0;
	}

	@Override
	public Theme[] getThemes() {
		Theme[] themes;
		if (isTabletThemeSupported()) {
			Collection<Theme> values = _registry.values();
			themes =  values.toArray(new Theme[values.size()]);
		} else {
			themes = super.getThemes();
		}
		return themes;
	}

	@Override
	public boolean hasTheme(String theme) {
		if (theme == null) return false;

		if (isTabletThemeSupported()) {
			return _registry.containsKey(theme);
		} else {
			return super.hasTheme(theme);
		}
	}

	@Override
	public Theme getTheme(String theme) {
		if (isTabletThemeSupported()) {
			return _registry.get(theme);
		} else {
			return super.getTheme(theme);
		}
	}
}
