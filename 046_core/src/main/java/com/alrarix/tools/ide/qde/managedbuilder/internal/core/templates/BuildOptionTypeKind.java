package com.alrarix.tools.ide.qde.managedbuilder.internal.core.templates;

/**
 * Build options of a recursive-make project, as its generated makefiles hold them.
 */
public final class BuildOptionTypeKind {

	/**
	 * Where in the project's common makefile a {@linkplain IMakefileContentProvider content
	 * provider}'s text goes.
	 */
	public enum PlacementKind {
		/** The build options (include and library paths, flags, libraries), after the defaults. */
		OPTIONS,
		/** Overrides of the build-name macros, after their defaults and before the build rules. */
		MACRO_OVERRIDES
	}

	/**
	 * Only holds the nested enum; the layout asks a provider for OPTIONS text first, then
	 * MACRO_OVERRIDES.
	 */
	private BuildOptionTypeKind() {
		super();
	}
}
