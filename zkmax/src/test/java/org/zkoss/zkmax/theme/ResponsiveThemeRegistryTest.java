/*
 * Tests a theme registry that answers differently depending on the User-Agent of the current
 * request. A theme registered as "tablet:dark" is seen by a mobile browser under the name "dark",
 * together with a "default" theme. A desktop browser sees only the themes without that prefix.
 * from() swaps the request the registry reads, and each test closes the host at the end. The
 * library property that disables the tablet UI is global, so the second test resets it in a
 * finally block.
 */
package org.zkoss.zkmax.theme;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import jakarta.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.zkoss.lang.Library;
import org.zkoss.web.theme.StandardTheme;
import org.zkoss.web.theme.Theme;
import org.zkoss.zk.ui.http.ExecutionImpl;
import org.zkoss.zk.ui.impl.SimpleHost;

class ResponsiveThemeRegistryTest {
	private static final String ANDROID = "Mozilla/5.0 (Linux; Android 14; Pixel Tablet) Chrome/120.0",
		FIREFOX = "Mozilla/5.0 (X11; Linux x86_64; rv:121.0) Gecko/20100101 Firefox/121.0";
	private final SimpleHost host = new SimpleHost();
	private final ResponsiveThemeRegistry reg = new ResponsiveThemeRegistry();

	/** Makes the next calls come from a request with that User-Agent. */
	private void from(String ua) {
		// The proxy answers only getHeader("User-Agent") and returns null for every other method.
		final Object req = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class},
			(p, m, a) -> "getHeader".equals(m.getName()) && "User-Agent".equals(a[0]) ? ua : null);
		// The host's open execution is closed before the new one begins, so that the registry
		// reads the new request.
		host.close();
		host.getWebApp().getUiEngine().beginUpdate(new ExecutionImpl(null, (HttpServletRequest) req, null, host.getDesktop(), host.getPage()));
	}

	private static String[] names(Theme[] themes) {
		return Arrays.stream(themes).map(Theme::getName).sorted().toArray(String[]::new);
	}

	@Test
	void tabletThemesForMobileOthersForDesktopBrowsers() {
		final Theme dark = new StandardTheme("tablet:dark"), ice = new StandardTheme("iceblue");
		assertTrue(reg.register(dark));
		assertTrue(reg.register(ice));
		from(FIREFOX);
		assertArrayEquals(new String[] {"iceblue"}, names(reg.getThemes()));
		assertTrue(reg.hasTheme("iceblue"));
		assertFalse(reg.hasTheme("dark"));
		assertSame(ice, reg.getTheme("iceblue"));
		from(ANDROID);
		// "default" is listed for mobile even though only "dark" and "iceblue" were registered.
		assertArrayEquals(new String[] {"dark", "default"}, names(reg.getThemes()));
		assertTrue(reg.hasTheme("dark"));
		assertFalse(reg.hasTheme("iceblue"));
		assertFalse(reg.hasTheme(null));
		assertSame(dark, reg.getTheme("dark"));

		// After deregistering, "dark" is gone even for the mobile request.
		assertTrue(reg.deregister(dark));
		assertFalse(reg.hasTheme("dark"));
		assertTrue(reg.deregister(ice));
		from(FIREFOX);
		// "iceblue" is gone for a desktop browser too, once it has been deregistered.
		assertFalse(reg.hasTheme("iceblue"));
		host.close();
	}

	@Test
	void tabletUiDisabledGivesMobileTheDesktopThemes() {
		reg.register(new StandardTheme("iceblue"));
		// With the tablet UI disabled, an Android request is given the desktop themes, so
		// "iceblue" is found.
		Library.setProperty("org.zkoss.zkmax.tablet.ui.disabled", "true");
		try {
			from(ANDROID);
			assertTrue(reg.hasTheme("iceblue"));
			assertFalse(reg.hasTheme("marble"));
		} finally {
			Library.setProperty("org.zkoss.zkmax.tablet.ui.disabled", null);
			host.close();
		}
	}
}
