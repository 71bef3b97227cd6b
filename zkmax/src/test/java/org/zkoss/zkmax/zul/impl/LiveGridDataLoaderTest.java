/*
 * Exercises a Grid whose data loader is LiveGridDataLoader, over a 1000-entry list model. Only a
 * window of rows holds labels: the tests check the first window, a scroll request, model changes
 * inside and outside the window, and the paging mold, where the active page decides the rows.
 */
package org.zkoss.zkmax.zul.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.impl.SimpleHost;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Label;
import org.zkoss.zul.ListModelList;

class LiveGridDataLoaderTest {
	private final SimpleHost host = new SimpleHost();
	/**
	 * A new instance per test. grid() fills it before binding, so each test starts from a fresh
	 * model.
	 */
	private final ListModelList<String> model = new ListModelList<>();

	@AfterEach
	void close() {
		host.close();
	}

	/** A live grid 300px high, with a model of 1000 entries "v0".."v999". */
	private Grid grid(String mold) {
		for (int i = 0; i < 1000; i++)
			model.add("v" + i);
		final Grid grid = new Grid();
		// The data loader is chosen by attribute before setModel.
		grid.setAttribute("org.zkoss.zul.grid.dataLoader", LiveGridDataLoader.class.getName());
		grid.setHeight("300px");
		if (mold != null)
			grid.setMold(mold);
		grid.setModel(model);
		return grid;
	}

	/** The label of each row (null when not rendered). */
	private static List<String> labels(Grid grid) {
		final List<String> l = new ArrayList<>();
		for (Component row : grid.getRows().getChildren())
			l.add(row.getFirstChild() != null ? ((Label) row.getFirstChild()).getValue() : null);
		return l;
	}

	@Test
	void rendersTheWindowAndScrolls() {
		final Grid grid = grid(null);
		host.render(grid);
		List<String> l = labels(grid);
		// A 300px grid gets 40 rows, v0 to v39.
		assertEquals(List.of(40, "v0", "v39"), List.of(l.size(), l.get(0), l.get(39)));

		// Scrolling asks for 40 rows from 500: the window becomes v500 to v539, and 500 is sent as
		// scrollPads_.
		host.request(grid, "onDataLoading", Map.of("offset", 500, "limit", 40));
		l = labels(grid);
		assertEquals(List.of(40, "v500", "v539"), List.of(l.size(), l.get(0), l.get(39)));
		assertEquals(500, host.smartUpdates(grid).get("scrollPads_"));
	}

	@Test
	void appliesChangesToTheWindow() {
		final Grid grid = grid(null);
		host.render(grid);
		final Component row5 = grid.getRows().getChildren().get(5);
		model.set(5, "changed"); // one row inside the window is rendered again in its place
		assertEquals("changed", labels(grid).get(5));
		assertNotSame(row5, grid.getRows().getChildren().get(5));
		final Component row6 = grid.getRows().getChildren().get(6);

		host.newExecution();
		// Both changes are outside the 0 to 39 window, and their sizes cancel out. Only the offset
		// and the total size of 1000 are sent, and rendered rows stay in place.
		model.add(700, "after");
		model.remove(900);
		assertEquals(Map.of("_offset", 0, "totalSize", 1000), host.smartUpdates(grid));
		assertSame(row6, grid.getRows().getChildren().get(6));

		// An insert at 0 shifts the window by one: "first" leads, v0 follows and "changed" moves
		// to index 6. The total becomes 1001.
		model.add(0, "first");
		host.newExecution();
		final List<String> l = labels(grid);
		assertEquals(List.of("first", "v0", "changed"), List.of(l.get(0), l.get(1), l.get(6)));
		assertEquals(1001, grid.getDataLoader().getTotalSize());
	}

	@Test
	void pagingMoldLoadsTheActivePage() {
		final Grid grid = grid("paging");
		host.render(grid);
		// The paging mold renders 20 rows per page.
		assertEquals(20, labels(grid).size());
		grid.setActivePage(3);
		host.request(grid, "onDataLoading", Map.of("offset", 500, "limit", 40)); // ignored in paging mold
		// Page 3 starts at 3 × 20 = 60, so it shows v60 to v79.
		assertEquals(List.of("v60", "v79"), List.of(labels(grid).get(0), labels(grid).get(19)));
		assertEquals(1000, grid.getPaginal().getTotalSize());
	}
}
