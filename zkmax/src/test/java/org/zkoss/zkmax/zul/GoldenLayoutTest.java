/*
 * Exercises GoldenLayout and GoldenPanel on a SimpleHost, which attaches components to a page,
 * runs queued events, renders properties into maps and records client responses. A typical test
 * builds a layout from an areas string with one panel per area name, then composes it by posting
 * onCreate. It then checks the area matrix, the rendered config, each panel's flex and drop
 * target, and the invoke calls that panel moves send. Client requests go through host.request.
 * Refused arguments are expected as UiException or UnsupportedOperationException.
 */
package org.zkoss.zkmax.zul;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zkoss.json.JSONArray;
import org.zkoss.zk.au.AuResponse;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.impl.SimpleHost;

class GoldenLayoutTest {
	/**
	 * JUnit creates a new instance for each test method, so each test gets its own host.
	 */
	private final SimpleHost host = new SimpleHost();

	@AfterEach
	void close() {
		host.close();
	}

	/** A layout on the page with a panel per area, composed (onCreate) but not rendered. */
	private GoldenLayout layout(String areas, String... names) {
		final GoldenLayout gl = host.attach(new GoldenLayout());
		gl.setAreas(areas);
		for (String name : names)
			gl.appendChild(new GoldenPanel(name));
		return gl;
	}

	private void create(GoldenLayout gl) {
		// Posting only queues onCreate. processEvents runs it and composes the layout, so the
		// matrix is only complete after this call.
		Events.postEvent("onCreate", gl, null);
		host.processEvents();
	}

	private static JSONArray row(String... names) {
		return new JSONArray(Arrays.asList(names));
	}

	/**
	 * Raw data arrays are wrapped as lists so assertEquals compares them element by element
	 * instead of by array identity.
	 */
	private List<List<Object>> invokes() {
		final List<List<Object>> l = new ArrayList<>();
		for (AuResponse r : host.responses())
			if ("invoke".equals(r.getCommand()))
				l.add(Arrays.asList(r.getRawData()));
		return l;
	}

	@Test
	void rendersMatrixAndFollowsAddMoveDelete() {
		// Rows are split by a newline: area a covers column 0 in both rows, b and c share column
		// 1.
		final GoldenLayout gl = layout("a b\na c", "a", "b", "c");
		final GoldenPanel a = gl.getPanel("a"), b = gl.getPanel("b"), c = gl.getPanel("c");
		final GoldenPanel d = new GoldenPanel("d"), e = new GoldenPanel("e");
		gl.addPanel(d, "b", "east"); // widens the one-column area b, then takes its east half
		gl.addPanelToRoot(e, "south"); // a full-width row below
		create(gl);
		// Adding d east of b adds a third column, and c, the only other area in the next row,
		// widens into it. The south root add then appends a row filled with e.
		assertEquals(List.of(List.of("a", "b", "d"), List.of("a", "c", "c"), List.of("e", "e", "e")), gl.getAreasMatrix());

		final Map<String, Object> out = host.render(gl);
		assertEquals("a b\na c", out.get("areas"));
		assertEquals("[[\"a\",\"b\",\"d\"],[\"a\",\"c\",\"c\"],[\"e\",\"e\",\"e\"]]", out.get("areasMatrix"));
		final String stack = "{\"type\":\"stack\",\"content\":[],\"id\":\"%s\"}";
		assertEquals("{\"content\":[{\"content\":[{\"content\":[" + stack.formatted("a")
			+ ",{\"content\":[{\"content\":[" + stack.formatted("b") + "," + stack.formatted("d")
			+ "],\"type\":\"row\"}," + stack.formatted("c") + "],\"type\":\"column\"}],\"type\":\"row\"},"
			+ stack.formatted("e") + "],\"type\":\"column\"}]}", out.get("config"));
		// Orient is only rendered once a client matrix update supplies one. The flex values that
		// follow are spans in the matrix: a covers 1 column and 2 rows, c 2 columns and 1 row, e
		// all 3 columns and 1 row.
		assertFalse(out.containsKey("orient"));
		// flex from the span of each area
		assertEquals(List.of("1", "2", "2", "1", "3", "1"),
			List.of(a.getHflex(), a.getVflex(), c.getHflex(), c.getVflex(), e.getHflex(), e.getVflex()));
		final List<?> panels = (List<?>) out.get("$children");
		// Index 3 is d and index 4 is e, because they were added after a, b and c.
		final Map<?, ?> pa = (Map<?, ?>) panels.get(0), pd = (Map<?, ?>) panels.get(3), pe = (Map<?, ?>) panels.get(4);
		// A panel placed by its area reports the root as drop target with region stack. Panels
		// added by call carry the target and region of that call.
		assertEquals(List.of("a", "$root", "stack"), List.of(pa.get("_area"), pa.get("_dropTargetUuid"), pa.get("_region")));
		assertEquals(List.of(b.getUuid(), "east"), List.of(pd.get("_dropTargetUuid"), pd.get("_region")));
		assertEquals(List.of("$root", "south"), List.of(pe.get("_dropTargetUuid"), pe.get("_region")));

		// A new execution before the moves keeps the collected invokes down to those the two moves
		// produce.
		host.newExecution();
		gl.movePanel(e, 0, 0, "west"); // next to the panel of cell (0,0), taking its flex
		gl.movePanel(e, -1, 0, "stack"); // no stack on the root: east
		assertEquals(List.of(List.of(e.getUuid(), "_droppedTo", a.getUuid(), "west"),
			List.of(e.getUuid(), "_droppedTo", "$root", "east")), invokes());
		// After the move, e holds the flex of a (1 column, 2 rows), sent as smart updates.
		assertEquals(Map.of("hflex", "1", "vflex", "2"), host.smartUpdates(e));

		final GoldenPanel f = new GoldenPanel();
		gl.addPanel(f, 1, 1, "bogus"); // an unknown region: east of c
		// The add is checked only after the pending events have run.
		host.processEvents();
		assertSame(gl, f.getParent());
		assertTrue(gl.getAreasNames().contains(f.getUuid()), "a panel without area gets its own");
		final Map<String, Object> fout = host.render(f);
		// Rendering f alone shows where the unknown region went: east of c, the panel at cell
		// (1,1).
		assertEquals(List.of(c.getUuid(), "east"), List.of(fout.get("_dropTargetUuid"), fout.get("_region")));

		// Panels are deleted by uuid, which here is also the area name of f. Panel b is left
		// untouched.
		gl.deletePanels(f.getUuid());
		assertNull(f.getParent());
		assertSame(b, gl.getPanel("b"));
	}

