/*
 * Stand-in for CDT managed build's IFolderInfo: the build settings of a folder, here the project
 * root's, which are the configuration's tools.
 */
package org.eclipse.cdt.managedbuilder.core;

public interface IFolderInfo {
	ITool[] getTools();
}
