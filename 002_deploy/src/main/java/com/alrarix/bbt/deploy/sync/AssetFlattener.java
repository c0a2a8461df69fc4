/*
 * Empties the content of every asset in the BAR whose full path is not on the whitelist, keeping
 * its name and folder, and writes a fixed value into that asset's Archive-Asset-SHA-512-Digest
 * manifest attribute. Paths must be whitelisted before visitAll runs, because each asset is
 * checked once during the walk.
 */
package com.alrarix.bbt.deploy.sync;

import com.garrobex.tools.bar.IAsset;
import com.garrobex.tools.bar.IAssetFolder;
import com.garrobex.tools.bar.IBar;
import com.garrobex.tools.bar.ISection;
import com.garrobex.tools.bar.internal.asset.StreamAsset;

import java.io.ByteArrayInputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

class AssetFlattener extends AssetVisitor {
	private static final String EMPTY_SHA_512 = "z4PhNX7vuL3xVChQ1m2AB9Yg5AULVxXcg_SpIdNs6c5H0NE8XYXysP-DGNKHfuwvY7kxvUdBeoGlODJ6-SfaPg";
	private final Set<String> whitelist = new HashSet<String>();

	public AssetFlattener(IBar bar) {
		super(bar);
	}

	public void whitelist(Collection<String> paths) {
		whitelist.addAll(paths);
	}

	@Override
	protected void visit(IAsset asset, IAssetFolder folder, String fullPath) {
		if (!shouldKeepContent(asset, folder, fullPath)) {
			StreamAsset emptyAsset = new StreamAsset(
					new ByteArrayInputStream(new byte[0]));
			emptyAsset.setName(asset.getName());
			folder.removeAsset(asset.getName());
			folder.addAsset(emptyAsset);

			ISection section = getAssetSectionByPath(fullPath);
			// No section is found when the manifest names no Archive-Asset with this path; then
			// only the folder entry changes.
			if (section != null) {
				section.setAttributeValue("Archive-Asset-SHA-512-Digest",
						EMPTY_SHA_512);
			}
		}
	}

	private boolean shouldKeepContent(IAsset asset, IAssetFolder folder,
			String fullPath) {
		return whitelist.contains(fullPath);
	}

}
