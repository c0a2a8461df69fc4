package com.alrarix.tools.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.alrarix.tools.utils.collect.Block;

/**
 * DOM helpers: child elements, and a parser that dispatches each element to a method named after
 * it.
 */
public final class DOMUtil {

	private DOMUtil() {
	}

	/** The child elements of an element, in document order. */
	public static Iterable<Element> elements(Element parent) {
		List<Element> result = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				result.add((Element) n);
			}
		}
		return result;
	}

	/** The child elements with the given tag name, in document order. */
	public static Iterable<Element> getElements(Element parent, String tagName) {
		List<Element> result = new ArrayList<>();
		for (Element next : elements(parent)) {
			if (tagName.equals(next.getNodeName())) {
				result.add(next);
			}
		}
		return result;
	}

	/**
	 * A block that passes each element to the handler's method <code>caseName(Element)</code>,
	 * the name being the element's tag in camel case: &lt;library-path&gt; goes to
	 * <code>caseLibraryPath</code>. Elements without such a method are skipped. The methods may be
	 * private.
	 */
	public static Block<Element> switchParser(final Object handler) {
		final Map<String, Method> cases = new HashMap<>();
		for (Class<?> c = handler.getClass(); c != null; c = c.getSuperclass()) {
			for (Method next : c.getDeclaredMethods()) {
				Class<?>[] types = next.getParameterTypes();
				if (next.getName().startsWith("case") && types.length == 1 && types[0] == Element.class //$NON-NLS-1$
						&& !cases.containsKey(next.getName())) {
					next.setAccessible(true);
					cases.put(next.getName(), next);
				}
			}
		}
		return new Block<Element>() {
			@Override
			public void apply(Element input) {
				Method method = cases.get(caseName(input.getNodeName()));
				if (method != null) {
					try {
						method.invoke(handler, input);
					} catch (InvocationTargetException e) {
						Throwable cause = e.getCause();
						throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		};
	}

	private static String caseName(String tag) {
		StringBuilder result = new StringBuilder("case"); //$NON-NLS-1$
		boolean upper = true;
		for (char c : tag.toCharArray()) {
			if (c == '-' || c == '_' || c == '.' || c == ':') {
				upper = true;
			} else {
				result.append(upper ? Character.toUpperCase(c) : c);
				upper = false;
			}
		}
		return result.toString();
	}
}
