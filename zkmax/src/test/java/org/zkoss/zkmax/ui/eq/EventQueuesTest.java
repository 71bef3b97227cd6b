/*
 * Tests event queues looked up through EventQueues, in desktop scope and in application scope, on
 * SimpleHost desktops. Both scopes use comet server push started with false. add() records who
 * received which data, and marks with "(thread)" a listener that ran outside any execution.
 * nextRequest stands in for the client's next request: inside a new execution, onPiggyback runs
 * the tasks that server push scheduled. The application test shows that a subscriber on another
 * desktop receives an event only on that desktop's next request.
 */
package org.zkoss.zkmax.ui.eq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.impl.SimpleHost;
import org.zkoss.zk.ui.sys.DesktopCtrl;
import org.zkoss.zkmax.ui.comet.CometServerPush;

class EventQueuesTest {
	private final SimpleHost a = new SimpleHost();
	private final List<String> got = new CopyOnWriteArrayList<>();

	private EventListener<Event> add(String who) {
		return e -> got.add(who + ":" + e.getData() + (Executions.getCurrent() != null ? "" : "(thread)"));
	}

	/** The client's next request to h's desktop: the tasks its server push scheduled run. */
	private static void nextRequest(SimpleHost h) {
		h.newExecution();
		((DesktopCtrl) h.getDesktop()).onPiggyback();
	}

	@Test
	void desktopQueue() throws Exception {
		((DesktopCtrl) a.getDesktop()).enableServerPush(new CometServerPush(false));
		// A lookup with false never creates the queue, so it returns null until the queue exists.
		assertNull(EventQueues.lookup("q", false));
		final EventQueue q = EventQueues.lookup("q");
		final EventListener<Event> sync = add("sync");
		final CountDownLatch done = new CountDownLatch(2);
		q.subscribe(sync);
		// An asynchronous subscriber runs on another thread, which the "(thread)" mark in the
		// results shows.
		q.subscribe(e -> { add("async").onEvent(e); done.countDown(); }, true);
		// The listener runs on another thread, and its callback runs later, inside an execution of
		// the desktop.
		q.subscribe(e -> { add("listener").onEvent(e); done.countDown(); }, add("callback"));
		assertTrue(EventQueues.lookup("q", EventQueues.DESKTOP, false).isSubscribed(sync));

		q.publish(new Event("onX", null, 1));
		// The latch counts 2 because it waits for the two listeners that run on other threads.
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertTrue(got.containsAll(List.of("sync:1", "async:1(thread)", "listener:1(thread)")));
		assertFalse(got.contains("callback:1"));
		// This waits up to about 5 seconds, 500 checks of 10 ms each, for the callback to be
		// scheduled.
		for (int i = 0; i < 500 && !((DesktopCtrl) a.getDesktop()).scheduledServerPush(); i++)
			Thread.sleep(10); // the callback is scheduled after its listener returns
		nextRequest(a);
		assertTrue(got.contains("callback:1"));

		assertTrue(q.unsubscribe(sync));
		assertFalse(q.isSubscribed(sync));
		// A second unsubscribe of the same listener returns false.
		assertFalse(q.unsubscribe(sync));
		q.close();
		assertTrue(q.isClose());
		assertTrue(EventQueues.remove("q", EventQueues.DESKTOP));
		// Removing a queue that was already removed returns false.
		assertFalse(EventQueues.remove("q", EventQueues.DESKTOP));
		assertNull(EventQueues.lookup("q", false));
	}

	@Test
	void applicationQueue() {
		// a's execution is closed so that b can be created in the same session.
		a.close();
		final SimpleHost b = new SimpleHost(a.getSession());
		((DesktopCtrl) b.getDesktop()).enableServerPush(new CometServerPush(false));
		EventQueues.lookup("news", EventQueues.APPLICATION, true).subscribe(add("b"));
		b.close();

		a.newExecution();
		final EventQueue q = EventQueues.lookup("news", EventQueues.APPLICATION, false);
		// Each lookup returns a new object, yet all of them reach the same application queue, as
		// b's delivery below shows.
		assertNotSame(q, EventQueues.lookup("news", EventQueues.APPLICATION, false));
		assertNull(EventQueues.lookup("news", false)); // not in the desktop scope
		q.subscribe(add("a"));
		q.publish(new Event("onNews", null, "hi"));
		// Only the listener on the publishing desktop has run so far; b's listener waits for b's
		// next request.
		assertEquals(List.of("a:hi"), got);
		a.close();

		nextRequest(b);
		assertEquals(List.of("a:hi", "b:hi"), got);
		assertTrue(EventQueues.remove("news", EventQueues.APPLICATION));
		// Removing the application queue also closes the object obtained from the lookup.
		assertTrue(q.isClose());
		b.close();
	}
}
