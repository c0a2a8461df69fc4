/*
 * Describes a captive AIR package whose entry point is a native ELF launcher bundled as an asset.
 * The launcher's arguments point it at a runtime and at the parent provider's entry point, both
 * inside the assets folder.
 */
package com.alrarix.bbt.captiveairpackager;

import com.alrarix.bbt.airpackager.AirBarValueProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CaptiveAirBarValueProvider extends AirBarValueProvider {

	@Override
	public String getEntryPointType() {
		return "Qnx/Elf"; //$NON-NLS-1$
	}
	
	@Override
	public String getEntryPointPath() {
		return "native/adl"; //$NON-NLS-1$
	}
	
    public boolean isEntryPointAnAsset() {
    	return true;
    }
    
    @Override
    public Collection<String> getPermissions(boolean user, boolean system) {
    	Collection<String> perms = super.getPermissions(user, system);
    	// run_native is added only when system permissions are requested.
    	if (system) {
    		perms.add("run_native"); //$NON-NLS-1$
    	}
    	return perms;
    }
    
	@Override
	public List<String> getArguments() {
		ArrayList<String> list = new ArrayList<String>();
		list.add("-runtime"); //$NON-NLS-1$
		list.add("app/" + getAssetsFolder() + "native/runtimeSDK"); //$NON-NLS-1$ //$NON-NLS-2$
		// super.getEntryPointPath() gives the parent's entry point, not the native launcher; if
		// getAssetsFolder() returns "assets/", this yields "app/assets/" followed by that path.
		list.add("app/" + getAssetsFolder() + super.getEntryPointPath()); //$NON-NLS-1$
		if (isDebug())
			list.add("-debug"); //$NON-NLS-1$
		return list;
	}
	    
}
