/*
 * Checks DefaultTristateTreeModel on a tree where R holds A, A holds A1, A2 and B, and B holds B1
 * and B2. Selecting a node selects its subtree. Ancestors with only some descendants selected are
 * marked partial. The partial-path calls behave like a set, a clone keeps partial marks of its
 * own, and single selection is refused. states prints each node's mark in the fixed order A, A1,
 * A2, B, B1, B2.
 */
package org.zkoss.zkmax.zul;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.zkoss.zul.DefaultTreeNode;
import org.zkoss.zul.TreeNode;

class DefaultTristateTreeModelTest {
	private final TreeNode<Object> a1 = new DefaultTreeNode<>("A1"), a2 = new DefaultTreeNode<>("A2"),
		b1 = new DefaultTreeNode<>("B1"), b2 = new DefaultTreeNode<>("B2");
	private final TreeNode<Object> b = new DefaultTreeNode<>("B", List.of(b1, b2)),
		a = new DefaultTreeNode<>("A", List.of(a1, a2, b));
	private final DefaultTristateTreeModel<Object> model =
		new DefaultTristateTreeModel<>(new DefaultTreeNode<>("R", List.of(a)));

	/** The state of each node: + selected, ~ partial, - unselected. */
	private String states() {
		final StringBuilder sb = new StringBuilder();
		for (TreeNode<Object> n : List.of(a, a1, a2, b, b1, b2))
			sb.append(n.getData()).append(model.isSelected(n) ? "+" : model.isPartial(n) ? "~" : "-").append(' ');
		return sb.toString().trim();
	}

	@Test
	void keepsPartialMarksThroughSelections() {
		model.setMultiple(true);
		final List<Integer> types = new ArrayList<>();
		model.addTreeDataListener(e -> types.add(e.getType()));

		model.addToSelection(b);
		// Selecting B also selects B1 and B2. A has only some selected descendants, so it becomes
		// partial.
		assertEquals("A~ A1- A2- B+ B1+ B2+", states());
		assertEquals(Set.of(a), model.getPartials());
		assertTrue(types.contains(8), "partial changes are told with type 8");

		model.addToSelection(a1);
		model.addToSelection(a2);
		// Once A1, A2 and B are all selected, A becomes selected and no partial marks remain.
		assertEquals("A+ A1+ A2+ B+ B1+ B2+", states());
		assertEquals(0, model.getPartialPaths().length);

		model.removeFromSelection(b2);
		// Unselecting B2 unselects B and marks both B and A partial.
		assertEquals("A~ A1+ A2+ B~ B1+ B2-", states());
		// Path {0, 2} is B: A is child 0 of R, and B is child 2 of A.
		assertArrayEquals(new int[] {0, 2}, model.getPartialPath(), "the first marked");
		assertTrue(model.isPathPartial(new int[] {0}));

		final DefaultTristateTreeModel<?> clone = (DefaultTristateTreeModel<?>) model.clone();
		model.removeFromSelection(b1);
		// With B1 gone as well, B loses its partial mark. A stays partial because A1 and A2 are
		// still selected.
		assertEquals("A~ A1+ A2+ B- B1- B2-", states());
		assertTrue(clone.isPathPartial(new int[] {0, 2}), "the clone keeps its own partial marks");

		// clearing the partial marks leaves the selection as it is
		types.clear();
		model.clearPartial();
		assertEquals("A- A1+ A2+ B- B1- B2-", states());
		assertEquals(Set.of(a1, a2), model.getSelection());
		assertEquals(List.of(8), types);
	}

	@Test
	void partialPathCalls() {
		// Adds A {0} and B {0, 2}. Adding {0} again returns false because it is already marked.
		assertTrue(model.addPartialPaths(new int[][] {{0}, {0, 2}}));
		assertFalse(model.addPartialPath(new int[] {0}));
		assertEquals(2, model.getPartialPaths().length);
		assertTrue(model.removePartialPath(new int[] {0, 2}));
		// Removing {0, 1}, which is not marked, returns false, so only A stays partial.
		assertFalse(model.removePartialPaths(new int[][] {{0, 1}}));
		assertEquals(Set.of(a), model.getPartials());
	}

	@Test
	void refusesSingleSelection() {
		assertThrows(IllegalArgumentException.class, () -> model.setMultiple(false));
	}
}
