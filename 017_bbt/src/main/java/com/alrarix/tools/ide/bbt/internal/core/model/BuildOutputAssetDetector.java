package com.alrarix.tools.ide.bbt.internal.core.model;

import com.google.common.collect.Iterables;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.Configuration;
import com.alrarix.tools.bbt.appdescriptor.util.DerivedAssetDetector;
import com.alrarix.tools.utils.Reflector;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Determines if a specified build output artifact is required by the executable package.
 * That is, is the artifact used to generate a <code>target</code>, <code>entry</code>, or
 * entry point <code>asset</code>.
 *  
 */
public class BuildOutputAssetDetector implements DerivedAssetDetector {
   private final AppDescriptorModel model;

   BuildOutputAssetDetector(AppDescriptorModel model) {
      this.model = model;
   }

   /**
    * True only for assets inside a Configuration whose resolved source path is the managed build
    * entry point, or one of the recursive make entry points; any other asset or project kind gives
    * false.
    */
   public boolean isDerived(Asset asset, String resolvedSourcePath) {
      boolean result = false;

      // Check whether the asset is actually a "target" or "entry" element that belongs to
      // a specific configuration.
      Configuration configModel = Reflector.tryCast(asset.eContainer(), Configuration.class);
      if (configModel != null) {
         final IPath path = new Path(resolvedSourcePath);
         if (model.isManagedBuildProject()) {
            // Mark entry points as required.
            final IPath executablePath = model.getManagedBuildEntryPointPath(configModel);
            // A configuration with no entry point path never marks anything as derived.
            result = (executablePath != null) && executablePath.equals(path);
         } else if (model.isRecursiveMakeProject()) {
            // Mark all executables as required.
            Iterable<IPath> executablePaths = model.getRecursiveMakeEntryPointPaths();
            // Matching uses IPath equality, so resolvedSourcePath must resolve to exactly the same
            // path form as the entry point paths.
            result = Iterables.contains(executablePaths, path);
         }
      }

      return result;
   }

}
