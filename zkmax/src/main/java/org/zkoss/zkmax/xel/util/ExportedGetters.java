package org.zkoss.zkmax.xel.util;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.zkoss.lang.Classes;

/**
 * This class helps check the exported getters, which means the
 * declaring class for getters should be in a package exported to this
 * module. Getters are only looked up for classes whose own package is not
 * exported.
 */
public final class ExportedGetters {
	/**
	 * Per-class cache of property name to a public getter whose declaring class is in a package
	 * exported to this module; computed once per class.
	 */
	private static final ClassValue<Map<String, Method>> GETTERS =
		new ClassValue<Map<String, Method>>() {
			@Override
			protected Map<String, Method> computeValue(Class<?> type) {
				final Map<String, Method> getters = new HashMap<>();
				try {
					for (PropertyDescriptor pd :
						Introspector.getBeanInfo(type).getPropertyDescriptors()) {
						// Properties without a read method, or whose getter is only reachable
						// through a non-exported declaring class, are left out of the map.
						final Method getter =
							pd.getReadMethod() != null ?
								ExportedGetters.findExported(type, pd.getReadMethod().getName()) : null;
						if (getter != null) {
							getters.put(pd.getName(), getter);
						}
					}
				} catch (IntrospectionException e) { // ignore
				}
				// On an introspection failure the map may be empty or partial, so lookups simply
				// return null.
				return getters;
			}
		};

	private ExportedGetters() {
	}

	public static Method getReadMethod(Class<?> cls, String property) {
		// Returns null for classes whose own package is already exported, so callers use ordinary
		// access for them.
		return isExported(cls) ? null : GETTERS.get(cls).get(property);
	}

	private static boolean isExported(Class<?> cls) {
		return cls.getModule()
			.isExported(cls.getPackageName(),
				ExportedGetters.class.getModule());
	}

	private static Method findExported(Class<?> type, String name) {
		try {
			final Method m = Classes.getMethodInPublic(type, name, null);
			// A public method found through a non-exported class is only usable if some exported
			// supertype declares it.
			return isExported(m.getDeclaringClass()) ? m : null;
		} catch (NoSuchMethodException ex) {
			return null;
		}
	}
}
