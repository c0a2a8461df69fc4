/*
 * Fills a validation context with CDT-aware helpers for descriptor files that belong to C/C++
 * projects.
 */
package com.alrarix.tools.ide.bbt.internal.core.model;

import com.google.common.base.Functions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.alrarix.tools.bbt.appdescriptor.util.AssetDependencyAnalyzer;
import com.alrarix.tools.bbt.appdescriptor.util.DerivedAssetDetector;
import com.alrarix.tools.bbt.internal.core.utils.BlackberryTabletSDKUtils;
import com.alrarix.tools.bbt.xml.core.validation.AbstractValidationContextProvider;
import com.alrarix.tools.ide.bbt.core.BBTNativeSDK;

import java.util.Map;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public class CDTValidationContextProvider extends AbstractValidationContextProvider {

   public void updateValidationContext(IFile resource,
         Map<Object, Object> context) {
      // A project without a CDT project description gets nothing added. Otherwise a single
      // AppDescriptorModel for the file's project backs the derived-asset detector, the dependency
      // analyzer and the extra CDTModelValidator, so all three answer from the same model.
      if (CCorePlugin.getDefault().getProjectDescription(resource.getProject(), false) != null) {
         // managed build or recursive make project
         
         final Supplier<IProject> project = Suppliers.ofInstance(resource.getProject());
         final AppDescriptorModel model = new AppDescriptorModel(project, new IDEPathResolver(project));
         
         context.put(DerivedAssetDetector.class, model.getDerivedAssetDetector());
         context.put(AssetDependencyAnalyzer.class, model.getAssetDependencyAnalyzer());
         context.put("com.alrarix.tools.bbt.appdescriptor:additionalValidator", new CDTModelValidator(model));
         // The target platform versions for the native SDK kind are stored as strings.
         // Lists.transform gives a lazy view, and ImmutableList.copyOf turns it into a fixed
         // snapshot.
         context.put("com.alrarix.tools.bbt.appdescriptor:valid_platform_versions",
               ImmutableList.copyOf(Lists.transform(BlackberryTabletSDKUtils.getAvailableTargetPlatformVersions(BBTNativeSDK.KIND),
                     Functions.toStringFunction())));
      }
   }

}
