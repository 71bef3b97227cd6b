// Stand-in for the host framework's Fields: reads and writes bean properties (getter/setter, else a public field),
// also along a dotted path such as person.address.city.
package org.zkoss.lang.reflect;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;

public class Fields {
	public static Object get(Object obj, String name) throws NoSuchMethodException {
		PropertyDescriptor pd = property(obj.getClass(), name);
		if (pd != null && pd.getReadMethod() != null)
			return invoke(pd.getReadMethod(), obj);
		Field fld = field(obj.getClass(), name);
		try {
			if (fld != null)
				return fld.get(obj);
		} catch (IllegalAccessException ex) {
			throw new IllegalStateException(ex);
		}
		throw new NoSuchMethodException(obj.getClass().getName() + ": no readable " + name);
	}

	public static void set(Object obj, String name, Object val, boolean autoConvert) throws NoSuchMethodException {
		PropertyDescriptor pd = property(obj.getClass(), name);
		if (pd != null && pd.getWriteMethod() != null) {
			invoke(pd.getWriteMethod(), obj, autoConvert ? coerce(val, pd.getPropertyType()) : val);
			return;
		}
		Field fld = field(obj.getClass(), name);
		if (fld == null || Modifier.isFinal(fld.getModifiers()))
			throw new NoSuchMethodException(obj.getClass().getName() + ": no writable " + name);
		try {
			fld.set(obj, autoConvert ? coerce(val, fld.getType()) : val);
		} catch (IllegalAccessException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** Returns the declared type of a property of the class, or null if it has none. */
	public static Class<?> getType(Class<?> cls, String name) {
		PropertyDescriptor pd = property(cls, name);
		if (pd != null)
			return pd.getPropertyType();
		Field fld = field(cls, name);
		return fld != null ? fld.getType() : null;
	}

	public static Object getByCompound(Object obj, String name) throws NoSuchMethodException {
		for (String part : name.split("\\.")) {
			if (obj == null)
				return null;
			obj = get(obj, part);
		}
		return obj;
	}

	public static void setByCompound(Object obj, String name, Object val, boolean autoConvert) throws NoSuchMethodException {
		int j = name.lastIndexOf('.');
		Object base = j < 0 ? obj : getByCompound(obj, name.substring(0, j));
		if (base == null)
			throw new NoSuchMethodException("null base for " + name);
		set(base, name.substring(j + 1), val, autoConvert);
	}

	/** Converts a value to the given type: strings, numbers, booleans and characters; other values must fit already. */
	public static Object coerce(Object val, Class<?> type) {
		Class<?> t = type.isPrimitive() ? MethodType.methodType(type).wrap().returnType() : type;
		if (val == null || t.isInstance(val))
			return val;
		if (t == String.class)
			return val.toString();
		String s = val.toString().trim();
		if (t == Boolean.class)
			return Boolean.valueOf(s);
		if (t == Character.class && s.length() == 1)
			return s.charAt(0);
		if (Number.class.isAssignableFrom(t)) {
			BigDecimal n = new BigDecimal(s);
			if (t == Integer.class) return n.intValueExact();
			if (t == Long.class) return n.longValueExact();
			if (t == Double.class) return n.doubleValue();
			if (t == Float.class) return n.floatValue();
			if (t == Short.class) return n.shortValueExact();
			if (t == Byte.class) return n.byteValueExact();
			if (t == BigInteger.class) return n.toBigIntegerExact();
			if (t == BigDecimal.class || t == Number.class) return n;
		}
		throw new ClassCastException("Cannot convert " + val.getClass().getName() + " to " + type.getName());
	}

	private static Object invoke(Method m, Object obj, Object... args) {
		try {
			return m.invoke(obj, args);
		} catch (InvocationTargetException ex) {
			Throwable t = ex.getCause();
			throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
		} catch (IllegalAccessException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static PropertyDescriptor property(Class<?> cls, String name) {
		try {
			for (PropertyDescriptor pd : Introspector.getBeanInfo(cls).getPropertyDescriptors())
				if (pd.getName().equals(name))
					return pd;
		} catch (IntrospectionException ex) {
			// no bean info: fall back to fields
		}
		return null;
	}

	private static Field field(Class<?> cls, String name) {
		try {
			return cls.getField(name);
		} catch (NoSuchFieldException ex) {
			return null;
		}
	}
}
