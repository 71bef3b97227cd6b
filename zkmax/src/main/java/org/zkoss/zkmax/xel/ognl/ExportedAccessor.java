/*
 * Wraps OGNL's property and method accessors so that, under a ResolverProxy root, getters and
 * methods can still be called on objects whose class the OGNL module cannot reach. For such a
 * target, the member OGNL would pick is swapped for an equivalent public method on an exported
 * superclass or interface. In every other case the wrapped accessor handles the call. Reachability
 * and swaps are cached per class.
 */
package org.zkoss.zkmax.xel.ognl;

import java.beans.IntrospectionException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ognl.MethodAccessor;
import ognl.MethodFailedException;
import ognl.OgnlContext;
import ognl.OgnlException;
import ognl.OgnlRuntime;
import ognl.PropertyAccessor;

/**
 * The note to maintain this class:
 *
 * Method {@link #applies(Map, Object)} is the central piece to apply OGNL to a particular class,
 * in which the variable REACHABLE is used for cache.
 * This method is used in {@link #getProperty(Map, Object, Object)}
 * and {@link #callMethod(Map, Object, String, Object[])}.
 */
class ExportedAccessor implements PropertyAccessor, MethodAccessor {

    /**
     * Every open and export test below asks whether a package is visible to this module.
     */
    private static final Module OGNL = OgnlRuntime.class.getModule();

    private static final ClassValue<Boolean> REACHABLE = new ClassValue<>() {
        // Recursion goes through get, so each supertype's answer is cached too. The chain ends at
        // a class with no superclass, which counts as reachable. Example: a non-public class in an
        // exported package that is not opened fails the first test and is unreachable, whatever it
        // implements.
        protected Boolean computeValue(Class<?> cls) {
            // a class is reachable by OGNL only if it is open to OGNL or public and exported,
            // and so are all of its superclasses and interfaces
            if (!isOpen(cls) && !isExportedPublic(cls))
                return false;

            for (var ifc : cls.getInterfaces())
                if (!get(ifc)) return false;

            final Class<?> sup = cls.getSuperclass();
            return sup == null || get(sup);
        }
    };

    // Cache the original method with its exported by another method,
    // if it is not directly invocable
    private static final ClassValue<Map<Method, Method>> EXPORTED = new ClassValue<>() {
        // Holds the replacement for each method, or the method itself when none exists, because a
        // ConcurrentHashMap cannot hold null.
        @Override
        protected Map<Method, Method> computeValue(Class<?> type) {
            return new ConcurrentHashMap<>();
        }
    };

    private final PropertyAccessor _prop;
    private final MethodAccessor _method;

    ExportedAccessor(PropertyAccessor prop, MethodAccessor method) {
        _prop = prop;
        _method = method;
    }

    @Override
    public Object getProperty(Map context, Object target, Object name) throws OgnlException {
        if (applies(context, target)) {
            final String prop = name.toString();
            Method m;
            try {
                m = OgnlRuntime.getGetMethod((OgnlContext)context, target.getClass(), prop);
            } catch (IntrospectionException ex) {
                throw new OgnlException(prop, ex);
            }

            // exported gives null when the getter is already invocable, which leaves it to the
            // wrapped accessor below.
            final Method pub = m != null ? exported(target.getClass(), m): null;
            // The replacement still goes through the context's member-access policy. If access is
            // refused, evaluation falls through to the wrapped accessor.
            if (pub != null && ((OgnlContext) context).getMemberAccess()
                    .isAccessible(context, target, pub, prop))
                try {
                    return OgnlRuntime.invokeMethod(target, pub, OgnlRuntime.NoArguments);
                } catch (InvocationTargetException ex) {
                    throw new OgnlException(prop, ex.getTargetException());
                } catch (IllegalAccessException ex) {
                    throw new OgnlException(prop, ex);
                }
        }
        return _prop.getProperty(context, target, name);
    }

