/*
 * Stand-in for the app-package library (com.garrobex.tools.bar), which is not served: the members
 * the deploy tool calls, doing the real work on package files.
 */
package com.garrobex.tools.bar;

import java.util.Collection;

/** A folder of a package's asset tree; the root's path is "/", a child's "/native", "/a/b". */
public interface IAssetFolder {
    String getPath();

    IAssetFolder getChild(String name);

    Collection<IAssetFolder> getChildren();

    IAsset getAsset(String name);

    Collection<IAsset> getAssets();

    void addAsset(IAsset asset);

    void removeAsset(String name);

    void removeFromParent();
}
