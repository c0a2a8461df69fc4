/*
 * Value provider for URI packages: the entry point is the descriptor's URI rather than an asset,
 * its type is Qnx/Uri, and assets sit under uri/.
 */
package com.alrarix.bbt.uripackager;

import com.alrarix.bbt.packager.BbtBarValueProvider;

public class UriValueProvider extends BbtBarValueProvider {

	@Override
	public boolean isEntryPointAnAsset() {
		return false;
	}

	@Override
	public String getEntryPointPath() {
		return qnxDescriptor.getUri();
	}

	@Override
	public String getAssetsFolder() {
		return "uri/";
	}

	@Override
	public String getEntryPointType() {
		return "Qnx/Uri";
	}

}
