package com.alrarix.tools.ide.bbt.core.packaging;

/**
 * Implementations receive one event for each asset change.
 */
public interface IBBTAssetListener {
    /**
     * Signals a change to an asset.
     */
    public void assetChange(BBTAssetEvent event);
}
