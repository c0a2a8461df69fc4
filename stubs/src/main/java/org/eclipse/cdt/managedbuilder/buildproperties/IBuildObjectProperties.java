/*
 * Stand-in for CDT managed build's IBuildObjectProperties: the build properties of a configuration.
 */
package org.eclipse.cdt.managedbuilder.buildproperties;

public interface IBuildObjectProperties {
	/** @return the property with this id, or null when the configuration has no value for it */
	IBuildProperty getProperty(String id);
}
