/*
 * Checks Cascader against a DefaultTreeModel over a fixed tree: R holds Asia and Europe, Asia
 * holds China and Japan, China holds Beijing and Shanghai, and Europe holds France. The items
 * helper renders the cascader and returns its flat item list. The uuid helper finds an item's id
 * by its content, so every lookup renders again. The tests cover the item order and parent links,
 * open and select requests, the model selection and the label built from it, following changes to
 * the model, restoring after a session store, renderers and templates, and refused or cleared
 * models.
 */
package org.zkoss.zkmax.zul;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.OpenEvent;
import org.zkoss.zk.ui.event.SelectEvent;
import org.zkoss.zk.ui.impl.SimpleHost;
import org.zkoss.zul.DefaultTreeModel;
import org.zkoss.zul.DefaultTreeNode;
import org.zkoss.zul.ItemRenderer;
import org.zkoss.zul.Label;
import org.zkoss.zul.TreeModel;
import org.zkoss.zul.TreeNode;

class CascaderTest {
	private final SimpleHost host = new SimpleHost();
	/**
	 * Leaf nodes, kept as fields so assertions can compare them with the model selection by
	 * identity.
	 */
	private final TreeNode<Object> beijing = new DefaultTreeNode<>("Beijing"), japan = new DefaultTreeNode<>("Japan"),
		france = new DefaultTreeNode<>("France");
	private final TreeNode<Object> china = new DefaultTreeNode<>("China", List.of(beijing, new DefaultTreeNode<>("Shanghai"))),
		asia = new DefaultTreeNode<>("Asia", List.of(china, japan)), europe = new DefaultTreeNode<>("Europe", List.of(france));
	/**
	 * The root R is never rendered as an item. Only its descendants become items.
	 */
	private final DefaultTreeModel<Object> model = new DefaultTreeModel<>(new DefaultTreeNode<>("R", List.of(asia, europe)));
	private final Cascader<Object> cc = new Cascader<>();

