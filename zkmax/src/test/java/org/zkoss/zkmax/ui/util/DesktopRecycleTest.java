/*
 * Tests DesktopRecycle, which keeps a desktop in the session so that a later request can reuse it.
 * The first test uses a subclass whose expiry is one second. It checks that an expired desktop is
 * not handed back and is removed from the session's cache map. The second test checks that
 * afterRemove drops a cached desktop.
 */
package org.zkoss.zkmax.ui.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.impl.SimpleHost;

class DesktopRecycleTest {
	@Test
	void expiredDesktopIsNotReusedAndExpunged() throws Exception {
		final DesktopRecycle recycle = new DesktopRecycle() { // expires after 1 second instead of 600
			// Worked example: after the 1.1 s sleep, secElapsed is at least 1, so reuse is refused
			// and expunging is chosen.
			protected boolean shallReuse(Desktop desktop, String uri, int secElapsed) {
				return secElapsed < 1;
			}
			protected boolean shallExpunge(Desktop desktop, String uri, int secElapsed) {
				return secElapsed >= 1;
			}
		};
		try (SimpleHost host = new SimpleHost()) {
			final Execution exec = host.getExecution();
			// true from beforeRemove means the desktop was taken into the cache.
			assertTrue(recycle.beforeRemove(exec, host.getDesktop(), 0));
			Thread.sleep(1100);
			assertNull(recycle.beforeService(exec, "/index.zul"));
			// The cache is a map stored in the session under the class name, and it ends up empty
			// once expunged.
			assertTrue(((Map<?, ?>) host.getSession().getAttribute(DesktopRecycle.class.getName())).isEmpty());
		}
	}

	@Test
	void afterRemoveDropsTheCachedDesktop() {
		final DesktopRecycle recycle = new DesktopRecycle();
		try (SimpleHost host = new SimpleHost()) {
			recycle.beforeRemove(host.getExecution(), host.getDesktop(), 0);
			recycle.afterRemove(host.getSession(), host.getDesktop());
			// After afterRemove, no cached desktop is handed back for the URI.
			assertNull(recycle.beforeService(host.getExecution(), "/index.zul"));
		}
	}
}
