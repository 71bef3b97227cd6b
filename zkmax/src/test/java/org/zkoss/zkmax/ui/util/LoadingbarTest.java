/*
 * Tests Loadingbar, which builds a loading-bar control for the current desktop. Each start, update
 * and finish call sends one "loadingbar" response, made of the bar id and a map of changed
 * settings. Invalid arguments throw before any response is sent, and creating a bar without a
 * current execution throws IllegalStateException.
 */
package org.zkoss.zkmax.ui.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.zkoss.zk.au.AuResponse;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.impl.SimpleHost;

class LoadingbarTest {
	@Test
	void startUpdateFinishSendLoadingbarResponses() {
		try (SimpleHost host = new SimpleHost()) {
			final LoadingbarControl bar = Loadingbar.createLoadingbar();
			// The bar's id begins with its desktop's id.
			assertTrue(bar.getId().startsWith(host.getDesktop().getId()));
			bar.start(30, "bottom", true);
			bar.update(false);
			bar.finish();
			final List<AuResponse> rs = host.responses();
			assertEquals(3, rs.size());
			assertEquals("loadingbar", rs.get(0).getCommand());
			assertEquals(bar.getId(), rs.get(0).getRawData()[0]);
			// Each response map carries an animationSpeed of 600 even though no call sets it.
			assertEquals(Map.of("value", 30, "position", "bottom", "indeterminate", true, "animationSpeed", 600), rs.get(0).getRawData()[1]);
			assertEquals(Map.of("indeterminate", false, "animationSpeed", 600), rs.get(1).getRawData()[1]);
			// Example: finish sends a value of 100 and nothing else besides the speed.
			assertEquals(Map.of("value", 100, "animationSpeed", 600), rs.get(2).getRawData()[1]);
		}
	}

	@Test
	void wrongArgumentsAndNoExecution() {
		try (SimpleHost host = new SimpleHost()) {
			final LoadingbarControl bar = Loadingbar.createLoadingbar("bar");
			assertThrows(WrongValueException.class, () -> bar.start(101));
			// A position of "Top" is rejected, while "bottom" was accepted above.
			assertThrows(WrongValueException.class, () -> bar.start(0, "Top"));
			assertThrows(WrongValueException.class, () -> bar.update(-1));
			assertThrows(IllegalArgumentException.class, () -> Loadingbar.createLoadingbar(" "));
			// The rejected calls send no responses.
			assertTrue(host.responses().isEmpty());
		}
		// This runs after the host is closed, when there is no current execution.
		assertThrows(IllegalStateException.class, Loadingbar::createLoadingbar);
	}
}