    @Override
    public void setProperty(Map context, Object target, Object name, Object value)
            throws OgnlException {
        _prop.setProperty(context, target, name, value);
    }
    @Override
    public String getSourceAccessor(OgnlContext context, Object target, Object index) {
        return _prop.getSourceAccessor(context, target, index);
    }
    @Override
    public String getSourceSetter(OgnlContext context, Object target, Object index) {
        return _prop.getSourceSetter(context, target, index);
    }

    @Override
    public Object callStaticMethod(Map context, Class targetClass, String methodName, Object[] args)
            throws MethodFailedException {
        return _method.callStaticMethod(context, targetClass, methodName, args);
    }
    @Override
    public Object callMethod(Map context, Object target, String methodName, Object[] args) throws MethodFailedException {
        if (applies(context, target)) {
            final List methods = OgnlRuntime.getMethods(target.getClass(), methodName, false);
            // OGNL picks the overload from the run-time args as usual; the fresh array receives
            // the converted arguments.
            final Method m = methods == null ? null:
                    OgnlRuntime.getAppropriateMethod((OgnlContext)context, target, target, null,
                            methodName, methods, args, new Object[args.length]);
            final Method pub = m != null ? exported(target.getClass(), m) : null;
            // Only the replacement is offered, so OGNL converts the args against that single
            // method.
            if (pub != null)
                return OgnlRuntime.callAppropriateMethod((OgnlContext)context, target, target,
                        methodName, null, Collections.singletonList(pub), args);
        }
        return _method.callMethod(context, target, methodName, args);
    }

    private static boolean applies(Map context, Object target) {
        final Object root = ((OgnlContext)context).getRoot();
        // The root is matched by class name, so a ResolverProxy from any class loader qualifies.
        // Classes in an unnamed module count as reachable, since an unnamed module opens all its
        // packages.
        return target != null && root != null
                && root.getClass().getName().equals(ResolverProxy.class.getName())
                // check if the specified object can not be invoked by OGNL
                && !REACHABLE.get(target.getClass());
    }

    private static Method exported(Class<?> cls, Method m) {
        if (isInvocable(m) // already accessible
                || ClassLoader.class.isAssignableFrom(m.getDeclaringClass()))
            return null;

        // The search runs once per class and method, and later calls reuse the cached result.
        final Method pub = EXPORTED.get(cls).computeIfAbsent(m, k -> {
            final Method x = findExported(cls, k);
            return x != null ? x: k;
        });
        // Equality with m means the search found no replacement.
        return pub.equals(m) ? null: pub;
    }
    private static Method findExported(Class<?> cls, Method m) {
        // The class comes first, then its interfaces depth first, then the superclass, so the
        // nearest exported declaration wins. getMethod also returns inherited methods, so
        // isInvocable checks their declaring class again. Static matches are skipped because the
        // call has an instance target.
        for (; cls != null; cls = cls.getSuperclass()) {
            if (isExportedPublic(cls)) {
                try {
                    final Method pub = cls.getMethod(m.getName(), m.getParameterTypes());
                    if (isInvocable(pub) && !Modifier.isStatic(pub.getModifiers()))
                        return pub;
                } catch (NoSuchMethodException ex) { //ignore
                }
            }
            for (Class<?> ifc: cls.getInterfaces()) {
                final Method pub = findExported(ifc, m);
                if (pub != null) return pub;
            }
        }
        return null;
    }
    /**
     * && binds tighter than ||. A method in an open package qualifies whatever its modifiers;
     * otherwise the method and its class must both be public and the package exported to OGNL.
     */
    private static boolean isInvocable(Method m) {
        final Class<?> cls = m.getDeclaringClass();
        return isOpen(cls)
                ||  Modifier.isPublic(m.getModifiers()) && isExportedPublic(cls);
    }
    private static boolean isOpen(Class<?> cls) {
        return cls.getModule().isOpen(cls.getPackageName(), OGNL);
    }
    private static boolean isExportedPublic(Class<?> cls) {
        return Modifier.isPublic(cls.getModifiers())
                && cls.getModule().isExported(cls.getPackageName(), OGNL);
    }
}
