/*
 * Stand-in for CDT managed build's IOption: one build option (a flag, a string, a list of paths,
 * libraries or symbols) with its value type and the value that its holder sets or inherits.
 */
package org.eclipse.cdt.managedbuilder.core;

public interface IOption extends IBuildObject {
	int BOOLEAN = 0;
	int ENUMERATED = 1;
	int STRING = 2;
	int STRING_LIST = 3;
	int INCLUDE_PATH = 4;
	int PREPROCESSOR_SYMBOLS = 5;
	int LIBRARIES = 6;
	/**
	 * CDT uses 7, 8 and higher values for value types left out here.
	 */
	int LIBRARY_PATHS = 9;

	/** @return the option this one derives from, or null */
	IOption getSuperClass();

	int getValueType() throws BuildException;

	boolean getBooleanValue() throws BuildException;

	String getStringValue() throws BuildException;

	String[] getBasicStringListValue() throws BuildException;

	String[] getIncludePaths() throws BuildException;

	String[] getLibraryPaths() throws BuildException;

	String[] getLibraries() throws BuildException;

	/** @return the command-line form of the option's value, as a tool passes it */
	String[] getCommandLine() throws BuildException;
}
