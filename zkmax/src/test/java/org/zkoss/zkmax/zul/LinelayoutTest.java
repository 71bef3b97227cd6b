/*
 * Drives a Linelayout on a SimpleHost. A list model is set, processEvents renders it into
 * Lineitems that each hold a Label, and labels() reads those labels back. That turns each model
 * change, renderer swap or template into a list of strings to compare. The last test checks scale
 * values and parent and child rules without a page, then renders a point image and fetches it back
 * as media.
 */
package org.zkoss.zkmax.zul;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zkoss.image.Image;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.impl.SimpleHost;
import org.zkoss.zk.ui.util.ForEachStatus;
import org.zkoss.zul.AbstractListModel;
import org.zkoss.zul.Label;
import org.zkoss.zul.ListModelList;

/** Linelayout with Lineitems: a model rendered by the default renderer, a LineitemRenderer or the "model" template. */
class LinelayoutTest {
	private final SimpleHost host = new SimpleHost();

	@AfterEach
	void close() {
		host.close();
	}

	static List<String> labels(Linelayout ll) {
		// Every child is expected to be a Lineitem whose first child is a Label. Anything else
		// fails the cast.
		return ll.getChildren().stream().map(c -> ((Label) c.getFirstChild()).getValue()).toList();
	}

	@Test
	void rendersModelAndItsChanges() {
		final ListModelList<String> model = new ListModelList<>("a", "b", "c");
		final Linelayout ll = host.attach(new Linelayout());
		ll.setModel(model);
		// Rendering of the model happens only once the queued events run.
		host.processEvents();
		assertEquals(List.of("a", "b", "c"), labels(ll));

		model.add("d");
		model.remove("a");
		host.processEvents();
		// An add and a remove in one batch: a is gone and d follows c.
		assertEquals(List.of("b", "c", "d"), labels(ll));
		final Component first = ll.getFirstChild();
		model.addToSelection("c");
		host.processEvents();
		assertSame(first, ll.getFirstChild(), "a selection change renders nothing");

		// The new renderer prefixes each label with its index and marks odd indexes opposite, so
		// item 1 ("1c") is the opposite one.
		ll.setLineitemRenderer((LineitemRenderer<String>) (item, data, index) -> {
			item.setOpposite(index % 2 == 1);
			new Label(index + data).setParent(item);
		});
		host.processEvents();
		assertEquals(List.of("0b", "1c", "2d"), labels(ll));
		assertTrue(((Lineitem) ll.getChildren().get(1)).isOpposite());

		ll.setModel(null);
		// A null model clears the children at once, without processing events.
		assertTrue(ll.getChildren().isEmpty());

		ll.setModel(new AbstractListModel<String>() { // any list model
			public String getElementAt(int index) {
				// Index 0 gives "p" and 1 gives "q". The renderer set above still applies, giving
				// "0p" and "1q".
				return "pq".substring(index, index + 1);
			}

			public int getSize() {
				return 2;
			}
		});
		host.processEvents();
		assertEquals(List.of("0p", "1q"), labels(ll));
	}

	@Test
	void rendersModelTemplate() {
		final Linelayout ll = host.attach(new Linelayout());
		ll.setTemplate("model", (parent, before, resolver, composer) -> {
			final ForEachStatus st = (ForEachStatus) resolver.resolveVariable("forEachStatus");
			final Lineitem item = new Lineitem();
			// forEachStatus marks the last element, so only "y" gets the "!".
			new Label(resolver.resolveVariable("each") + (st.isLast() ? "!" : "")).setParent(item);
			parent.insertBefore(item, before);
			return new Component[] {item};
		});
		ll.setModel(new ListModelList<>("x", "y"));
		host.processEvents();
		assertEquals(List.of("x", "y!"), labels(ll));

		// A template that creates no component makes the next rendering fail with UiException.
		// Setting the same model again triggers that rendering.
		ll.setTemplate("model", (parent, before, resolver, composer) -> new Component[0]);
		ll.setModel(ll.getModel());
		assertThrows(UiException.class, host::processEvents);
	}

	@Test
	void checksScalesParentsAndChildren() {
		final Linelayout ll = new Linelayout();
		// Zero is accepted as a scale, a negative one is refused.
		ll.setFirstScale(0);
		assertThrows(WrongValueException.class, () -> ll.setLastScale(-1));
		assertThrows(UiException.class, () -> new Label().setParent(ll));
		// A Lineitem is refused under a Video, and the Linelayout refuses a Label.
		assertThrows(UiException.class, () -> new Lineitem().setParent(new Video()));

		final Lineitem item = new Lineitem();
		item.setParent(ll);
		new Label("1").setParent(item);
		new Label("2").setParent(item);
		// A Lineitem takes two children at most, so the third Label is refused.
		assertThrows(UiException.class, () -> new Label("3").setParent(item));

		item.setPointImageContent(CropperTest.drawn());
		final List<?> rendered = (List<?>) host.render(ll).get("$children");
		final String uri = (String) ((Map<?, ?>) rendered.get(0)).get("pointImageSrc");
		// The rendered pointImageSrc is a media URI the host resolves back to the image, which is
		// 30 pixels high.
		assertEquals(30, ((Image) host.media(uri)).getHeight());
	}
}
