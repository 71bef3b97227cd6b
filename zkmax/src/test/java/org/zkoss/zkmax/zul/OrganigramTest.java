/*
 * Binds an Organigram to a DefaultTreeModel on a SimpleHost and checks the Orgitems against the
 * tree. items() prints the visible items depth first, and item() walks to an Orgitem by child
 * indexes. renderModel opens A and A1 in the model before the organigram is rendered and bound, so
 * both tests and renderers start from the same seven items. Other tests cover selection and open
 * requests, hand-built items, serialization and the children the organigram refuses.
 */
package org.zkoss.zkmax.zul;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import org.zkoss.zul.TreeModel;
import org.zkoss.zul.TreeNode;
import org.zkoss.zul.event.TreeDataEvent;

class OrganigramTest {
	private final SimpleHost host = new SimpleHost();
	/**
	 * R is the model root and shows no item of its own. A holds A1 (with A1a) and A2, B holds B1,
	 * and C and D have no children.
	 */
	private final TreeNode<Object> root = n("R", n("A", n("A1", n("A1a")), n("A2")), n("B", n("B1")), n("C"), n("D"));
	private final DefaultTreeModel<Object> model = new DefaultTreeModel<>(root);
	private final Organigram org = new Organigram();

	@AfterEach
	void close() {
		host.close();
	}

	@SafeVarargs
	static DefaultTreeNode<Object> n(String s, DefaultTreeNode<Object>... children) {
		// A node built without a child list is a leaf. C, D, A2, A1a and B1 therefore never print
		// the "-" closed mark.
		return children.length == 0 ? new DefaultTreeNode<>(s) : new DefaultTreeNode<>(s, List.of(children));
	}

	/** Level and label of each item, depth first; "-" marks a closed item that can have children. */
	private String items() {
		final StringBuilder sb = new StringBuilder();
		// For example, "0B-" is level 0, label B, closed container, not selected, and "0C*" is a
		// selected level-0 item.
		for (Orgitem i : org.getItems())
			sb.append(i.getLevel()).append(i.getLabel()).append(i.isOpen() || !i.isContainer() ? "" : "-")
				.append(i.isSelected() ? "*" : "").append(' ');
		return sb.toString().trim();
	}

	private Orgitem item(int... path) {
		Orgitem i = null;
		for (int j : path)
			i = (Orgitem) (i == null ? org.getOrgchildren() : i.getOrgchildren()).getChildren().get(j);
		return i;
	}

	/** Renders the organigram from the model, A and A1 open, and passes the organigram to the client. */
	private void renderModel() {
		// Open paths are indexes below the root: {0} is A and {0, 0} is A1.
		model.addOpenPath(new int[] {0});
		model.addOpenPath(new int[] {0, 0});
		host.render(org);
		org.setModel(model);
		host.processEvents();
		host.render(org);
	}

	@Test
	void rendersTheModelAndFollowsItsChanges() {
		renderModel();
		// B is closed, so B1 is not rendered: 7 visible items.
		assertEquals("0A 1A1 2A1a 1A2 0B- 0C 0D", items());
		assertEquals(7, org.getVisibleItemCount());
		assertSame(root.getChildAt(1), item(1).getValue());

		// The model changes are applied without processing events. A3 is added under A, C's data
		// becomes C2, D (index 3) is removed and E is inserted before B.
		root.getChildAt(0).add(n("A3"));
		root.getChildAt(2).setData("C2");
		root.remove(3);
		root.insert(n("E"), 1);
		assertEquals("0A 1A1 2A1a 1A2 1A3 0E 0B- 0C2", items());
		assertEquals(1, item(1).getOrgnode().getParent().getChildren().size(), "one Orgnode after re-rendering");
	}

	@Test
	void rendersByRendererClassNameAndTemplate() throws Exception {
		org.setItemRenderer(IndexRenderer.class.getName());
		renderModel();
		// The index is the position among siblings: A2 is @1 under A, and D is @3 at the top
		// level.
		assertEquals("0A@0 1A1@0 2A1a@0 1A2@1 0B@1- 0C@2 0D@3", items());

		// a model removing two nodes at once: the items after them are rendered again with their new index
		root.getChildren().subList(1, 3).clear();
		// An empty path means the children of the root. Indexes 1 to 2 are B and C, so D moves
		// from @3 to @1.
		model.fireEvent(TreeDataEvent.INTERVAL_REMOVED, new int[0], 1, 2);
		assertEquals("0A@0 1A1@0 2A1a@0 1A2@1 0D@1", items());

		final Organigram org2 = new Organigram();
		org2.setTemplate("model", (parent, ref, resolver, composer) -> {
			final Orgitem i = new Orgitem("T" + resolver.resolveVariable("each"));
			parent.insertBefore(i, ref);
			return new Component[] {i};
		});
		host.attach(org2);
		org2.setModel(model);
		host.processEvents();
		final StringBuilder labels = new StringBuilder();
		org2.getItems().forEach(i -> labels.append(i.getLabel()).append(' '));
		// The template's items follow the shared model: B and C are gone, and A and A1 are still
		// open.
		assertEquals("TA TA1 TA1a TA2 TD ", labels.toString());
	}

	/**
	 * setItemRenderer gets only a class name, so the renderer is a public static class with a
	 * no-argument constructor.
	 */
	public static class IndexRenderer implements OrgitemRenderer<Object> {
		public void render(Orgitem item, Object data, int index) {
			item.setLabel(data + "@" + index);
		}
	}

