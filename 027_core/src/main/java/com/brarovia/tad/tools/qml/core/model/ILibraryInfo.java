/*
 * Identifies an imported library by plugin name and major and minor version.
 */
package com.brarovia.tad.tools.qml.core.model;

public interface ILibraryInfo {

		String getPluginName();

		int getVersionMajor();

		int getVersionMinor();


}
