/*
 * Runs a Cardlayout on a SimpleHost and checks five things: the orient rule, stepping through
 * panels with next and previous, the client's onChange request, the bounds on selectedIndex, and
 * how the selection follows its panel when panels are inserted or removed. The layout helper
 * builds a Cardlayout whose children are Labels p0, p1 and so on.
 */
package org.zkoss.zkmax.zul;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.impl.SimpleHost;
import org.zkoss.zul.Label;

class CardlayoutTest {
	private final SimpleHost host = new SimpleHost();

	@AfterEach
	void close() {
		host.close();
	}

	private Cardlayout layout(int children) {
		final Cardlayout cl = new Cardlayout();
		for (int i = 0; i < children; i++)
			cl.appendChild(new Label("p" + i));
		return cl;
	}

	@Test
	void slidesAndAnswersOnChange() {
		final Cardlayout cl = layout(3);
		cl.setOrient("vertical");
		final Map<String, Object> out = host.render(cl);
		assertEquals("vertical", out.get("orient"));
		// Index 0 is the default, so it is left out of the render output.
		assertFalse(out.containsKey("selectedIndex"));
		assertEquals(3, ((List<?>) out.get("$children")).size());

		assertTrue(cl.next());
		assertTrue(cl.next());
		// With three panels, next moves 0→1→2 and then returns false at the last panel without
		// moving.
		assertFalse(cl.next());
		// The two successful moves collapse into a single smart update that carries only the final
		// index.
		assertEquals(Map.of("selectedIndex", 2), host.smartUpdates(cl));
		assertTrue(cl.previous());
		assertEquals(1, cl.getSelectedIndex());

		final List<Event> events = new ArrayList<>();
		cl.addEventListener("onChange", events::add);
		host.request(cl, "onChange", Map.of("selectedIndex", 0));
		assertEquals(0, cl.getSelectedIndex());
		assertFalse(cl.previous());
		assertEquals(1, events.size());
		assertTrue(host.smartUpdates(cl).isEmpty(), "the client already shows the index");
	}

	@Test
	void orientMustBeHorizontalOrVertical() {
		assertThrows(WrongValueException.class, () -> new Cardlayout().setOrient("diagonal"));
	}

	@Test
	void indexBounds() {
		final Cardlayout cl = layout(2);
		cl.setSelectedIndex(5); // unchecked before the first render
		// Index 5 with two panels passes the setter but fails when rendered.
		assertThrows(UiException.class, () -> host.render(cl));
		cl.setSelectedIndex(1);
		assertEquals(1, host.render(cl).get("selectedIndex"));
		// After the first render the setter checks the range itself. With two panels only 0 and 1
		// pass.
		assertThrows(UiException.class, () -> cl.setSelectedIndex(2));
		assertThrows(UiException.class, () -> cl.setSelectedIndex(-1));
		host.render(layout(0)); // an empty layout may keep index 0

		// no onChange when the index is out of bound
		final List<Event> events = new ArrayList<>();
		cl.addEventListener("onChange", events::add);
		assertThrows(UiException.class, () -> host.request(cl, "onChange", Map.of("selectedIndex", 7)));
		// Running the event queue shows that the rejected request left no onChange behind.
		host.processEvents();
		assertEquals(0, events.size());
	}

	@Test
	void selectionFollowsItsPanel() {
		final Cardlayout cl = layout(3);
		host.render(cl);
		cl.setSelectedIndex(1);
		cl.insertBefore(new Label("new"), cl.getChildren().get(0));
		// Inserting a label before p0 moves the selected panel p0 from index 1 to 2.
		assertEquals(2, cl.getSelectedIndex()); // still the same panel
		cl.appendChild(new Label("last"));
		assertEquals(2, cl.getSelectedIndex());
		cl.setSelectedIndex(4);
		cl.getChildren().get(4).detach(); // the selected last panel goes
		// The children are new, p0, p1, p2, last. Removing the selected last one at index 4 moves
		// the selection to the new last panel at index 3.
		assertEquals(3, cl.getSelectedIndex());
		cl.setSelectedIndex(2);
		cl.getChildren().get(0).detach(); // a panel before the selected one goes
		// Index 2 is p1. Detaching "new" at index 0 shifts p1 to index 1, and the selection moves
		// with it.
		assertEquals("p1", ((Label) cl.getChildren().get(cl.getSelectedIndex())).getValue());
	}
}
