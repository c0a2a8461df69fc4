/*
 * Provides the EMF plugin singleton for the app descriptor model, plus static helpers used across
 * it: console tracing, localized message lookup, null-safe checks and lazy iterable concatenation.
 * Tracing uses two static flags. General tracing starts on and bbtxml tracing starts off until the
 * Eclipse runtime constructs Implementation. That constructor records itself as the resource
 * locator and resets both flags from the platform debug options. Message lookup goes through
 * INSTANCE, which resolves strings via that locator.
 */
package com.alrarix.tools.bbt.appdescriptor.internal;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.EMFPlugin;
import org.eclipse.emf.common.util.ResourceLocator;

public final class AppDescriptorModelPlugin extends EMFPlugin {

    /**
     * Context key for bbtxml tracing. Callers must pass this very object, because
     * isTracing(Object) compares by identity, so an equal but different string does not enable it.
     */
    public static final Object CTX_BBTXML = "bbtxml";

    private static boolean tracing = true;

    private static boolean tracingBBTXML = false;

    public static final AppDescriptorModelPlugin INSTANCE = new AppDescriptorModelPlugin();

    private static AppDescriptorModelPlugin.Implementation plugin;

    public static boolean isTracing() {
        return tracing;
    }

    private static boolean isTracing(Object context) {
        if (context == CTX_BBTXML && tracingBBTXML)
            return true;
        return false;
    }

    public static void trace(Object trace) {
        if (tracing) {
            System.out.println(trace);
        }
    }

    public static void tracef(String traceFormat, Object... arg) {
        if (tracing) {
            System.out.println(String.format(traceFormat, arg));
        }
    }

    public static void trace(Object context, String trace) {
        if (isTracing(context)) {
            System.out.println(trace);
        }
    }

    public static void tracef(Object context, String traceFormat, Object... arg) {
        if (isTracing(context)) {
            System.out.println(String.format(traceFormat, arg));
        }
    }

    public AppDescriptorModelPlugin() {
        super(new ResourceLocator[] {});
    }

    @Override
    public ResourceLocator getPluginResourceLocator() {
        return AppDescriptorModelPlugin.plugin;
    }

    public static AppDescriptorModelPlugin.Implementation getPlugin() {
        return AppDescriptorModelPlugin.plugin;
    }

    /**
     * Retrieves the localized value for the given key and substitutes the given
     * substitutions for special placeholders.
     * @param key The key of the localized string in the plugin's resources
     * @param substitutions items to be substituted for placeholders in the string value
     * @return a string value
     */
    public static String nls(String key, Object... substitutions) {
        return AppDescriptorModelPlugin.INSTANCE.getString(key, substitutions);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean equal(Object o1, Object o2) {
        // Null-safe equality: two nulls are equal, a single null equals nothing, and otherwise
        // o1.equals(o2) decides.
        return o1 == null ? o2 == null : o2 == null ? false : o1.equals(o2);
    }

    public static <E> Iterable<? extends E> concat(Iterable<? extends E> iterable1, Iterable<? extends E> iterable2) {
        return concat(Arrays.asList(iterable1, iterable2));
    }

    public static <E> Iterable<? extends E> concat(Iterable<? extends E> iterable1, Iterable<? extends E> iterable2,
            Iterable<? extends E> iterable3) {
        return concat(Arrays.asList(iterable1, iterable2, iterable3));
    }

    /**
     * Returns a lazy view with nothing copied; each iterator walks the given iterables in order
     * and skips empty ones.
     */
    public static <E> Iterable<? extends E> concat(
            final Iterable<? extends Iterable<? extends E>> iterables) {
        return new Iterable<E>() {
            public Iterator<E> iterator() {
                return new Iterator<E>() {
                    private final Iterator<? extends Iterable<? extends E>> queue = iterables
                            .iterator();

                    private Iterator<? extends E> iter;

                    public boolean hasNext() {
                        // Moves past exhausted or empty iterables until one has an element or the
                        // queue runs out; for example, [[], [x]] skips the empty list and reports
                        // x.
                        while ((iter == null || !iter.hasNext()) && queue.hasNext()) {
                            iter = queue.next().iterator();
                        }
                        if (iter != null && iter.hasNext())
                            return true;
                        return false;
                    }

                    // Does not move on to the next iterable itself, so hasNext must be called
                    // before each next; iter stays null until the first hasNext.
                    public E next() {
                        if (!iter.hasNext())
                            throw new NoSuchElementException();
                        return iter.next();
                    }

                    public void remove() {
                        if (iter != null)
                            iter.remove();
                    }
                };
            }
        };
    }

    /**
     * Returns the collection it was given, so calls can be chained; Collection contents are added
     * in bulk with addAll, other iterables one element at a time.
     */
    public static <E, C extends Collection<E>> C fill(C collection, Iterable<? extends E> contents) {
        if (!(contents instanceof Collection<?>)) {
            for (E next : contents) {
                collection.add(next);
            }
            return collection;
        } else {
            collection.addAll((Collection<? extends E>)contents);
            return collection;
        }
    }

    /**
     * The actual implementation of the Eclipse Plugin.
     */
    public static class Implementation extends EclipsePlugin {

        private static final String TRACE = "com.alrarix.tools.bbt.appdescriptor/debug";

        private static final String TRACE_BBTXML = TRACE + "/" + CTX_BBTXML;

        public Implementation() {
            super();
            plugin = this;
            // Boolean.valueOf gives true only for the text true, ignoring case, so a missing
            // option (null) keeps tracing off; tracing also needs the plugin to be in debug mode.
            tracing = isDebugging() && Boolean.valueOf(Platform.getDebugOption(TRACE));
            // The bbtxml option key ends in /debug/bbtxml, and it only takes effect when general
            // tracing is on.
            tracingBBTXML = tracing
                    && Boolean.valueOf(Platform.getDebugOption(TRACE_BBTXML));
        }
    }
}
