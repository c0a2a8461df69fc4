/*
 * Native value provider: it adds run_native whenever system permissions are requested, takes the
 * entry point from the descriptor, and uses folder native/ with type Qnx/Elf, giving entry points
 * such as app/native/mybinary.
 */
package com.alrarix.bbt.nativepackager;

import com.alrarix.bbt.packager.BbtBarValueProvider;

import java.util.Collection;

/**
 * Provides application data.
 * 
 */
public class NativeValueProvider extends BbtBarValueProvider {

  @Override
  public Collection<String> getPermissions(boolean user, boolean system) {
    Collection<String> perms = super.getPermissions(user, system);
    if (system) {
      perms.add("run_native"); //$NON-NLS-1$
    }

    return perms;
  }

  @Override
  public String getEntryPointPath() {
    String path = qnxDescriptor.getEntryPointName();
    return path;
  }

  @Override
  public String getAssetsFolder() {
    return "native/"; //$NON-NLS-1$
  }

  @Override
  public String getEntryPointType() {
    return "Qnx/Elf"; //$NON-NLS-1$
  }

}
