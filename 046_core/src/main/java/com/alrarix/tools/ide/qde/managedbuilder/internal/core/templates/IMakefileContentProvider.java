package com.alrarix.tools.ide.qde.managedbuilder.internal.core.templates;

/**
 * Supplies the project-specific text of a generated makefile.
 */
public interface IMakefileContentProvider {

	/**
	 * @param layout the layout whose makefile is generated
	 * @param placement where the text goes
	 *
	 * @return the makefile text for that place, or <code>null</code> for none
	 */
	String generate(QNXProjectLayout layout, BuildOptionTypeKind.PlacementKind placement);
}
