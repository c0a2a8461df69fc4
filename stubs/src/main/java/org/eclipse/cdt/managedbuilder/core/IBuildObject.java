/*
 * Stand-in for CDT managed build's IBuildObject: anything of the build model with an id and a name.
 */
package org.eclipse.cdt.managedbuilder.core;

public interface IBuildObject {
	String getId();

	String getName();
}
