/*
 * Immutable value identifying a library by plugin name plus major and minor version. It is built
 * directly or from an IExportInfo. equals and hashCode both use all three fields and allow a null
 * name, so equal instances collapse to one key in hash-based collections. toString renders
 * "name:major.minor".
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.model.IExportInfo;
import com.brarovia.tad.tools.qml.core.model.ILibraryInfo;

/**
 * Representation of a library
 */
public final class LibraryInfo implements ILibraryInfo {

    private final String pluginName;
    private final int versionMajor;
    private final int versionMinor;

    /**
     * Reads the three values once at construction. Later changes visible through exportInfo do not
     * affect this instance.
     */
    public LibraryInfo(IExportInfo exportInfo) {
        this(exportInfo.getPluginName(), exportInfo.getVersionMajor(), exportInfo.getVersionMinor());
    }

    public LibraryInfo(String pluginName, int versionMajor, int versionMinor) {
        this.pluginName = pluginName;
        this.versionMajor = versionMajor;
        this.versionMinor = versionMinor;
    }

    public String getPluginName() {
        return pluginName;
    }

    public int getVersionMajor() {
        return versionMajor;
    }

    public int getVersionMinor() {
        return versionMinor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o){
            return true;
        }
        // The getClass comparison means only LibraryInfo instances can be equal, never another
        // ILibraryInfo implementation.
        if ((o == null) || (getClass() != o.getClass())){
            return false;
        }

        LibraryInfo that = (LibraryInfo)o;

        if (versionMajor != that.versionMajor){
            return false;
        }
        if (versionMinor != that.versionMinor){
            return false;
        }
        // Two null plugin names count as equal, and a null name never equals a non-null one.
        if (pluginName != null) {
            if (!pluginName.equals(that.pluginName)){
                return false;
            }
        } else {
            if (that.pluginName != null){
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Worked example: a null name with version 1.2 gives 0, then 31*0+1 = 1, then 31*1+2 = 33.
        int result = pluginName != null ? pluginName.hashCode() : 0;
        result = 31 * result + versionMajor;
        result = 31 * result + versionMinor;

        return result;
    }

    @Override
    public String toString() {
        // Produces strings such as "lib:1.2". A null name prints as "null:1.2".
        return new StringBuilder().append(pluginName).append(':').append(versionMajor).append('.').append(versionMinor).toString();
    }
}
