/*
 * Adds a localized description, platform version, category, and asset, invoke-target and
 * entry-point lists to the base container settings.
 */
package com.alrarix.tools.bbt.appdescriptor;

import org.eclipse.emf.common.util.EList;

public interface Container extends BaseContainer {
    Localized getAppDescription();

    void setAppDescription(Localized value);

    String getPlatformVersion();

    void setPlatformVersion(String value);

    PlatformArchKind getPlatformArchitecture();

    void setPlatformArchitecture(PlatformArchKind value);

    /**
     * Platform architecture can be unset, so isSetPlatformArchitecture tells an explicit value
     * from an absent one.
     */
    void unsetPlatformArchitecture();

    boolean isSetPlatformArchitecture();

    String getCategory();

    void setCategory(String value);

    EList<Asset> getAssets();

    EList<InvokeTarget> getInvokeTargets();

    EList<EntryPoint> getEntryPoints();
}
