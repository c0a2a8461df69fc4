/*
 * Supplies Python-specific packaging values: the entry point is the descriptor's entry point name,
 * assets go under python/, and the type is Qnx/Python.
 */
package com.alrarix.bbt.pythonpackager;

import com.alrarix.bbt.packager.BbtBarValueProvider;

public class PythonValueProvider extends BbtBarValueProvider {

	@Override
	public String getEntryPointPath() {
		String path = this.qnxDescriptor.getEntryPointName();
		return path;
	}

	@Override
	public String getAssetsFolder() {
		return "python/";
	}

	@Override
	public String getEntryPointType() {
		return "Qnx/Python";
	}

}
