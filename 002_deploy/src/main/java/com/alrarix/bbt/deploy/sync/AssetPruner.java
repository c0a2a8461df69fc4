/*
 * Deletes every asset whose full path is not whitelisted and whose MIME type is not whitelisted,
 * together with its Archive-Asset manifest section, then removes folders left with no assets and
 * no children. Both whitelists must be filled before visitAll. The folder override calls the base
 * walk first, so children are handled before their parent is checked, and a chain of emptied
 * folders collapses from the bottom up.
 */
package com.alrarix.bbt.deploy.sync;

import com.garrobex.tools.bar.IAsset;
import com.garrobex.tools.bar.IAssetFolder;
import com.garrobex.tools.bar.IAttribute;
import com.garrobex.tools.bar.IBar;
import com.garrobex.tools.bar.ISection;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

class AssetPruner extends AssetVisitor {
	private final Set<String> whitelist = new HashSet<String>();
	private final Set<String> mimeTypeWhitelist = new HashSet<String>();

	public AssetPruner(IBar bar) {
		super(bar);
	}

	public void whitelistMimeType(String type) {
		mimeTypeWhitelist.add(type);
	}

	public void whitelist(Collection<String> paths) {
		whitelist.addAll(paths);
	}

	@Override
	protected void visit(IAsset asset, IAssetFolder folder, String fullPath) {
		ISection manifestSection = getAssetSectionByPath(fullPath);
		// Runs before keep so that the MIME type test sees the type declared in the manifest
		// rather than whatever the asset already carried.
		patchAssetType(asset, manifestSection);

		if (!keep(asset, folder, fullPath)) {
			folder.removeAsset(asset.getName());

			if (manifestSection != null) {
				getBar().getManifest().removeSection(manifestSection);
			}
		}
	}

	@Override
	public void visit(IAssetFolder folder) {
		super.visit(folder);

		if (folder.getAssets().isEmpty() && folder.getChildren().isEmpty()) {
			folder.removeFromParent();
		}
	}

	private void patchAssetType(IAsset asset, ISection manifestSection) {
		if (manifestSection != null) {
			IAttribute assetType = manifestSection
					.getAttribute("Archive-Asset-Type");
			if (assetType != null) {
				asset.setMimeType(assetType.getValue());
			}
		}
	}

	private boolean keep(IAsset asset, IAssetFolder folder, String fullPath) {
		return whitelist.contains(fullPath)
				|| mimeTypeWhitelist.contains(asset.getMimeType());
	}
}