	@AfterEach
	void close() {
		host.close();
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, String>> items() {
		// Each call renders afresh, so contents and ids reflect the model as it is now.
		return (List<Map<String, String>>) host.render(cc).get("items");
	}

	private String uuid(String content) {
		// Matches on rendered content, so with a renderer the rendered text must be used.
		// Optional.get throws NoSuchElementException when no item matches.
		return items().stream().filter(m -> m.get("content").equals(content)).findFirst().get().get("id");
	}

	/**
	 * Renders each node's data in upper case. rendersByRendererClassAndTemplate installs it by its
	 * class name.
	 */
	public static class Upper implements ItemRenderer<Object> {
		public String render(Component owner, Object data, int index) {
			return data.toString().toUpperCase();
		}
	}

	@Test
	void rendersTheModelAndAnswersRequests() {
		cc.setPlaceholder("Place");
		host.render(cc);
		cc.setModel(model);
		host.processEvents();
		// Seven items, one for each node below R, in depth-first order.
		assertEquals(7, items().size());
		assertEquals(List.of("Asia", "China", "Beijing", "Shanghai", "Japan", "Europe", "France"),
			items().stream().map(m -> m.get("content")).collect(Collectors.toList()));
		// Item 2 is Beijing, whose parentId is China's id. Top-level items such as Asia have no
		// parentId.
		assertEquals(uuid("China"), items().get(2).get("parentId"));
		assertNull(items().get(0).get("parentId"));
		assertEquals("Place", host.render(cc).get("placeholder"));

		final List<Event> events = new ArrayList<>();
		cc.addEventListener("onOpen", events::add);
		cc.addEventListener("onSelect", events::add);
		host.request(cc, "onOpen", Map.of("open", true));
		assertTrue(cc.isOpen());
		assertTrue(((OpenEvent) events.get(0)).isOpen());

		host.request(cc, "onSelect", Map.of("selectedUuid", uuid("Beijing")));
		host.request(cc, "onSelect", Map.of("selectedUuid", uuid("Japan")));
		// The second select replaces the first, so the model holds only Japan.
		assertEquals(Set.of(japan), model.getSelection());
		// events[0] is the open event, [1] the Beijing select and [2] the Japan select.
		final SelectEvent<?, ?> sel = (SelectEvent<?, ?>) events.get(2);
		assertEquals(Set.of(japan), sel.getSelectedObjects());
		assertEquals(Set.of(beijing), sel.getPreviousSelectedObjects());
		assertEquals(Set.of(beijing), sel.getUnselectedObjects());
		// The label joins the path from the top-level ancestor down to the selected node with '/'.
		assertEquals(Map.of("label", "Asia/Japan"), host.smartUpdates(cc));

		cc.setSelectedItem(france);
		// getSelectedItems lists the whole path from the top level down, here Europe and then
		// France.
		assertEquals(List.of(europe, france), new ArrayList<>(cc.getSelectedItems()));
		assertEquals("Europe/France", host.smartUpdates(cc).get("label"));
		// selectedUuids holds the item ids along that same path, in the same order.
		assertEquals(List.of(uuid("Europe"), uuid("France")), host.smartUpdates(cc).get("selectedUuids"));
		cc.setItemConverter(items -> items.size() + " levels");
		// The converter receives the selected path, whose two entries give "2 levels".
		assertEquals("2 levels", host.render(cc).get("label"));

		cc.setSelectedItem(null);
		assertNull(cc.getSelectedItem());
		assertTrue(model.isSelectionEmpty());
	}

	@Test
	void followsTheModel() {
		host.attach(cc);
		cc.setModel(model);
		host.processEvents();
		// Spain is added after the model is set. After processing it appears at index 7, after
		// France, with Europe as its parent.
		europe.add(new DefaultTreeNode<>("Spain"));
		host.processEvents();
		assertEquals("Spain", items().get(7).get("content"));
		assertEquals(uuid("Europe"), items().get(7).get("parentId"));
	}

	@Test
	void selectionAndOpenPathsFollowTheirNodes() {
		host.attach(cc);
		cc.setModel(model);
		host.processEvents();
		host.request(cc, "onSelect", Map.of("selectedUuid", uuid("Shanghai")));
		final TreeNode<Object> shanghai = china.getChildAt(1);
		// Path {1} is Europe at this point.
		model.addOpenPath(new int[] {1});
		china.insert(new DefaultTreeNode<>("Tianjin"), 0);
		// Inserting Africa at the front moves Asia's path to {1} and Europe's to {2}. Tianjin
		// moves Shanghai from index 1 to 2 inside China.
		asia.getParent().insert(new DefaultTreeNode<>("Africa", List.of()), 0);
		host.processEvents();
		assertEquals(Set.of(shanghai), model.getSelection());
		assertEquals("Asia/China/Shanghai", host.render(cc).get("label"));
		// The open mark moved with Europe from {1} to {2}.
		assertTrue(model.isPathOpened(new int[] {2}));
		// Removing China, which holds the selected Shanghai, empties the selection.
		asia.remove(0);
		assertTrue(model.isSelectionEmpty());
		assertEquals(Set.of(), model.getSelection());
	}

	@Test
	@SuppressWarnings("unchecked")
	void isRestoredFromASessionStoreWithoutAnExecution() throws Exception {
		host.attach(cc);
		cc.setModel(model);
		host.processEvents();
		host.request(cc, "onSelect", Map.of("selectedUuid", uuid("Japan")));
		// The host is closed before the store, so the copy is read back with no execution active
		// and must rebuild its items under host2.
		host.close();
		final Cascader<Object> copy = SessionStore.storeAndRead(cc);
		try (SimpleHost host2 = new SimpleHost()) {
			host2.attach(copy);
			host2.processEvents();
			final Map<String, Object> out = host2.render(copy);
			final List<Map<String, String>> items = (List<Map<String, String>>) out.get("items");
			assertEquals(7, items.size());
			assertNotNull(items.get(4).get("id"));
			assertEquals("Asia/Japan", out.get("label"));
			// Item 0 is Asia and item 4 is Japan, so the selected path's ids are restored in
			// order.
			assertEquals(List.of(items.get(0).get("id"), items.get(4).get("id")), out.get("selectedUuids"));
		}
	}

	@Test
	void rendersByRendererClassAndTemplate() throws Exception {
		cc.setItemRenderer(Upper.class.getName());
		host.attach(cc);
		cc.setModel(model);
		host.processEvents();
		assertEquals("ASIA", items().get(0).get("content"));

		final Cascader<Object> c2 = new Cascader<>();
		c2.setTemplate("model", (parent, ref, resolver, composer) -> {
			final Label l = new Label("<" + resolver.resolveVariable("each") + ">");
			parent.insertBefore(l, ref);
			return new Component[] {l};
		});
		host.attach(c2);
		c2.setModel(model);
		host.processEvents();
		@SuppressWarnings("unchecked")
		final List<Map<String, String>> items = (List<Map<String, String>>) host.render(c2).get("items");
		assertEquals("<Asia>", items.get(0).get("content"));
		assertTrue(c2.getChildren().isEmpty());
	}

	@Test
	void refusesANonSelectableModelAndClearsTheModel() {
		// A proxy that implements only TreeModel and whose handler returns null for every call.
		// setModel refuses it with UiException.
		final TreeModel<?> plain = (TreeModel<?>) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {TreeModel.class}, (p, m, a) -> null);
		assertThrows(UiException.class, () -> cc.setModel(plain));

		host.attach(cc);
		cc.setModel(model);
		host.processEvents();
		cc.setModel(null);
		host.processEvents();
		assertNull(cc.getModel());
		// After the model is cleared and events are processed, the rendered item list is empty.
		assertEquals(List.of(), items());
	}
}
