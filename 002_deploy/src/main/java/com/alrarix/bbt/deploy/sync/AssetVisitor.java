/*
 * Walks a BAR's asset tree depth-first from the root, handing each asset and its path to the
 * subclass hook before descending into child folders. The constructor indexes manifest sections
 * named Archive-Asset by their Archive-Asset-Name value once, so lookups reflect the manifest as
 * it was at construction.
 */
package com.alrarix.bbt.deploy.sync;

import com.garrobex.tools.bar.IAsset;
import com.garrobex.tools.bar.IAssetFolder;
import com.garrobex.tools.bar.IAttribute;
import com.garrobex.tools.bar.IBar;
import com.garrobex.tools.bar.ISection;

import java.util.ArrayList;
import java.util.HashMap;

abstract class AssetVisitor {
	private final IBar bar;
	private HashMap<String, ISection> assetSectionsByName;

	public AssetVisitor(IBar bar) {
		this.bar = bar;
		indexManifestAssetSections();
	}

	private void indexManifestAssetSections() {
		assetSectionsByName = new HashMap<String, ISection>();

		for (ISection section : bar.getManifest()
				.getSections("Archive-Asset")) {
			IAttribute attribute = section
					.getAttribute("Archive-Asset-Name");

			if (attribute != null) {
				// Sections lacking the name attribute are skipped; a repeated name keeps the last
				// section seen.
				assetSectionsByName.put(attribute.getValue(), section);
			}
		}
	}

	public void visitAll() {
		visit(bar.getAssetFolderRoot());
	}

	public void visit(IAssetFolder folder) {
		// Iterating over copies lets a subclass remove assets or folders during the walk.
		ArrayList<IAsset> assets = new ArrayList<IAsset>(folder.getAssets());
		for (IAsset asset : assets) {
			// Drops the folder path's first character, e.g. folder "/img" with asset "a.png" gives
			// "img/a.png", the key used for whitelists and the section index.
			String fullPath = folder.getPath().substring(1) + "/"
					+ asset.getName();
			visit(asset, folder, fullPath);
		}

		ArrayList<IAssetFolder> children = new ArrayList<IAssetFolder>(
				folder.getChildren());
		for (IAssetFolder child : children) {
			visit(child);
		}
	}

	protected abstract void visit(IAsset asset, IAssetFolder folder,
			String fullPath);

	protected IBar getBar() {
		return bar;
	}

	protected ISection getAssetSectionByPath(String path) {
		return assetSectionsByName.get(path);
	}
}
