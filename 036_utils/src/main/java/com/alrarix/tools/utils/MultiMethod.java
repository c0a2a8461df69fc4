package com.alrarix.tools.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.primitives.Primitives;

/**
 * The overloads of a method with a given name and number of parameters, dispatched on the run-time
 * types of the arguments: each call runs the most specific overload that accepts them.
 */
public class MultiMethod {

	private final List<Method> methods = new ArrayList<>();
	private final String name;

	private MultiMethod(Class<?> type, String name, int arity) {
		this.name = name;
		// getMethods yields public methods, inherited ones included.
		for (Method next : type.getMethods()) {
			add(next, arity);
		}
		// Walks the superclasses for non-public methods; public ones are skipped because
		// getMethods already added them.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Method next : c.getDeclaredMethods()) {
				if (!Modifier.isPublic(next.getModifiers())) {
					add(next, arity);
				}
			}
		}
		// A name or arity with no match fails here rather than on the first call.
		if (methods.isEmpty()) {
			throw new IllegalArgumentException("No method " + name + " with " + arity + " parameters in " + type.getName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	private void add(Method method, int arity) {
		if (method.getName().equals(name) && method.getParameterCount() == arity) {
			// Needed to invoke private and package-private overloads.
			method.setAccessible(true);
			methods.add(method);
		}
	}

	/** The overloads declared by or inherited into a type. */
	public static MultiMethod on(Class<?> type, String name, int arity) {
		return new MultiMethod(type, name, arity);
	}

	/** The overloads of an object's own class. */
	public static MultiMethod on(Object target, String name, int arity) {
		return new MultiMethod(target.getClass(), name, arity);
	}

	/**
	 * Invokes the most specific overload accepting the arguments.
	 *
	 * @throws IllegalArgumentException when no overload accepts them
	 */
	private Object invoke(Object receiver, Object... args) {
		Method best = null;
		for (Method next : methods) {
			// A later overload replaces the best only when each of its parameter types is
			// assignable to the best's. Of two unrelated overloads, the one met first stays.
			if (accepts(next, args) && (best == null || moreSpecific(next, best))) {
				best = next;
			}
		}
		if (best == null) {
			throw new IllegalArgumentException("No " + name + " overload accepts the arguments"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		try {
			// Static overloads are called without a receiver.
			return best.invoke(Modifier.isStatic(best.getModifiers()) ? null : receiver, args);
		} catch (InvocationTargetException e) {
			// The overload's own unchecked exceptions and errors reach the caller unwrapped;
			// checked ones are wrapped.
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new IllegalStateException(cause);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A function invoking the one-argument overloads on the receiver. */
	public <F, T> Function<F, T> toFunction(final Object receiver) {
		return new Function<F, T>() {
			@SuppressWarnings("unchecked")
			@Override
			public T apply(F input) {
				// Unchecked: a result of another type fails only where the caller uses it.
				return (T) invoke(receiver, input);
			}
		};
	}

	/** A predicate invoking the one-argument boolean overloads on the receiver. */
	public <T> Predicate<T> toPredicate(final Object receiver) {
		return new Predicate<T>() {
			@Override
			public boolean apply(T input) {
				// A null or non-Boolean result counts as false.
				return Boolean.TRUE.equals(invoke(receiver, input));
			}
		};
	}

	private static boolean accepts(Method method, Object[] args) {
		Class<?>[] types = method.getParameterTypes();
		for (int i = 0; i < types.length; i++) {
			// Null fits any reference parameter but no primitive one. Primitive parameters are
			// checked against their wrapper, so an Integer argument fits an int.
			if (args[i] == null ? types[i].isPrimitive() : !Primitives.wrap(types[i]).isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private static boolean moreSpecific(Method a, Method b) {
		Class<?>[] ta = a.getParameterTypes();
		Class<?>[] tb = b.getParameterTypes();
		for (int i = 0; i < ta.length; i++) {
			// All parameters must be assignable. int and Integer are not assignable either way, so
			// neither is more specific than the other.
			if (!tb[i].isAssignableFrom(ta[i])) {
				return false;
			}
		}
		return true;
	}
}