	@Test
	void panelsByColumnAndRowOnANonSquareMatrix() {
		// A single row of three areas. The size getters answer the last index: three columns give
		// 2, one row gives 0.
		final GoldenLayout gl = layout("a b c", "a", "b", "c");
		create(gl);
		assertEquals(2, gl.getColumnsSize());
		assertEquals(0, gl.getRowsSize());
		// Cells are addressed column first, so (2,0) is c. Row 1 does not exist and negative
		// indexes are refused.
		assertSame(gl.getPanel("c"), gl.getPanel(2, 0));
		assertThrows(UiException.class, () -> gl.getPanels(0, 1));
		assertThrows(UiException.class, () -> gl.getPanels(-1, 0));
	}

	@Test
	void layoutWithoutAreasTakesPanelsLater() {
		final GoldenLayout gl = host.attach(new GoldenLayout());
		create(gl);
		// Without areas, no config is rendered, yet panels can still be added to the root.
		assertFalse(host.render(gl).containsKey("config"));
		final GoldenPanel a = new GoldenPanel("a");
		gl.addPanelToRoot(a, "east");
		assertSame(gl, a.getParent());
	}

	@Test
	void clientRenamesAnAreaAndSendsTheMatrix() {
		final GoldenLayout gl = layout("a b\na c", "a", "b", "c");
		create(gl);
		host.render(gl);
		final GoldenPanel b = gl.getPanel("b");
		// The rename arrives first and the matrix update second, naming the removed and added area
		// and the orientation.
		host.request(b, "onAreaRename", Map.of("area", "x"));
		host.request(gl, "onMatrixUpdate", Map.of("updateMatrix", new JSONArray(List.of(row("a", "x"), row("a", "c"))),
			"removedArea", "b", "addedArea", "x", "orient", "horizontal"));
		assertEquals("x", b.getArea());
		// The areas string is rebuilt from the matrix with a newline after every row, including
		// the last.
		assertEquals("a x\na c\n", gl.getAreas());
		assertEquals(Set.of("a", "x", "c"), gl.getAreasNames());
		assertSame(b, gl.getPanel(1, 0));
		// The layout sends nothing back, since the new matrix came from the client.
		assertTrue(host.smartUpdates(gl).isEmpty(), "the client already shows it");
		final Map<String, Object> out = host.render(gl);
		assertEquals("horizontal", out.get("orient"));
		assertEquals("[[\"a\",\"x\"],[\"a\",\"c\"]]", out.get("areasMatrix"));
	}

	@Test
	void panelRequests() {
		// Two panels share area a. Closing one still leaves one child.
		final GoldenLayout gl = layout("a", "a", "a");
		create(gl);
		host.render(gl);
		final GoldenPanel a = gl.getPanel("a");
		final List<String> events = new ArrayList<>();
		for (String name : List.of("onPanelDrop", "onFlexSize"))
			a.addEventListener(name, (Event evt) -> events.add(evt.getName()));

		host.request(a, "onPanelDrop", Map.of("target", "x"));
		// hflex arrives as a number and is kept as the string "3". A report flagged init sets flex
		// without an event and without a smart update.
		host.request(a, "onFlexSize", Map.of("hflex", 3, "vflex", "2", "init", true)); // first report: no event
		assertEquals(List.of("3", "2"), List.of(a.getHflex(), a.getVflex()));
		assertTrue(host.smartUpdates(a).isEmpty());
		host.request(a, "onFlexSize", Map.of("hflex", "1", "vflex", "1", "init", false));
		// Only the drop and the second flex report fire listener events.
		assertEquals(List.of("onPanelDrop", "onFlexSize"), events);

		host.request(a, "onClose", null);
		assertNull(a.getParent());
		assertEquals(1, gl.getChildren().size());
	}

	@Test
	void rules() {
		// $root names the layout root in drop targets and is refused as an area name, even on a
		// layout not yet on a page.
		assertThrows(UiException.class, () -> new GoldenLayout().setAreas("$root"));
		final GoldenLayout gl = layout("a", "a");
		create(gl);
		host.render(gl);
		// On a composed and rendered layout, an areas string adding area b is refused.
		assertThrows(UiException.class, () -> gl.setAreas("a b"));
		final GoldenPanel a = gl.getPanel("a");
		assertThrows(UnsupportedOperationException.class, () -> a.setHflex("min"));
		assertThrows(UnsupportedOperationException.class, () -> a.setVflex("min"));
		// A panel cannot move to an area the layout does not have.
		assertThrows(UiException.class, () -> a.setArea("b"));
	}
}
