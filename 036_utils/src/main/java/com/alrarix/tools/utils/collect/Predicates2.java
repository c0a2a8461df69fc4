package com.alrarix.tools.utils.collect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.core.runtime.IPath;

import com.google.common.base.Predicate;

/**
 * Predicate factories beside Guava's {@link com.google.common.base.Predicates}.
 */
public final class Predicates2 {

	/** Marks the receiver or argument position that receives the predicate's input. */
	public static final Object VARIABLE = Functions2.VARIABLE;

	private Predicates2() {
	}

	/**
	 * A predicate that calls a boolean method of a type. The receiver and the arguments may be
	 * {@link #VARIABLE}, which stands for the input; a null receiver calls a static method.
	 *
	 * @param parameterTypes the method's parameter types, null for none
	 */
	public static <T> Predicate<T> forMethod(Class<?> type, String name, Class<?>[] parameterTypes, Class<T> inputType,
			final Object receiver, final Object... arguments) {
		final Method method;
		try {
			// getDeclaredMethod finds only methods declared in the type itself, not inherited
			// ones; a wrong name or signature fails here, when the predicate is made.
			method = type.getDeclaredMethod(name, parameterTypes == null ? new Class<?>[0] : parameterTypes);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(e);
		}
		// Lets private methods be called.
		method.setAccessible(true);
		return input -> {
			try {
				// The receiver is compared with VARIABLE by identity; a null or non-Boolean result
				// counts as false.
				return Boolean.TRUE.equals(method.invoke(receiver == VARIABLE ? input : receiver,
						Functions2.bind(arguments, input)));
			} catch (InvocationTargetException e) {
				throw Functions2.propagate(e.getCause());
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		};
	}

	/** True for paths that are a prefix of the given path. */
	public static Predicate<IPath> isPrefixOf(final IPath path) {
		// Example: for the path /a/b, inputs /a and /a/b match, /a/c does not.
		return input -> input.isPrefixOf(path);
	}
}
