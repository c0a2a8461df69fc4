package com.alrarix.tools.utils;

/**
 * Reflection helpers: checked casts and the classes on the call stack.
 */
public class Reflector {

	/**
	 * RETAIN_CLASS_REFERENCE is required for StackFrame.getDeclaringClass.
	 */
	private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

	/** The object as the given type, or null when it is null or of another type. */
	public static <T> T tryCast(Object object, Class<T> type) {
		// isInstance is false for null, so null yields null without a cast.
		return type.isInstance(object) ? type.cast(object) : null;
	}

	/**
	 * The class of the method <code>depth</code> frames above the one calling this method: 0 is
	 * that method's own class, 1 its caller's, and so on.
	 */
	public Class<?> getCaller(int depth) {
		// The first frame walked is getCaller itself, hence the extra skip; a depth beyond the
		// stack gives null.
		return WALKER.walk(frames -> frames.skip(depth + 1L).findFirst()).map(StackWalker.StackFrame::getDeclaringClass)
				.orElse(null);
	}
}
