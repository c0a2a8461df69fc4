/*
 * Stand-in for CDT managed build's IBuildProperty: a build property of a configuration and its value.
 */
package org.eclipse.cdt.managedbuilder.buildproperties;

public interface IBuildProperty {
	IBuildPropertyValue getValue();
}
