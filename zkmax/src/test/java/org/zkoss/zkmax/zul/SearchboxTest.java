/*
 * Checks a Searchbox on a SimpleHost. Here a ListModelList of strings is rendered into "items"
 * entries with an id and a content, and client requests for open, searching and select are
 * checked. Selection is sent by item ids, which uuid() reads from a fresh render, and the tests
 * assert the events, the model selection and the label sent back. Other tests cover session
 * storage, model changes sent as client calls, renderers by class name or template, and a
 * ListSubModel searched at the server.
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
import org.zkoss.zk.au.AuResponse;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.InputEvent;
import org.zkoss.zk.ui.event.OpenEvent;
import org.zkoss.zk.ui.event.SelectEvent;
import org.zkoss.zk.ui.impl.SimpleHost;
import org.zkoss.zul.Html;
import org.zkoss.zul.ListModel;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.ListSubModel;

class SearchboxTest {
	private final SimpleHost host = new SimpleHost();
	/**
	 * The "a<b" entry shows content escaping: it renders as "a&lt;b".
	 */
	private final ListModelList<String> model = new ListModelList<>("apple", "a<b", "banana", "cherry");
	private final Searchbox<String> sb = new Searchbox<>();
	private final List<Event> events = new ArrayList<>();

	@AfterEach
	void close() {
		host.close();
	}

	/** A list model that answers the items containing the searched text. */
	public static class Sub extends ListModelList<String> implements ListSubModel<String> {
		Sub(String... items) {
			super(items);
		}
		public ListModel<String> getSubModel(Object value, int nRows) {
			// The sub model keeps the items containing the searched text, for example "an" keeps
			// banana only.
			return new ListModelList<>(stream().filter(s -> s.contains((String) value)).collect(Collectors.toList()));
		}
	}

	public static class Upper implements org.zkoss.zul.ItemRenderer<String> {
		public String render(Component owner, String data, int index) {
			return data.toUpperCase();
		}
	}

	@SuppressWarnings("unchecked")
	private List<String> contents(Object items) {
		// Each rendered item is a map, and only its content is kept here.
		return ((List<Map<String, Object>>) items).stream().map(m -> (String) m.get("content")).collect(Collectors.toList());
	}

	@SuppressWarnings("unchecked")
	private String uuid(int j) {
		// Renders again and takes the id of the item at index j, the key that select requests use.
		return ((List<Map<String, Object>>) host.render(sb).get("items")).get(j).get("id").toString();
	}

	private void renderModel() {
		// Rendering before the model is set makes the items arrive as a smart update, which the
		// first test reads.
		host.render(sb);
		sb.setModel(model);
		host.processEvents();
	}

	@Test
	void rendersTheModelAndAnswersRequests() {
		sb.setPlaceholder("Fruit");
		sb.setSearchMessage("Type");
		sb.setAutoclose(true);
		renderModel();
		assertEquals(List.of("apple", "a&lt;b", "banana", "cherry"), contents(host.smartUpdates(sb).get("items")));
		final Map<String, Object> out = host.render(sb);
		// The placeholder is reported visible.
		assertEquals(List.of("Fruit", "Type", true, true), List.of(out.get("placeholder"), out.get("searchMessage"),
			out.get("autoclose"), out.get("placeholderVisible")));

		sb.addEventListener("onOpen", events::add);
		sb.addEventListener("onSearching", events::add);
		sb.addEventListener("onSelect", events::add);
		host.request(sb, "onOpen", Map.of("open", true));
		assertTrue(sb.isOpen());
		host.request(sb, "onSearching", Map.of("value", "an"));
		assertEquals("an", sb.getSearchText());
		assertEquals("an", ((InputEvent) events.get(1)).getValue());

		sb.setMultiple(true);
		// Multiple selection is passed on to the model.
		assertTrue(model.isMultiple());
		// selectedUuids maps item ids to a selected flag. The first request selects apple and
		// banana, the second unselects apple.
		host.request(sb, "onSelect", Map.of("selectedUuids", Map.of(uuid(0), true, uuid(2), true)));
		host.request(sb, "onSelect", Map.of("selectedUuids", Map.of(uuid(0), false)));
		assertEquals(Set.of("banana"), sb.getSelectedItems());
		// Event 3 is the second select, after open (0), searching (1) and the first select (2).
		final SelectEvent<?, ?> sel = (SelectEvent<?, ?>) events.get(3);
		assertEquals(Set.of("banana"), sel.getSelectedObjects());
		assertEquals(Set.of("apple", "banana"), sel.getPreviousSelectedObjects());
		assertEquals(Set.of("apple"), sel.getUnselectedObjects());
		// The label sent to the client is the selection, here banana alone.
		assertEquals("banana", host.smartUpdates(sb).get("label"));
		assertTrue(((OpenEvent) events.get(0)).isOpen());

		// With singleSelection, cherry replaces the selection.
		host.request(sb, "onSelect", Map.of("selectedUuids", Map.of(uuid(3), true), "singleSelection", true));
		assertEquals("cherry", sb.getSelectedItem());
		// A converter turns the selection into the label: one selected item gives "1 chosen".
		sb.setItemConverter(items -> items.size() + " chosen");
		assertEquals("1 chosen", host.render(sb).get("label"));
		sb.setSelectedItem("apple");
		assertEquals(1, sb.getSelectedCount());
		sb.clearSelection();
		assertNull(sb.getSelectedItem());
		// Clearing the selection sends an empty list of selected ids.
		assertEquals(List.of(), host.smartUpdates(sb).get("selectedUuids"));
	}

	@Test
	void isRestoredFromASessionStoreWithoutAnExecution() throws Exception {
		sb.setPlaceholder("Fruit");
		host.render(sb);
		// The host is closed before storing, so the copy is read back with no execution running.
		host.close();
		final Searchbox<String> copy = SessionStore.storeAndRead(sb);
		// The copy is attached to a second host, which try-with-resources closes.
		try (SimpleHost host2 = new SimpleHost()) {
			host2.attach(copy);
			copy.setModel(model);
			host2.processEvents();
			final Map<String, Object> out = host2.render(copy);
			assertEquals("Fruit", out.get("placeholder"));
			assertEquals(List.of("apple", "a&lt;b", "banana", "cherry"), contents(out.get("items")));
		}
	}

	@Test
	void followsTheModel() {
		renderModel();
		host.newExecution();
		model.add(1, "kiwi");
		// Inserting kiwi at index 1 sends two calls, and element 2 of each call's data is its item
		// list. The first carries only the new item, the second the items from index 1 on.
		final List<Object[]> calls = host.responses().stream().map(AuResponse::getRawData).collect(Collectors.toList());
		assertEquals(2, calls.size());
		assertEquals(List.of("kiwi"), contents(calls.get(0)[2]));
		assertEquals(List.of("kiwi", "a&lt;b", "banana", "cherry"), contents(calls.get(1)[2]));
	}

	@Test
	void rendersByRendererClassAndTemplate() throws Exception {
		sb.setItemRenderer(Upper.class.getName());
		renderModel();
		assertEquals("APPLE", contents(host.render(sb).get("items")).get(0));
		final Searchbox<String> sb2 = new Searchbox<>();
		sb2.setTemplate("model", (parent, ref, resolver, composer) -> {
			final Html h = new Html("<b>" + resolver.resolveVariable("each") + "</b>");
			parent.insertBefore(h, ref);
			return new Component[] {h};
		});
		host.attach(sb2);
		sb2.setModel(model);
		host.processEvents();
		assertEquals("<b>apple</b>", contents(host.render(sb2).get("items")).get(0));
		// The template's Html output becomes item content and is not kept as a child. Its markup
		// is not escaped.
		assertTrue(sb2.getChildren().isEmpty());
		host.newExecution();
		model.add("kiwi"); // rendered: the template renders the new item for the client
		// Both searchboxes share the model, so only the calls whose first data element is sb2's
		// uuid are read.
		assertEquals(List.of("<b>kiwi</b>"), contents(host.responses().stream().map(AuResponse::getRawData)
			.filter(d -> sb2.getUuid().equals(d[0])).findFirst().get()[2]));
	}

	@Test
	void searchesASubModelAtTheServer() {
		final Sub sub = new Sub("apple", "banana", "cherry");
		host.render(sb);
		sb.setModel(sub);
		host.processEvents();
		// The clone is made after the model is bound and before any search.
		final Searchbox<?> clone = (Searchbox<?>) sb.clone();
		host.request(sb, "onSearching", Map.of("value", "an"));
		// Searching "an" in the sub model leaves banana.
		assertEquals(List.of("banana"), contents(host.smartUpdates(sb).get("items")));

		host.attach(clone);
		host.render(clone);
		host.request(clone, "onSearching", Map.of("value", "rr"));
		assertEquals(List.of("cherry"), contents(host.smartUpdates(clone).get("items")));
		// Searching "rr" on the clone gives cherry and sends nothing for sb.
		assertFalse(host.smartUpdates(sb).containsKey("items"), "the original does not answer the clone's search");
	}

	@Test
	void refusesANonSelectableModel() {
		// A proxy ListModel whose methods all return null. It has no selection support, so
		// setModel refuses it.
		final ListModel<?> plain = (ListModel<?>) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {ListModel.class}, (p, m, a) -> null);
		assertThrows(UiException.class, () -> new Searchbox<Object>().setModel((ListModel<Object>) plain));
	}
}
