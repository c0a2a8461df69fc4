/*
 * Native-packager option set, identical to CommonOptions except that the -debugHost option (alias
 * -connect) is made hidden; main prints the public help.
 */
package com.alrarix.bbt.nativepackager;

import com.alrarix.bbt.packager.CommonOptions;
import com.alrarix.bbt.packager.Option;

public class NativeOptions extends CommonOptions {
  @Override
  public void addPackagingOptions() {
    super.addPackagingOptions();
  }

  @Override
  public void addDeploymentOptions() {
    super.addDeploymentOptions();
    DEBUG_HOST.setVisibility(Option.OptionVisibity.HIDDEN);
  }

  public static void main(String[] args) {
    new NativeOptions().printHelp(Option.OptionVisibity.PUBLIC);
  }
}
