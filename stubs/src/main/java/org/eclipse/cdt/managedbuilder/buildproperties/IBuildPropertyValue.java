/*
 * Stand-in for CDT managed build's IBuildPropertyValue: a value of a build property, such as the
 * artefact type "org.eclipse.cdt.build.core.buildArtefactType.exe".
 */
package org.eclipse.cdt.managedbuilder.buildproperties;

public interface IBuildPropertyValue {
	String getId();
}
