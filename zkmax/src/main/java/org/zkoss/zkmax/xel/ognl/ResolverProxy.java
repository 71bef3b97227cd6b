package org.zkoss.zkmax.xel.ognl;

/**
 * The root object of an OGNL evaluation whose variables are resolved by the page;
 * {@link ExportedAccessor} applies only under such a root.
 */
class ResolverProxy {
}