	@Test
	void answersOnSelectAndOnOpen() {
		// With single selection, each select replaces the previous one.
		model.setMultiple(false);
		renderModel();
		final List<Event> events = new ArrayList<>();
		org.addEventListener("onSelect", events::add);
		item(1).addEventListener("onOpen", events::add);

		host.request(org, "onSelect", Map.of("selectedItem", item(0, 1).getUuid()));
		// The first request selects A2 and the second moves the selection to C. That is events 0
		// and 1, since onOpen is only listened to on B.
		host.request(org, "onSelect", Map.of("selectedItem", item(2).getUuid()));
		assertEquals("0A 1A1 2A1a 1A2 0B- 0C* 0D", items());
		assertSame(item(2), org.getSelectedItem());
		assertEquals(Set.of(root.getChildAt(2)), model.getSelection());
		final SelectEvent<?, ?> sel = (SelectEvent<?, ?>) events.get(1);
		assertEquals(Set.of(item(2)), sel.getSelectedItems());
		assertEquals(Set.of(item(0, 1)), sel.getPreviousSelectedItems());
		assertEquals(Set.of(root.getChildAt(2)), sel.getSelectedObjects());
		assertEquals(Set.of(root.getChildAt(0).getChildAt(1)), sel.getPreviousSelectedObjects());

		// Map.of does not accept null values, so a HashMap carries the null selectedItem that
		// clears the selection.
		final Map<String, Object> none = new HashMap<>();
		none.put("selectedItem", null);
		host.request(org, "onSelect", none);
		assertNull(org.getSelectedItem());
		assertTrue(model.isSelectionEmpty());

		// B is closed and not loaded: the first open renders B1 and records the open path in the model
		host.request(item(1), "onOpen", Map.of("open", true));
		assertEquals("0A 1A1 2A1a 1A2 0B 1B1 0C 0D", items());
		assertTrue(model.isPathOpened(new int[] {1}));
		// Event 3 is B's open, after the two selects and the clearing select.
		assertTrue(((OpenEvent) events.get(3)).isOpen());
		assertEquals(8, org.getVisibleItemCount());
		// Closing removes the open path, and B1 no longer counts as visible: back to 7.
		host.request(item(1), "onOpen", Map.of("open", false));
		assertFalse(model.isPathOpened(new int[] {1}));
		assertEquals(7, org.getVisibleItemCount());
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> child(Map<String, Object> out, int j) {
		return (Map<String, Object>) ((List<?>) out.get("$children")).get(j);
	}

	@Test
	void itemsByHandKeepCountsAndOneSelectedItem() {
		// Hand-built tree: the organigram's Orgchildren holds a and b, and b's Orgchildren holds
		// b1.
		final Orgitem a = new Orgitem("a"), b = new Orgitem("b", 2), b1 = new Orgitem("b1");
		final Orgchildren oc = new Orgchildren(), bc = new Orgchildren();
		b.appendChild(bc);
		bc.appendChild(b1);
		oc.appendChild(a);
		oc.appendChild(b);
		org.appendChild(oc);
		assertEquals(3, org.getVisibleItemCount());
		// Closing b hides b1 from the visible count, but the total count still includes it.
		b.setOpen(false);
		assertEquals(2, org.getVisibleItemCount());
		assertEquals(3, org.getItemCount());
		// an orgchildren with items counts when attached to an open item, and to a closed one only once it opens
		bc.detach();
		b.setOpen(true);
		b.appendChild(bc);
		assertEquals(3, org.getVisibleItemCount());
		bc.detach();
		b.setOpen(false);
		b.appendChild(bc);
		assertEquals(2, org.getVisibleItemCount());
		b.setOpen(true);
		assertEquals(3, org.getVisibleItemCount());
		b.setOpen(false);
		assertSame(b, b1.getParentItem());
		assertEquals(1, b1.getLevel());
		assertEquals(1, b.getIndex());

		a.setSelected(true);
		// Selecting b deselects a: an organigram keeps one selected item.
		b.setSelected(true);
		assertFalse(a.isSelected());
		assertSame(b, org.getSelectedItem());
		b.setDisabled(true);
		b.setImage("b.png");
		// The first child of the render is the Orgchildren, and its child 1 is b.
		final Map<String, Object> out = child(child(host.render(org), 0), 1);
		assertEquals(Map.of("selected", true, "disabled", true, "open", false),
			Map.of("selected", out.get("selected"), "disabled", out.get("disabled"), "open", out.get("open")));
		assertEquals("b.png", child(out, 0).get("image"));
		// selectedItem is rendered as the component itself.
		assertSame(b, host.render(org).get("selectedItem"));
	}

	@Test
	void serializesWithItsModel() throws Exception {
		renderModel();
		final Organigram copy = SessionStore.storeAndRead(org);
		// The copy keeps the 7 rendered items.
		assertEquals(7, copy.getVisibleItemCount());
		// the model comes back with a listener of the copy
		final TreeNode<Object> copyRoot = copy.<TreeNode<Object>>getModel().getRoot();
		copyRoot.remove(3);
		// Removing D from the copy's model drops the copy's item count from 7 to 6. B1 is not
		// counted, because B was never opened.
		assertEquals(6, copy.getItemCount());
	}

	@Test
	void refusesASecondOrgchildrenOrOrgnodeAndANonSelectableModel() {
		org.appendChild(new Orgchildren());
		// An organigram takes one Orgchildren.
		assertThrows(UiException.class, () -> org.appendChild(new Orgchildren()));
		final Orgitem item = new Orgitem("a");
		// An Orgitem made with a label refuses another Orgnode.
		assertThrows(UiException.class, () -> item.appendChild(new Orgnode("b")));
		// A proxy TreeModel whose methods all return null. It has no selection support, so
		// setModel refuses it.
		final TreeModel<?> plain = (TreeModel<?>) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {TreeModel.class}, (p, m, a) -> null);
		assertThrows(UiException.class, () -> org.setModel(plain));
	}
}
