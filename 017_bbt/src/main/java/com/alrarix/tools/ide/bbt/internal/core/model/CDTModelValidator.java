/*
 * Adds EMF validation checks that tie an app descriptor to the CDT side of its project. Objects of
 * the app-descriptor package are dispatched by classifier to two checks. A configuration must have
 * a C/C++ build configuration with the same name and a platform architecture equal to that
 * configuration's CPU. A shared-library asset needs an LD_LIBRARY_PATH variable in its container's
 * environment. Every problem is reported as a warning on the diagnostic chain and makes its check
 * return false, while data values and objects of other packages pass.
 */
package com.alrarix.tools.ide.bbt.internal.core.model;

import com.google.common.base.Predicate;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.Configuration;
import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.appdescriptor.PlatformArchKind;
import com.alrarix.tools.bbt.appdescriptor.Variable;
import com.alrarix.tools.bbt.xml.core.model.AppDescriptorUtil;
import com.alrarix.tools.ide.bbt.internal.core.mbs.MBSUtil;
import com.alrarix.tools.ide.utils.target.TargetCPU;
import com.alrarix.tools.utils.elements.Pair;

import java.util.Map;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.DiagnosticChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EValidator;
import org.eclipse.osgi.util.NLS;

public class CDTModelValidator implements EValidator {
   
   public static final String DIAGNOSTIC_SOURCE= "com.alrarix.tools.ide.bbt.core";

   public static final int HAS_LIBRARY_PATH_CODE = 1;
   /**
    * Codes placed in each diagnostic so handlers can tell which check produced it; both
    * architecture warnings share HAS_MATCHING_ARCH.
    */
   public static final int HAS_MATCHING_BUILD_CONFIG = 2;
   public static final int HAS_MATCHING_ARCH = 3;
   
   /**
    * Predicate from the app model that decides which assets count as shared libraries; only those
    * are checked for a library path.
    */
   private final Predicate<Asset> isSharedLibrary = AppDescriptorModel.looksLikeSharedLibrary();

   private final AppDescriptorModel model;
   
   public CDTModelValidator(AppDescriptorModel model) {
      this.model = model;
   }
   
   public boolean validate(EObject eObject, DiagnosticChain diagnostics,
         Map<Object, Object> context) {
      // Entry point for a single object: it forwards with the object's own class.
      return validate(eObject.eClass(), eObject, diagnostics, context);
   }

   public boolean validate(EDataType eDataType, Object value,
         DiagnosticChain diagnostics, Map<Object, Object> context) {
      return true;
   }

   public boolean validate(EClass eClass, EObject eObject,
         DiagnosticChain diagnostics, Map<Object, Object> context) {
      boolean result = true;
      
      // Packages are compared by identity, so only objects of this descriptor package reach the
      // switch; classifiers without a case keep result true.
      if (eClass.getEPackage() == AppDescriptorPackage.eINSTANCE) {
         switch(eClass.getClassifierID()) {
         case 4: // configuration
            result = validateConfiguration((Configuration)eObject, diagnostics, context);
            break;
         case 9: // asset
            result = validateAsset((Asset)eObject, diagnostics, context);
            break;
         }
      }
      
      return result;
   }
   
   private boolean validateConfiguration(
         Configuration barConfig,
         DiagnosticChain diagnostics, Map<Object, Object> context) {
      boolean valid = true;
      
      // A null result means no C/C++ configuration matches this one, so there is nothing to
      // compare the architecture against.
      final ICConfigurationDescription cConfig = model.getCConfiguration(barConfig);
      if (cConfig == null) {
         diagnostics.add(
               new BasicDiagnostic(Diagnostic.WARNING, DIAGNOSTIC_SOURCE,
                     HAS_MATCHING_BUILD_CONFIG,
                     NLS.bind("No C/C++ build configuration named ''{0}''.",
                           barConfig.getName()),
                     new Object[]{barConfig}));
         valid = false;
      } else {
         final TargetCPU.Variant cArch = MBSUtil.getCPU(cConfig);
         final PlatformArchKind barArch = barConfig.getPlatformArchitecture();
         // An explicit value must equal the kind whose key matches the C configuration's CPU
         // variant. An unset value is also warned about, with the expected key in the message, and
         // either way the check fails.
         if (barConfig.isSetPlatformArchitecture()) {
            if (PlatformArchKind.get(cArch.key()) != barArch) {
               diagnostics.add(
                     new BasicDiagnostic(Diagnostic.WARNING, DIAGNOSTIC_SOURCE,
                           HAS_MATCHING_ARCH,
                           NLS.bind("<platformArchitecture> ''{0}'' does not match ''{1}'' from corresponding C/C++ build configuration ''{2}''.",
                                 new Object[] {barArch.getLiteral(), cArch.key(), barConfig.getName()}),
                           new Object[]{barConfig}));
               valid = false;
            }
         } else {
            diagnostics.add(
                  new BasicDiagnostic(Diagnostic.WARNING, DIAGNOSTIC_SOURCE,
                        HAS_MATCHING_ARCH,
                        NLS.bind("<platformArchitecture> should be ''{0}'' to match corresponding C/C++ build configuration ''{1}''.",
                              cArch.key(), barConfig.getName()),
                        new Object[]{barConfig}));
            valid = false;
         }
      }
      
      return valid;
   }

   private boolean validateAsset(
         Asset barAsset,
         DiagnosticChain diagnostics, Map<Object, Object> context) {
      boolean result = true;

      // Checks are and-ed together, so further ones can be added without losing an earlier
      // failure.
      result &= validateAsset_hasLibraryPath(barAsset, diagnostics, context);
      
      return result;
   }

   
   
   private boolean validateAsset_hasLibraryPath(
         Asset asset,
         DiagnosticChain diagnostics,
         Map<Object, Object> context) {
      boolean result = true;
      
      Container container = asset.getContainer();
      
      // The key pairs a fixed tag with the container, so within one validation context each
      // container's environment is searched at most once and only the first shared-library asset
      // checked in that container can raise the warning.
      Object redundantCheckKey = Pair.of("hasLibraryPath", container);
      
      // A null context disables this caching, and every shared-library asset is searched.
      if (context == null || !context.containsKey(redundantCheckKey)) {
         if (isSharedLibrary.apply(asset)) {
            // For a shared library the answer starts false and turns true at the first environment
            // variable named exactly LD_LIBRARY_PATH; other assets stay true.
            result = false;
            for(Variable next : AppDescriptorUtil.getEnvironment(container)) {
               if ("LD_LIBRARY_PATH".equals(next.getName())) {
                  result = true;
                  break;
               }
            }
            if (context != null) {
               context.put(redundantCheckKey, result);
            }
         }
      }
      
      // A null chain still gets the boolean result, just without a report.
      if (!result && diagnostics != null) {
         // Only the file name is shown: a target path lib/libfoo.so yields libfoo.so.
         final String libname = new Path(asset.getTargetPath()).lastSegment();
         diagnostics.add(
               new BasicDiagnostic(Diagnostic.WARNING, DIAGNOSTIC_SOURCE,
                     HAS_LIBRARY_PATH_CODE,
                     NLS.bind("LD_LIBRARY_PATH environment variable is required to load {0} at run-time.", libname),
                     new Object[]{asset}));
      }
      
      return result;
   }

}
