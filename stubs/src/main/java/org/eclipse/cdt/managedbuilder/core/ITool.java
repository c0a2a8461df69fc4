/*
 * Stand-in for CDT managed build's ITool: one tool of a tool chain (compiler, linker) with its
 * command, its options and the outputs it makes.
 */
package org.eclipse.cdt.managedbuilder.core;

public interface ITool extends IHoldsOptions {
	ITool getSuperClass();

	String getToolCommand();

	/** @return the extensions of the files the tool makes, e.g. {"o"} */
	String[] getOutputsAttribute();

	/** @return the prefix of the file names the tool makes, e.g. "lib" */
	String getOutputPrefix();
}
