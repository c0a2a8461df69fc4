/*
 * Backs a BlackBerry tablet descriptor file with an EMF app-descriptor model. doLoad reads the
 * workspace file, or the template when the file is absent, into an XMLBuffer. It then loads the
 * model reference from that text and installs the resulting AppDescriptor as the model, and doSave
 * writes it back through the same reference. After loading, the permission set is seeded from the
 * descriptor's actions and then kept in step with them by a listener. The model manager, model
 * reference, app model and root configuration are each created lazily and reused.
 */
package com.alrarix.tools.ide.bbt.internal.core.model;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Sets;
import com.alrarix.tools.bbt.appdescriptor.Action;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorResource;
import com.alrarix.tools.bbt.appdescriptor.internal.resource.XMLBuffer;
import com.alrarix.tools.bbt.core.model.BlackBerryTabletXML;
import com.alrarix.tools.bbt.core.permissions.IPermission;
import com.alrarix.tools.bbt.core.permissions.IPermissionSet;
import com.alrarix.tools.bbt.core.sdk.IBBTConfiguration;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.xml.core.model.IAppDescriptorModelManager;
import com.alrarix.tools.bbt.xml.core.model.IAppDescriptorModelReference;
import com.alrarix.tools.bbt.xml.internal.core.model.AppDescriptorModelManager;
import com.alrarix.tools.ide.bbt.internal.core.BBTCorePlugin;
import com.alrarix.tools.utils.StringUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.xml.sax.InputSource;

public class AppDescriptorBlackBerryTabletXML extends BlackBerryTabletXML {
   
   /**
    * Minimal document with an empty qnx root, used as the load source for a file that doesn't
    * exist yet.
    */
   private static final String EMPTY_DOCUMENT =
         new StringBuilder()
         .append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
         .append(StringUtil.NEWLINE)
         .append("<qnx/>")
         .append(StringUtil.NEWLINE)
         .toString();
   
   private IAppDescriptorModelManager modelMgr;
   private IAppDescriptorModelReference model;
   /**
    * Filled by doLoad before the model is loaded; getLoadOptions hands this same object to the
    * loader, so it must be set first.
    */
   private XMLBuffer buffer;
   
   private AppDescriptorModel appModel;

   private IBBTConfiguration rootConfiguration;
   
   public AppDescriptorBlackBerryTabletXML(IFile xml, IBlackBerryTabletSDKDescriptor sdk) {
      super(xml, sdk, null);
   }

   private IAppDescriptorModelManager getModelManager() {
      if (modelMgr == null) {
         modelMgr = new AppDescriptorModelManager();
      }
      return modelMgr;
   }

   private IAppDescriptorModelReference getModelReference() {
      if (model == null) {
         model = getModelManager().getModel(getFile());
      }
      return model;
   }
   
   private Map<?, ?> getLoadOptions() {
      Map<Object, Object> result = new HashMap<Object, Object>();
      // The buffer plays three roles for the loader: resolving text locations, storing text and
      // making ranges. If this ran before doLoad assigns the buffer, every entry would be null.
      result.put("com.alrarix.tools.bbt.apdescriptor:text_location_resolver", buffer);
      result.put("com.alrarix.tools.bbt.apdescriptor:text_store", buffer);
      result.put("com.alrarix.tools.bbt.apdescriptor:range_factory", buffer);
      return result;
   }

   protected void doLoad(InputStream template) throws CoreException {
      try {
         final InputStream input;
         final String charset;
         // A new file has no contents or charset of its own, so the template is read as UTF-8,
         // which matches how getTemplate encodes it.
         if (getFile().exists()) {
            input = getFile().getContents();
            charset = getFile().getCharset();
         } else {
            input = template;
            charset = "UTF-8";
         }
         
         buffer = new XMLBuffer(input, charset);
         // The model is parsed from the buffered text rather than from the raw stream, so the
         // locations it records refer to the buffer's content.
         getModelReference()
            .load(new InputSource(new StringReader(buffer.get())), getLoadOptions());
         setModel(((AppDescriptorResource)getModelReference().get()).getAppDescriptor());

         // Runs after setModel, since it reads actions through getAppDescriptor.
         loadPermissions();
      } catch(IOException e) {
         throw new CoreException(BBTCorePlugin.status(IStatus.ERROR, "Load failed.", e));
      }
   }

   private void loadPermissions() {
      final IPermissionSet perms = getPermissions();
      // Every action whose id names a known permission marks that permission as included; ids with
      // no matching permission are ignored.
      for(final Action next : getAppDescriptor().getActions()) {
         final IPermission perm = perms.getPermission(next.getId());
         if (perm != null) {
            perms.include(perm);
         }
      }
      // Registered only after the seeding loop, so including the existing permissions does not
      // reach it. Example: old {A, B} and new {B, C} removes the action with A's id and adds an
      // action for C unless one already exists.
      perms.addPropertyChangeListener("includedPermissions", new PropertyChangeListener() {
         
         @Override
         public void propertyChange(PropertyChangeEvent event) {
            Set<IPermission> oldPerms = (Set<IPermission>)event.getOldValue();
            Set<IPermission> newPerms = (Set<IPermission>)event.getNewValue();
            
            // delete actions for removed permissions
            for(final IPermission next : Sets.difference(oldPerms, newPerms)) {
               Action action = getAppDescriptor().getAction(next.getID());
               if (action != null) {
                  EcoreUtil.remove(action);
               }
            }
            
            // create actions for added permissions
            for(final IPermission next : Sets.difference(newPerms, oldPerms)) {
               Action action = getAppDescriptor().getAction(next.getID());
               if (action == null) {
                  action = AppDescriptorFactory.eINSTANCE.createAction();
                  action.setId(next.getID());
                  getAppDescriptor().getActions().add(action);
               }
            }
         }
      });
   }

   protected void doSave() throws CoreException {
      try {
         getModelReference().save();
      } catch(IOException e) {
         throw new CoreException(BBTCorePlugin.status(IStatus.ERROR, "Save failed.", e));
      }
   }
   
   AppDescriptorModel getAppModel() {
      if (appModel == null) {
         // The project is captured once, when the app model is first built.
         Supplier<IProject> project = Suppliers.ofInstance(getFile().getProject());
         appModel = new AppDescriptorModel(project, new IDEPathResolver(project));
      }
      return appModel;
   }
   
   final AppDescriptor getAppDescriptor() {
      return (AppDescriptor)getModel();
   }

   protected IBBTConfiguration doGetConfiguration() {
      if (rootConfiguration == null) {
         // Built once and wrapping this object, so later calls see the same configuration.
         rootConfiguration = new NativeConfiguration(this);
      }
      return rootConfiguration;
   }

   protected InputStream getTemplate() {
      return new ByteArrayInputStream(EMPTY_DOCUMENT.getBytes(Charset.forName("UTF-8")));
   }

}
