/*
 * Presents an app-descriptor asset as a packaging asset. Getters read the wrapped asset or ask the
 * AppDescriptorModel, and setters hand the asset and the new value to the model rather than
 * keeping them here. The architecture is found by parsing the resolved local file as an ELF
 * binary. Only entry assets of managed-build projects count as having a derived local path and as
 * required.
 */
package com.alrarix.tools.ide.bbt.internal.core.model;

import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.core.packaging.BBTAsset;
import com.alrarix.tools.bbt.core.sdk.IBBTConfiguration;
import com.alrarix.tools.ide.bbt.core.packaging.INativeAsset;
import com.alrarix.tools.ide.bbt.internal.core.BBTCorePlugin;
import com.alrarix.tools.ide.qde.core.internal.QDEElfParser;
import com.alrarix.tools.ide.utils.target.TargetCPU;

import java.io.IOException;

import org.eclipse.cdt.core.IBinaryParser;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;

/**
 * Implementation of BBTAsset that delegates most features to an appdescriptor asset.
 *
 */
public class NativeAsset extends BBTAsset implements INativeAsset {
   private final AppDescriptorModel model;
   private final Asset asset;

   public NativeAsset(AppDescriptorModel model, Asset asset) {
      super(asset.getSourcePath(), asset.getTargetPath(), model.getAssetType(asset));
      this.model = model;
      this.asset = asset;
   }
   
   Asset getModel() {
      return asset;
   }
   
   @Override
   public TargetCPU.Variant getArchitecture() {
      // Falls back to this value when the asset has no local path, the file is not an object
      // binary, or reading it fails; an I/O error is logged rather than thrown.
      TargetCPU.Variant result = TargetCPU.NULL.le();
      final IPath path = getLocalOSPath(null);
      if (path != null) {
         final IBinaryParser parser = new QDEElfParser();
         try {
            IBinaryParser.IBinaryFile file = parser.getBinary(path);
            if (file instanceof IBinaryParser.IBinaryObject) {
               IBinaryParser.IBinaryObject obj = (IBinaryParser.IBinaryObject)file;
               final TargetCPU cpu = TargetCPU.forKey(obj.getCPU());
               // The CPU key and byte order from the binary pick the variant: a little-endian
               // object yields cpu.le(), otherwise cpu.be().
               result = obj.isLittleEndian() ? cpu.le() : cpu.be();
            }
         } catch (IOException e) {
            BBTCorePlugin.error(NLS.bind("I/O error in parsing binary file: {0}", path.toOSString()), e);
         }     
      }
      return result;
   }

   public void setLocalPath(String localPath) {
      model.setSourcePath(getModel(), localPath);
   }

   @Override
   public String getLocalPath() {
      return getModel().getSourcePath();
   }
   
   @Override
   public IPath getLocalOSPath(IBBTConfiguration context) {
      Container container = asset.getContainer();
      // A native configuration supplies its own container, so variables such as ${CPUVARDIR}
      // resolve for that configuration. Any other context, including null, uses the asset's
      // container.
      if (context instanceof NativeConfiguration) {
         container = ((NativeConfiguration)context).getModel();
      }
      
      // An asset with no source path gives null rather than a path.
      return (getLocalPath() == null) ? null : new Path(model.getPathResolver().resolve(container, getLocalPath()));
   }
   
   @Override
   public void setTargetPath(String targetPath) {
      model.setTargetPath(getModel(), targetPath);
   }

   @Override
   public String getTargetPath() {
      return getModel().getTargetPath();
   }

   @Override
   public void setType(BBTAssetType type) {
      model.setAssetType(getModel(), type);
   }

   @Override
   public BBTAssetType getType() {
      return model.getAssetType(getModel());
   }

   public boolean isLocalPathDerived() {
      // we only consider build entry points derived
      return isManagedBuildEntryPoint();
   }

   /**
    * True only for assets marked as entry in a managed-build project; both isLocalPathDerived and
    * isRequired depend on this test.
    */
   private boolean isManagedBuildEntryPoint() {
      if (getModel().isEntry() && model.isManagedBuildProject()) {
         return true;
      }
      return false;
   }
   
   public boolean isTargetPathDerived() {
      return false;
   }

   /**
    * The type is always reported as derived; getType computes it from the asset through the model.
    */
   public boolean isTypeDerived() {
      return true;
   }

   public boolean isRequired() {
      return isManagedBuildEntryPoint();
   }

   public boolean isTransient() {
      return false;
   }
}
