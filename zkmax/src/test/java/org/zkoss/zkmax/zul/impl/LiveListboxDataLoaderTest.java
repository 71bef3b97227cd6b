/*
 * Tests the live data loader of a listbox through a SimpleHost: each test builds a listbox over a
 * 1000-entry model, renders or attaches it, sends client events such as onDataLoading and
 * onTopPad, changes the model between executions, then checks the rendered items and the smart
 * updates. The host and model fields are fresh for each test, since JUnit Jupiter creates one
 * instance per test method, and the host is closed after each test.
 */
package org.zkoss.zkmax.zul.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zkoss.zk.ui.impl.SimpleHost;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.impl.Padding;

class LiveListboxDataLoaderTest {
	private final SimpleHost host = new SimpleHost();
	/**
	 * Kept as a field so tests can change the model after rendering and watch the loader follow.
	 */
	private final ListModelList<String> model = new ListModelList<>();

	@AfterEach
	void close() {
		host.close();
	}

	/** A live listbox 300px high, with a model of 1000 entries "v0".."v999". */
	private Listbox listbox(String mold) {
		// The entries go into the model before it is set on the listbox.
		final List<String> l = new ArrayList<>();
		for (int i = 0; i < 1000; i++)
			l.add("v" + i);
		model.addAll(l);
		final Listbox lb = new Listbox();
		// Every cast of getDataLoader() to LiveListboxDataLoader below relies on this attribute.
		lb.setAttribute("org.zkoss.zul.listbox.dataLoader", LiveListboxDataLoader.class.getName());
		lb.setHeight("300px");
		if (mold != null) {
			lb.setMold(mold);
			// With 20 per page, page 49 starts at entry 49 * 20 = 980.
			lb.getPaginal().setPageSize(20);
		}
		lb.setModel(model);
		return lb;
	}

	private static List<String> labels(Listbox lb) {
		final List<String> l = new ArrayList<>();
		for (Listitem item : lb.getItems())
			l.add(item.getLabel());
		return l;
	}

	@Test
	void rendersTheWindowAndScrolls() {
		final Listbox lb = listbox(null);
		host.render(lb);
		assertEquals(40, lb.getItems().size());
		assertEquals("v0", lb.getItems().get(0).getLabel());
		assertEquals("v39", lb.getItems().get(39).getLabel());

		// Offset 500 with limit 40 gives v500..v539.
		host.request(lb, "onDataLoading", Map.of("offset", 500, "limit", 40));
		assertEquals(40, lb.getItems().size());
		assertEquals("v500", lb.getItems().get(0).getLabel());
		assertEquals("v539", lb.getItems().get(39).getLabel());
		assertEquals(Map.of("offset", 500), host.smartUpdates(lb).get("scrollPads_"));

		host.request(lb, "onTopPad", Map.of("topPad", 1200));
		// The requested top pad is kept as the height of the Padding extra control.
		assertEquals(1200, ((Padding) lb.getExtraCtrl()).getHeight());

		((LiveListboxDataLoader) lb.getDataLoader()).reset(); // no more listeners: scrolling loads nothing
		host.request(lb, "onDataLoading", Map.of("offset", 0, "limit", 40));
		// After reset the request changes nothing, so the window still starts at v500.
		assertEquals("v500", lb.getItems().get(0).getLabel());
	}

	@Test
	void addsAndRemovesInsideAndOutsideTheWindow() {
		final Listbox lb = listbox(null);
		host.render(lb);
		host.request(lb, "onDataLoading", Map.of("offset", 500, "limit", 40));

		host.newExecution();
		// Index 900 lies past the window 500..539, so no item changes.
		model.add(900, "after"); // after the window: only the model info goes to the client
		assertEquals(Map.of("offset", 500, "totalSize", 1001), host.smartUpdates(lb));
		assertTrue(host.responses().isEmpty());
		assertEquals("v500", lb.getItems().get(0).getLabel());

		// After this insert, index i holds v(i-1), so the window starts at v499.
		model.add(0, "before"); // before the window: its entries shift by one
		model.add(510, "inside");
		// Index 520 then holds v518; the entries after it move up, so index 520 becomes v519 and
		// index 539 becomes v538.
		model.remove(520); // v518
		host.newExecution();
		final List<String> l = labels(lb);
		assertEquals(List.of("v499", "inside", "v509", "v517", "v519", "v538"),
			List.of(l.get(0), l.get(10), l.get(11), l.get(19), l.get(20), l.get(39)));

		// Index 505 is the sixth item of the window, which starts at 500.
		model.set(505, "changed");
		host.newExecution();
		assertEquals("changed", lb.getItems().get(5).getLabel());
	}

	@Test
	void sendsNoModelInfoForAListboxAttachedInThisRequest() {
		final Listbox lb = listbox(null);
		// The listbox is only attached here, not rendered.
		host.attach(lb);
		model.add(0, "first"); // the whole listbox goes to the client as this request ends
		assertTrue(host.smartUpdates(lb).isEmpty());
	}

	@Test
	void pagingMoldLoadsTheActivePage() {
		final Listbox lb = listbox("paging");
		host.render(lb);
		assertEquals(20, lb.getItems().size());
		assertEquals(1000, lb.getPaginal().getTotalSize());

		lb.setActivePage(49);
		// The active page, not this offset, decides the items.
		host.request(lb, "onDataLoading", Map.of("offset", 500, "limit", 40)); // ignored in paging mold
		assertEquals("v980", lb.getItems().get(0).getLabel());
		assertTrue(host.smartUpdates(lb).isEmpty());

		// Only v980..v984 are left on page 49.
		model.subList(985, 1000).clear();
		host.newExecution();
		assertEquals(List.of("v980", "v981", "v982", "v983", "v984"), labels(lb));
		// 975 entries fill pages 0..48; page 48 covers 960..974, which is 15 items ending with
		// v974.
		model.subList(975, 985).clear(); // the last page is gone: the active page moves back
		host.newExecution();
		assertEquals(48, lb.getPaginal().getActivePage());
		assertEquals(15, lb.getItems().size());
		assertEquals("v974", lb.getItems().get(14).getLabel());
	}

	@Test
	void loadAllKeepsEveryItem() {
		final Listbox lb = listbox(null);
		host.render(lb);
		((LiveListboxDataLoader) lb.getDataLoader()).setLoadAll(true);
		// The next execution loads all 1000 entries.
		host.newExecution();
		assertEquals(1000, lb.getItems().size());
		assertEquals("v999", lb.getItems().get(999).getLabel());

		host.request(lb, "onDataLoading", Map.of("offset", 500, "limit", 40));
		final Map<String, Object> updates = host.smartUpdates(lb);
		assertEquals(500, updates.get("offset"));
		// With loadAll on, a scroll still records the offset but invalidates all 1000 items.
		assertEquals(1000, ((List<?>) updates.get("itemsInvalid_")).size());
		assertEquals(1000, lb.getItems().size());
	}

	@Test
	void scrollsAListboxWithoutModelOrItems() {
		final Listbox lb = new Listbox();
		lb.setAttribute("org.zkoss.zul.listbox.dataLoader", LiveListboxDataLoader.class.getName());
		lb.setRows(10);
		host.render(lb);
		host.request(lb, "onDataLoading", Map.of("offset", 5, "limit", 10));
		// Without a model the loader still records the requested offset.
		assertEquals(5, ((LiveListboxDataLoader) lb.getDataLoader()).getOffset());
	}
}
