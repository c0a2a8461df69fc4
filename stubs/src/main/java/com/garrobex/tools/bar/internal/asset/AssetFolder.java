/*
 * Stand-in for the app-package library (com.garrobex.tools.bar), which is not served: the members
 * the deploy tool calls, doing the real work on package files.
 */
package com.garrobex.tools.bar.internal.asset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.garrobex.tools.bar.IAsset;
import com.garrobex.tools.bar.IAssetFolder;

public class AssetFolder implements IAssetFolder {
    private final String name;
    private AssetFolder parent;
    private final List<IAssetFolder> children = new ArrayList<IAssetFolder>();
    private final List<IAsset> assets = new ArrayList<IAsset>();

    /** The root folder. */
    public AssetFolder() {
        this(null, "");
    }

    private AssetFolder(AssetFolder parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    @Override
    public String getPath() {
        if (parent == null) {
            return "/";
        }
        return (parent.parent == null ? "" : parent.getPath()) + "/" + name;
    }

    @Override
    public IAssetFolder getChild(String childName) {
        for (IAssetFolder child : children) {
            if (((AssetFolder) child).name.equals(childName)) {
                return child;
            }
        }
        return null;
    }

    /** The child of that name, made when missing. */
    public AssetFolder getOrAddChild(String childName) {
        AssetFolder child = (AssetFolder) getChild(childName);
        if (child == null) {
            child = new AssetFolder(this, childName);
            children.add(child);
        }
        return child;
    }

    @Override
    public Collection<IAssetFolder> getChildren() {
        return children;
    }

    @Override
    public IAsset getAsset(String assetName) {
        for (IAsset asset : assets) {
            if (asset.getName().equals(assetName)) {
                return asset;
            }
        }
        return null;
    }

    @Override
    public Collection<IAsset> getAssets() {
        return assets;
    }

    @Override
    public void addAsset(IAsset asset) {
        assets.add(asset);
    }

    @Override
    public void removeAsset(String assetName) {
        assets.remove(getAsset(assetName));
    }

    @Override
    public void removeFromParent() {
        if (parent != null) {
            parent.children.remove(this);
            parent = null;
        }
    }

    /** A copy of this tree with copied assets. */
    public AssetFolder copy() {
        AssetFolder copy = new AssetFolder();
        copyInto(copy);
        return copy;
    }

    private void copyInto(AssetFolder copy) {
        for (IAsset asset : assets) {
            copy.assets.add(((Asset) asset).copy());
        }
        for (IAssetFolder child : children) {
            ((AssetFolder) child).copyInto(copy.getOrAddChild(((AssetFolder) child).name));
        }
    }
}
