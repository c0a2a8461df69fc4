/*
 * Immutable record of a component export: plugin name, component name, and major and minor
 * version, exposed read-only through IExportInfo.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.model.IExportInfo;

public class ExportInfo implements IExportInfo
{
    private final String pluginName;
    private final String componentName;
    private final int versionMajor;
    private final int versionMinor;
    
    /**
     * Values are stored exactly as given, with no null checks on the names and no range checks on
     * the versions.
     */
    public ExportInfo(
        String pluginName,
        String componentName,
        int versionMajor,
        int versionMinor)
    {
        this.pluginName = pluginName;
        this.componentName = componentName;
        this.versionMajor = versionMajor;
        this.versionMinor = versionMinor;
    }

    @Override
    public String getPluginName()
    {
        return pluginName;
    }

    @Override
    public String getComponentName()
    {
        return componentName;
    }

    @Override
    public int getVersionMajor()
    {
        return versionMajor;
    }

    @Override
    public int getVersionMinor()
    {
        return versionMinor;
    }

}
