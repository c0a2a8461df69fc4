package com.alrarix.tools.utils.collect;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import com.google.common.base.Function;

/**
 * Function factories beside Guava's {@link com.google.common.base.Functions}.
 */
public final class Functions2 {

	/** Marks the argument position that receives the function's input. */
	public static final Object VARIABLE = new Object() {
		// Gives the marker a readable form in debug output.
		@Override
		public String toString() {
			return "VARIABLE"; //$NON-NLS-1$
		}
	};

	private Functions2() {
	}

	/** Prefixes each string: prepend("lib") turns "m" into "libm". */
	public static Function<String, String> prepend(final String prefix) {
		return input -> prefix + input;
	}

	/** Suffixes each string: append(".so") turns "libm" into "libm.so". */
	public static Function<String, String> append(final String suffix) {
		return input -> input + suffix;
	}

	/**
	 * A function that constructs a <code>T</code> with the constructor of the given parameter
	 * types, passing the arguments with each {@link #VARIABLE} replaced by the input.
	 */
	public static <F, T> Function<F, T> forConstructor(Class<T> type, Class<?>[] parameterTypes, Class<F> inputType,
			final Object[] arguments) {
		final Constructor<T> constructor;
		try {
			// getDeclaredConstructor also finds non-public constructors, which setAccessible then
			// opens. A missing one fails when the function is created.
			constructor = type.getDeclaredConstructor(parameterTypes);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(e);
		}
		constructor.setAccessible(true);
		return input -> {
			try {
				// Arguments are bound into a fresh copy on every call, so the shared array never
				// changes.
				return constructor.newInstance(bind(arguments, input));
			} catch (InvocationTargetException e) {
				// The constructor's own exception reaches the caller, unwrapped where possible.
				throw propagate(e.getCause());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		};
	}

	static Object[] bind(Object[] arguments, Object input) {
		Object[] result = arguments.clone();
		for (int i = 0; i < result.length; i++) {
			// Identity test: only the VARIABLE marker itself is replaced, never an equal object.
			if (result[i] == VARIABLE) {
				result[i] = input;
			}
		}
		return result;
	}

	static RuntimeException propagate(Throwable t) {
		// Errors are thrown from here; a RuntimeException is returned so that callers can write
		// "throw propagate(t)".
		if (t instanceof Error) {
			throw (Error) t;
		}
		// Checked exceptions are wrapped in an IllegalStateException.
		return t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
	}
}
