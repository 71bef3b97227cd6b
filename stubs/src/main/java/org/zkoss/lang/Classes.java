/* Stand-in for the host framework's class utilities: reflection helpers that the project's code calls. */
package org.zkoss.lang;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class Classes {
	/** Creates an instance of the named class, loaded by the thread's context class loader, with its public no-arg constructor. */
	public static Object newInstanceByThread(String clsName) throws ClassNotFoundException, NoSuchMethodException,
			IllegalAccessException, InstantiationException, java.lang.reflect.InvocationTargetException {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null)
			cl = Classes.class.getClassLoader();
		return Class.forName(clsName, true, cl).getConstructor().newInstance();
	}

	/** Returns whether the class wraps a primitive type (Integer, Boolean...). */
	public static boolean isPrimitiveWrapper(Class<?> cls) {
		return cls == Boolean.class || cls == Byte.class || cls == Character.class || cls == Short.class
			|| cls == Integer.class || cls == Long.class || cls == Float.class || cls == Double.class;
	}

	/**
	 * Returns the public method of the given name and argument types, as declared by a public class or
	 * interface in an exported package that the class extends or implements (the class itself first).
	 * @param argTypes null for none
	 */
	public static Method getMethodInPublic(Class<?> cls, String name, Class<?>[] argTypes) throws NoSuchMethodException {
		final Method m = findInPublic(cls, name, argTypes);
		if (m == null)
			throw new NoSuchMethodException(cls.getName() + "." + name);
		return m;
	}

	private static Method findInPublic(Class<?> cls, String name, Class<?>[] argTypes) {
		if (Modifier.isPublic(cls.getModifiers()) && cls.getModule().isExported(cls.getPackageName())) {
			try {
				final Method m = cls.getMethod(name, argTypes);
				if (Modifier.isPublic(m.getDeclaringClass().getModifiers()))
					return m;
			} catch (NoSuchMethodException ex) {
				return null;
			}
		}
		for (Class<?> ifc : cls.getInterfaces()) {
			final Method m = findInPublic(ifc, name, argTypes);
			if (m != null)
				return m;
		}
		return cls.getSuperclass() != null ? findInPublic(cls.getSuperclass(), name, argTypes) : null;
	}
}
