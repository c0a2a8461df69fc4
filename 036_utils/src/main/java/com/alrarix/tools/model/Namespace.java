package com.alrarix.tools.model;

/**
 * The namespace of a group of {@link Property properties}, named after the class that declares
 * them, so that equal names in different groups stay apart.
 */
public final class Namespace {

	private final String name;

	public Namespace(Class<?> owner) {
		this.name = owner.getName();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Namespace && ((Namespace) obj).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
