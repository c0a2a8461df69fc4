package com.alrarix.tools.utils.elements;

import java.util.Objects;

/**
 * Two values that are equal to another pair when both values are, for use as compound keys.
 */
public final class Pair<A, B> {

	private final A first;
	private final B second;

	private Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public static <A, B> Pair<A, B> of(A first, B second) {
		return new Pair<>(first, second);
	}

	@Override
	public boolean equals(Object obj) {
		// Components compare with Objects.equals, so nulls are allowed; pairs compare equal
		// whatever their type arguments.
		return obj instanceof Pair && Objects.equals(first, ((Pair<?, ?>) obj).first)
				&& Objects.equals(second, ((Pair<?, ?>) obj).second);
	}

	@Override
	public int hashCode() {
		// Hashes both components, in step with equals.
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
