/*
 * Runs a Fragment under a Binder whose view model is Vm. The fragment's name and person properties
 * are bound to vm.name and vm.person. Its src supplies HTML whose @command markers call Vm
 * methods. Client requests then update properties, run commands and recover offline data. compose
 * sets this up and returns the root's render. click sends an onClick carrying a command name and
 * its arguments.
 */
package org.zkoss.zkmax.zul;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zkoss.bind.Binder;
import org.zkoss.zk.ui.AbstractComponent;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.MouseEvent;
import org.zkoss.zk.ui.impl.SimpleHost;
import org.zkoss.zkmax.zul.event.OfflineRecoverEvent;
import org.zkoss.zul.Label;

/** Fragment under a binder: bound property, client updates, commands and offline recovery. */
class FragmentTest {
	private final SimpleHost host = new SimpleHost();
	private final Vm vm = new Vm();
	private final AbstractComponent root = new AbstractComponent();
	private final Fragment frag = new Fragment();

	/**
	 * A plain bean with a public field, bound as a nested object and sent to the client as JSON.
	 */
	public static class Person {
		public String name;
	}

	/**
	 * Records what the commands did, so tests can count which ones ran and with what arguments.
	 */
	public static class Vm {
		private String name = "Ann";
		private Person person = new Person();
		/**
		 * One entry per save call, holding the argument map the command passed.
		 */
		final List<Map<String, Object>> saved = new ArrayList<>();
		int cleared;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Person getPerson() {
			return person;
		}

		public void setPerson(Person person) {
			this.person = person;
		}

		public void save(Map<String, Object> args) {
			saved.add(args);
		}

		public void clear() {
			cleared++;
		}

		/**
		 * Read by the load bindings in savedPropertyReloadsTheBindingsThatReadIt, once with
		 * vm.name and once with a literal.
		 */
		public String greet(String name) {
			return "Hello, " + name;
		}
	}

	@AfterEach
	void close() {
		host.close();
	}

	/** The fragment as a page builds it: name="@bind(vm.name)" and src, then the binder on the root. */
	private Map<String, Object> compose() {
		root.appendChild(frag);
		frag.addAnnotation("name", "bind", Map.of("value", new String[] {"vm.name"}));
		frag.addAnnotation("person", "bind", Map.of("value", new String[] {"vm.person"}));
		frag.setSrc("web/fragment.html");
		// Annotations and src are set before the binder is created. loadComponent then fills the
		// fragment with the view model's current values.
		new Binder(root, "vm", vm).loadComponent(root);
		return host.render(root);
	}

	private void click(String command, Map<String, Object> args) {
		host.request(frag, "onClick", Map.of("commandMethod", command, "eventType", "MouseEvent", "args", args));
	}

	@Test
	void bindsPropertiesCommandsAndRecovery() {
		final Map<?, ?> out = (Map<?, ?>) ((List<?>) compose().get("$children")).get(0);
		// The content holds the HTML read from src, @command markers included.
		assertTrue(((String) out.get("content")).contains("@command('save', note=n, e=event)"));
		// vueData is the bound properties as JSON, and person's unset name stays null.
		assertEquals("{\"name\":\"Ann\",\"person\":{\"name\":null}}", out.get("vueData"));

		// The person value arrives as a JSON string and is written into vm.person field by field.
		// The name goes to both the fragment and the view model.
		host.request(frag, "updateProp", Map.of("name", "Bob", "person", "{\"name\":\"Dee\"}"));
		assertEquals("Bob", frag.getDynamicProperty("name"));
		assertEquals("Bob", vm.getName());
		assertEquals("Dee", vm.getPerson().name);
		// Values that came from the client are not sent back to it.
		assertTrue(host.smartUpdates(frag).isEmpty());

		click("save", Map.of("note", "hi"));
		assertEquals(1, vm.saved.size());
		assertEquals("hi", vm.saved.get(0).get("note"));
		// The e=event argument receives the MouseEvent named by eventType.
		assertInstanceOf(MouseEvent.class, vm.saved.get(0).get("e"));
		click("clear", Map.of());
		assertEquals(1, vm.cleared);

		final List<Event> recovered = new ArrayList<>();
		frag.addEventListener("onRecover", recovered::add);
		// The name value is itself JSON text, "\"Cy\"" inside the outer object, and it is decoded
		// once more to Cy.
		host.request(frag, "onRecover", Map.of("data", "{\"name\":\"\\\"Cy\\\"\"}"));
		assertEquals("Cy", vm.getName());
		assertSame(vm, ((OfflineRecoverEvent) recovered.get(0)).getViewModelProxy());
		assertSame(frag, recovered.get(0).getTarget());
	}

	@Test
	void savedPropertyReloadsTheBindingsThatReadIt() {
		final Label greeting = new Label(), other = new Label();
		root.appendChild(greeting);
		root.appendChild(other);
		greeting.addAnnotation("value", "load", Map.of("value", new String[] {"vm.greet(vm.name)"}));
		other.addAnnotation("value", "load", Map.of("value", new String[] {"vm.greet('Zed')"}));
		compose();
		assertEquals("Hello, Ann", greeting.getValue());
		host.request(frag, "updateProp", Map.of("name", "Cleo"));
		// Only bindings that read vm.name reload. The greeting gets "Hello, Cleo", while the
		// binding with a literal argument sends nothing.
		assertEquals(Map.of("value", "Hello, Cleo"), host.smartUpdates(greeting));
		assertTrue(host.smartUpdates(other).isEmpty());
		assertTrue(host.smartUpdates(frag).isEmpty());
	}

	@Test
	void replacedContentRebindsEachCommandOnceWithItsArguments() {
		compose();
		// New content invalidates the fragment. Two elements carrying the same command still lead
		// to one save per click.
		frag.setContent("<button @click=\"@command('save', note=n)\"/><a @click=\"@command('save', note=n)\"/>");
		assertTrue(host.getExecution().getInvalidated().contains(frag));
		click("save", Map.of("note", "again"));
		assertEquals(1, vm.saved.size());
		assertEquals("again", vm.saved.get(0).get("note"));
	}

	@Test
	void ignoresInvalidCommandName() {
		compose();
		// A command sent under any event name other than onClick is ignored.
		host.request(frag, "save", Map.of("commandMethod", "save", "args", Map.of("note", "x")));
		assertTrue(vm.saved.isEmpty());
	}

	@Test
	void refusesMissingSrc() {
		final UiException ex = assertThrows(UiException.class, () -> frag.setSrc("web/missing.html"));
		// The error message names the missing path with a leading slash.
		assertTrue(ex.getMessage().contains("/web/missing.html"));
	}
}
