/*
 * Export data: plugin name, component name, and major and minor version.
 */
package com.brarovia.tad.tools.qml.core.model;

public interface IExportInfo {
	String getPluginName();
	String getComponentName();
	int getVersionMajor();
	int getVersionMinor();
}
