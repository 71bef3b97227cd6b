/*
 * Tests a group event queue whose subscribers live on two desktops, a and b, of one session.
 * Publishing or closing during a's execution handles a's own listeners directly. For the other
 * desktop it sends an "echoGlobal" response naming the target desktops. echoToB plays the client's
 * part by sending that command to b as a request, which completes the delivery there. Each
 * subscribe and publish runs inside a fresh execution through in().
 */
package org.zkoss.zkmax.ui.event.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.au.AuResponse;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.impl.SimpleHost;
import org.zkoss.zk.ui.sys.WebAppCtrl;

class GroupEventQueueTest {
	private final SimpleHost a = new SimpleHost();
	/**
	 * a's execution is closed before b is created from a's session, and the constructor then
	 * closes b's.
	 */
	private final SimpleHost b = new SimpleHost(close(a).getSession());
	private final GroupEventQueue<Event> eq = new GroupEventQueue<>();
	private final List<String> got = new ArrayList<>();
	private final EventListener<Event> la = e -> got.add("a:" + e.getData()), lb = e -> got.add("b:" + e.getData());

	GroupEventQueueTest() {
		close(b);
		in(a, () -> eq.subscribe(la));
		in(b, () -> eq.subscribe(lb));
	}

	private static SimpleHost close(SimpleHost h) {
		h.close();
		return h;
	}

	/** Runs r in a new execution of h; returns the echo responses it sent to the client. */
	private static List<AuResponse> in(SimpleHost h, Runnable r) {
		// Each call opens a new execution on h, so responses from earlier calls are not counted.
		h.newExecution();
		try {
			r.run();
			return h.responses().stream().filter(x -> x.getCommand().equals("echoGlobal")).toList();
		} finally {
			h.close();
		}
	}

	/** Does the client's part of an echo: sends its command to b's desktop, which it names. */
	private void echoToB(AuResponse echo) {
		// The raw data holds the command, its data and the list of target desktop ids, in that
		// order.
		final Object[] d = echo.getRawData();
		// The echo must name exactly b's desktop.
		assertEquals(List.of(b.getDesktop().getId()), d[2]);
		b.request(new AuRequest(b.getDesktop(), (String) d[0], Map.of("", d[1])));
		b.close();
	}

	@Test
	void publishReachesOtherDesktopThroughGlobalEcho() {
		final List<AuResponse> echo = in(a, () -> eq.publish(new Event("onNews", null, "hi")));
		assertEquals(List.of("a:hi"), got);
		echoToB(echo.get(0));
		assertEquals(List.of("a:hi", "b:hi"), got);
	}

	@Test
	void unsubscribeAndClose() {
		in(b, () -> assertTrue(eq.unsubscribe(lb)));
		// With no subscriber left on another desktop, publishing sends no echo.
		assertTrue(in(a, () -> eq.publish(new Event("onNews", null, "x"))).isEmpty()); // b left the group
		in(b, () -> eq.subscribe(lb));

		// Closing also sends an echo, and replaying it to b ends b's subscription.
		final List<AuResponse> echo = in(a, eq::close);
		assertTrue(eq.isClose());
		echoToB(echo.get(0));
		in(b, () -> assertFalse(eq.isSubscribed(lb)));
	}

	@Test
	void closeReachesOnlyItsOwnQueue() {
		final GroupEventQueue<Event> other = new GroupEventQueue<>();
		in(a, () -> other.subscribe(la));
		in(b, () -> other.subscribe(lb));
		// Closing the other queue and replaying its echo to b leaves b's subscription to eq in
		// place.
		echoToB(in(a, other::close).get(0));
		in(b, () -> {
			assertTrue(eq.isSubscribed(lb));
			assertFalse(other.isSubscribed(lb));
		});
	}

	@Test
	void desktopCleanupDropsTheDestroyedDesktop() {
		// b's desktop is removed while a request of a is served
		final List<AuResponse> echo = in(a, () -> {
			((WebAppCtrl) a.getWebApp()).getDesktopCache(a.getSession()).removeDesktop(b.getDesktop());
			eq.publish(new Event("onNews", null, "y"));
		});
		// Only a's listener runs, and no echo is sent to the destroyed desktop.
		assertEquals(List.of("a:y"), got);
		assertTrue(echo.isEmpty());
	}
}
