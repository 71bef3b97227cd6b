/*
 * Checks that OGNL expressions can reach members of objects whose runtime class sits in a package
 * that java.base does not export. The checks go through ExportedAccessor and ExportedGetters. The
 * first test installs ExportedAccessor for Object, built from the accessors OGNL had before. It
 * then reads a property and calls a method on a Path from the default file system. The second test
 * resolves a TimeZone getter to the public method declared on its exported supertype.
 */
package org.zkoss.zkmax.xel.ognl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import ognl.AbstractMemberAccess;
import ognl.Ognl;
import ognl.OgnlRuntime;

import org.zkoss.zkmax.xel.util.ExportedGetters;

class ExportedAccessorTest {
	@Test
	void readsAndCallsThroughExportedTypes() throws Exception {
		// The current accessors for Object must be read before the two setters below replace them.
		// Otherwise the new accessor would be built from itself.
		final ExportedAccessor accessor = new ExportedAccessor(OgnlRuntime.getPropertyAccessor(Object.class),
			OgnlRuntime.getMethodAccessor(Object.class));
		OgnlRuntime.setPropertyAccessor(Object.class, accessor);
		OgnlRuntime.setMethodAccessor(Object.class, accessor);
		final Path path = Paths.get("/tmp/zkmax/a.txt");
		// the default file system's Path class is in a package that java.base does not export
		assertNotEquals(Path.class, path.getClass());
		final ResolverProxy root = new ResolverProxy();
		// This member access lets only public members through, so every lookup has to end on a
		// public member.
		final Map context = Ognl.createDefaultContext(root, new AbstractMemberAccess() {
			public boolean isAccessible(Map ctx, Object target, Member member, String name) {
				return Modifier.isPublic(member.getModifiers());
			}
		});
		context.put("p", path);
		assertEquals(Paths.get("a.txt"), Ognl.getValue("#p.fileName", context, root));
		assertEquals(path.resolveSibling("b.txt"), Ognl.getValue("#p.resolveSibling('b.txt')", context, root));
		// The read method for fileName is reported as declared on the Path interface, not on the
		// runtime implementation class.
		assertEquals(Path.class, ExportedGetters.getReadMethod(path.getClass(), "fileName").getDeclaringClass());
	}

	@Test
	void getterOfAClassInAPackageNotExportedIsFoundOnItsExportedSupertype() throws Exception {
		final TimeZone tokyo = TimeZone.getTimeZone("Asia/Tokyo");
		assertNotEquals(TimeZone.class.getPackage(), tokyo.getClass().getPackage());
		final Method getter = ExportedGetters.getReadMethod(tokyo.getClass(), "rawOffset");
		assertEquals(TimeZone.class.getMethod("getRawOffset"), getter);
		// Asia/Tokyo is UTC+9, so the raw offset is 9 × 3600 × 1000 = 32400000 milliseconds.
		assertEquals(32400000, getter.invoke(tokyo));
	}
}
