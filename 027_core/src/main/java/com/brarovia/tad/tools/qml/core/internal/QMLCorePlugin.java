/*
 * Acts as the plug-in activator and a static service hub for the QML core. start registers a
 * bundle listener that launches the indexer, project-config, asset and marker-updater services
 * once, and stop shuts them down and clears the shared instance. The static INSTANCE is set only
 * after start completes and backs the image and logging helpers. Image lookups go through the
 * plug-in's ImageRegistry, caching descriptors loaded from this bundle by path or by fallback key.
 * Logging helpers build Status objects for the plug-in log, and the class also lazily builds a
 * dialog form toolkit and a set of file extensions read from contributed content types.
 */
package com.brarovia.tad.tools.qml.core.internal;

import com.brarovia.tad.tools.qml.core.ProjectConfigMonitor;
import com.brarovia.tad.tools.qml.core.QMLCoreAPI;
import com.brarovia.tad.tools.qml.core.internal.indexer.FileIndexerManager;
import com.brarovia.tad.tools.qml.core.uia.AssetMonitor;
import com.brarovia.tad.tools.qml.core.util.SWTUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.service.prefs.BackingStoreException;

public class QMLCorePlugin extends AbstractUIPlugin {
   /**
    * Also serves as the bundle symbolic name for imageDescriptorFromPlugin lookups, the preference
    * node name in flushInstanceScope and the plug-in ID of every logged Status.
    */
   public static final String        ID_PLUGIN                                  = "com.brarovia.tad.tools.qml.core";              //$NON-NLS-1$

   public static final String        ID_VISUAL_EDITOR_EXTENSION                 = ID_PLUGIN + ".editor.visual";               //$NON-NLS-1$
   public static final String        ID_MODEL_VALIDATOR_EXTENSION               = ID_PLUGIN + ".model.validator";               //$NON-NLS-1$
   public static final String        ID_EDITOR_ACTIONS_EXTENSION                = ID_PLUGIN + ".editor.actions";               //$NON-NLS-1$
   public static final String        ID_MODEL_INFO_CONTRIBUTOR_EXTENSION        = ID_PLUGIN + ".modelinfo.contributor";               //$NON-NLS-1$

   public static final String        ID_EDITOR_QML                              = ID_PLUGIN + ".internal.editor.QMLEditor";   //$NON-NLS-1$
   public static final String        ID_EDITOR_QML_CONTEXT                      = ID_EDITOR_QML + ".context";                 //$NON-NLS-1$
   public static final String        ID_EDITOR_SCOPE_QML                        = ID_PLUGIN + ".internal.editor.QMLEditorScope"; //$NON-NLS-1$
   public static final String        ID_MARKER_QML_PROBLEM                      = ID_PLUGIN + ".qml_problem";                 //$NON-NLS-1$

   public static final String        ID_WIZARD_FILE_QML                         = ID_PLUGIN + ".wizard.file";                 //$NON-NLS-1$

   public static final String        ID_TEMPLATES_VIEW                          = "org.eclipse.ui.texteditor.TemplatesView";  //$NON-NLS-1$
   public static final String        ID_TEMPLATE_PREFERENCES_PAGE               = ID_PLUGIN + ".preferences.codetemplates";   //$NON-NLS-1$

   public static final String        ID_QML_ANNOTATION_HOVER                    = ID_PLUGIN + ".QMLAnnotationHover";          //$NON-NLS-1$
   public static final String        ID_QML_COMBINED_HOVER                      = ID_PLUGIN + ".QMLCombinedHover";            //$NON-NLS-1$
   public static final String        ID_QML_DOCUMENT_HOVER                      = ID_PLUGIN + ".QMLDocumentHover";            //$NON-NLS-1$
   public static final String        ID_QML_HOVER_PROXY                         = ID_PLUGIN + ".QMLEditorHoverProxy";         //$NON-NLS-1$

   public static final String        ID_PALETTE_VIEW                            = "com.brarovia.tad.tools.builder.view.palette";    //$NON-NLS-1$
   public static final String        ID_ASSETS_VIEW                             = "com.brarovia.tad.tools.builder.view.assets";     //$NON-NLS-1$
   public static final String        ID_PROPERTIES_VIEW                         = "com.brarovia.tad.tools.builder.view.properties"; //$NON-NLS-1$

   public static final String        ID_HELP_PREFIX                             = "com.brarovia.tad.tools.qml.help.";  //$NON-NLS-1$

   public static final String        ID_CODE_TEMPLATE_CONTEXT_TYPE              = ID_PLUGIN + ".codetemplates.contentType"; //$NON-NLS-1$

   public static final String        KEY_CUSTOM_CODE_TEMPLATES                  = "com.brarovia.tad.tools.qml.core.internal.codetemplates.QMLCustomCodeTemplate"; //$NON-NLS-1$

   public static final String        PREF_HIDE_PREVIEW                          = "hidePreview"; //$NON-NLS-1$

   /**
    * Icon paths are relative to this bundle's root; getImage, getImageOrNull and
    * getImageDescriptor use the path itself as the image-registry key.
    */
   public static final String        IMAGE_TEMPLATES_VIEW                       = "icons/templates-view.png";                 //$NON-NLS-1$
   public static final String        IMAGE_CODETEMPLATE                         = "icons/codetemplate.png";                 //$NON-NLS-1$
   public static final String        IMAGE_QML_FILE                             = "icons/qml-file.png";                       //$NON-NLS-1$
   public static final String        IMAGE_CA_OBJECT                            = "icons/ca-object.png";                      //$NON-NLS-1$
   public static final String        IMAGE_CA_PROPERTY                          = "icons/ca-property.png";                    //$NON-NLS-1$
   public static final String        IMAGE_CA_RO_PROPERTY                       = "icons/ca-ro-property.png";                 //$NON-NLS-1$
   public static final String        IMAGE_CA_FUNCTION                          = "icons/ca-function.png";                    //$NON-NLS-1$
   public static final String        IMAGE_CA_KEYWORD                           = "icons/ca-keyword.png";                     //$NON-NLS-1$
   public static final String        IMAGE_CA_ENUM                              = "icons/ca-enum.png";                        //$NON-NLS-1$
   public static final String        IMAGE_CA_VAR                               = "icons/ca-var.png";                         //$NON-NLS-1$
   public static final String        IMAGE_CA_CODE_TEMPLATE                     = "icons/ca-codetemplate.png";                         //$NON-NLS-1$
   public static final String        IMAGE_MODE_SOURCE                          = "icons/mode-source.png";                    //$NON-NLS-1$
   public static final String        IMAGE_MODE_DESIGN                          = "icons/mode-design.png";                    //$NON-NLS-1$
   public static final String        IMAGE_SPLIT_VERTICAL                       = "icons/split-vertical.png";                 //$NON-NLS-1$
   public static final String        IMAGE_SPLIT_HORIZONTAL                     = "icons/split-horizontal.png";               //$NON-NLS-1$
   public static final String        IMAGE_SWAP_NO                              = "icons/swap-no.png";                        //$NON-NLS-1$
   public static final String        IMAGE_SWAP_VERTICAL                        = "icons/swap-vertical.png";                  //$NON-NLS-1$
   public static final String        IMAGE_SWAP_HORIZONTAL                      = "icons/swap-horizontal.png";                //$NON-NLS-1$
   public static final String        IMAGE_OUTLINE_IMPORT                       = "icons/outline-import.png";                 //$NON-NLS-1$
   public static final String        IMAGE_OUTLINE_OBJECT                       = "icons/outline-object.png";                 //$NON-NLS-1$
   public static final String        IMAGE_OUTLINE_PROPERTY                     = "icons/outline-property.png";               //$NON-NLS-1$
   public static final String        IMAGE_OUTLINE_ARRAY                        = "icons/outline-array.png";                  //$NON-NLS-1$
   public static final String        IMAGE_OUTLINE_FUNCTION                     = "icons/outline-function.png";               //$NON-NLS-1$
   public static final String        IMAGE_OUTLINE_SIGNAL                       = "icons/outline-signal.png";                 //$NON-NLS-1$
   public static final String        IMAGE_OUTLINE_MODE_OBJECTS                 = "icons/outline-mode-objects.png";           //$NON-NLS-1$
   public static final String        IMAGE_OUTLINE_MODE_OBJECTS_MEMBERS         = "icons/outline-mode-objects-members.png";    //$NON-NLS-1$
   public static final String        IMAGE_OUTLINE_MODE_DEBUG                   = "icons/outline-mode-debug.png";    //$NON-NLS-1$
   public static final String        IMAGE_BREADCRUMB_HOME                      = "icons/breadcrumb-home.png";                //$NON-NLS-1$
   public static final String        IMAGE_BREADCRUMB_SEPARATOR                 = "icons/breadcrumb-separator.png";           //$NON-NLS-1$
   public static final String        IMAGE_PREVIEW_OK                           = "icons/preview_green.png";      //$NON-NLS-1$
   public static final String        IMAGE_PREVIEW_NO_OK                        = "icons/preview_red.png";        //$NON-NLS-1$
   public static final String        IMAGE_COMPONENT_UNKNOWN_16                 = "icons/component-unknown-16.png";     //$NON-NLS-1$
   public static final String        IMAGE_COMPONENT_UNKNOWN_32                 = "icons/component-unknown-32.png";     //$NON-NLS-1$
   public static final String        IMAGE_COMPONENT_UNKNOWN_64                 = "icons/component-unknown-64.png";     //$NON-NLS-1$
   /**
    * ImageFallbackKey joins these as prefix + component id + suffix, e.g. id "button" with the 16
    * suffix gives "icons/components/button-16.png".
    */
   public static final String        IMAGE_COMPONENT_PREFIX                     = "icons/components/";         //$NON-NLS-1$
   public static final String        IMAGE_16_SUFFIX                            = "-16.png";           //$NON-NLS-1$
   public static final String        IMAGE_32_SUFFIX                            = "-32.png";           //$NON-NLS-1$
   public static final String        IMAGE_64_SUFFIX                            = "-64.png";           //$NON-NLS-1$

   public static final String        IMAGE_QUICK_FIX_INFO                       = "icons/quickfix_info_obj.gif";        //$NON-NLS-1$
   public static final String        IMAGE_QUICK_FIX_WARNING                    = "icons/quickfix_warning_obj.gif";     //$NON-NLS-1$
   public static final String        IMAGE_QUICK_FIX_ERROR                      = "icons/quickfix_error_obj.gif";       //$NON-NLS-1$

   public static final String        IMAGE_ADD_TO_WHITELIST                     = "icons/add_whitelist.gif";            //$NON-NLS-1$

   public static final String        FILE_EXT_QML                               = "qml"; //$NON-NLS-1$
   public static final String        FILE_EXT_DOT_QML                           = ".qml"; //$NON-NLS-1$
   public static final String        FILE_EXT_JS                                = "js"; //$NON-NLS-1$
   public static final String        FILE_EXT_DOT_JS                            = ".js"; //$NON-NLS-1$
   public static final String        DOT                                        = "."; //$NON-NLS-1$

   public static final String        ID_COMPONENT_CODE_TEMPLATE_PREFIX          = "QML."; //$NON-NLS-1$
   public static final String        ID_COMPONENT_CODE_TEMPLATE_OBJECT          = "QML.Object"; //$NON-NLS-1$

   /**
    * Pairs each icon size's path prefix and suffix with the generic unknown-component image of
    * that size, which getImageOrFallback uses when the specific image is absent from the bundle.
    */
   public enum ImageFallback {
      COMPONENT_UNKNOWN_16(IMAGE_COMPONENT_PREFIX, IMAGE_16_SUFFIX, IMAGE_COMPONENT_UNKNOWN_16),
      COMPONENT_UNKNOWN_32(IMAGE_COMPONENT_PREFIX, IMAGE_32_SUFFIX, IMAGE_COMPONENT_UNKNOWN_32),
      COMPONENT_UNKNOWN_64(IMAGE_COMPONENT_PREFIX, IMAGE_64_SUFFIX, IMAGE_COMPONENT_UNKNOWN_64);

      final String imagePathPrefix;
      final String imagePathSuffix;
      final String fallbackImagePath;

      ImageFallback(final String imagePathPrefix, final String imagePathSuffix, final String fallbackImagePath) {
         this.imagePathPrefix = imagePathPrefix;
         this.imagePathSuffix = imagePathSuffix;
         this.fallbackImagePath = fallbackImagePath;
      }
   }

   /**
    * SimpleDateFormat keeps mutable state, so logTime is synchronized; the quoted letters are
    * literals, giving output like "14h 05m 09s.123".
    */
   private static final DateFormat   LOG_TIME_FORMAT                            = new SimpleDateFormat("HH'h' mm'm' ss's'.SSS");

   /**
    * Null until start has completed and again after stop, so static helpers that dereference
    * getDefault need the plug-in running; only error and note check for null.
    */
   private static QMLCorePlugin      INSTANCE;

   /**
    * Created lazily by getDialogsFormToolkit and disposed in stop.
    */
   private FormToolkit               fDialogsFormToolkit;
   /**
    * Lazily filled cache for getRegisteredFileTypes, shared across calls and held as an
    * unmodifiable view.
    */
   private static Set<String>        registeredFileTypes;

   @Override
   public void start(BundleContext context) throws Exception {
      // Start the QML Core services on the first bundle STARTED event.
      BundleListener bundleListener = new BundleListener() {
         // Keeps the services from being started again, since a listener added through the context
         // is told of state changes for every bundle in the framework, not only this one.
         boolean servicesStarted = false;

         @Override
         public void bundleChanged(BundleEvent bundleEvent) {
            final int type = bundleEvent.getType();

            // Only the first STARTED event triggers the start; the marker updater starts last
            // here, while stop shuts it down first.
            if (type == BundleEvent.STARTED && !servicesStarted) {
               FileIndexerManager.start();
               ProjectConfigMonitor.start();
               AssetMonitor.start();
               QMLCoreAPI.getMarkerUpdaterManager().start();

               servicesStarted = true;
            }
         }
      };

      // Registering before super.start means a STARTED event fired after activation, including
      // this bundle's own, can reach the listener; the services start from that event rather than
      // directly here.
      context.addBundleListener(bundleListener);
      super.start(context);
      // Published last, so getDefault returns non-null only once the superclass has finished
      // starting.
      INSTANCE = this;
   }

   @Override
   public void stop(BundleContext context) throws Exception {
      // The services are stopped directly, whether or not the STARTED event ever arrived to start
      // them.
      QMLCoreAPI.getMarkerUpdaterManager().stop();
      FileIndexerManager.stop();
      ProjectConfigMonitor.stop();
      AssetMonitor.stop();
      // Cleared before super.stop, so from here on error skips the log and note writes to
      // System.out.
      INSTANCE = null;
      super.stop(context);

      // Disposed after super.stop; a later getDialogsFormToolkit call would build a new toolkit.
      if (fDialogsFormToolkit != null) {
         fDialogsFormToolkit.dispose();
         fDialogsFormToolkit = null;
      }
   }

   public static QMLCorePlugin getDefault() {
      return INSTANCE;
   }

   /**
    * Throws a RuntimeException when the path is not found in this bundle; getImageOrNull returns
    * null instead.
    */
   public static Image getImage(final String iconPath) {
      return getImageCore(iconPath, true);
   }

   public static Image getImageOrNull(final String iconPath) {
      return getImageCore(iconPath, false);
   }

   /**
    * On a registry miss, loads the descriptor from this bundle, registers it under the path and
    * reads it back, so the registry creates and owns the Image and repeated calls return the same
    * instance. A missing image is not cached, so each later call with that path searches the
    * bundle again.
    */
   private static Image getImageCore(final String iconPath, final boolean failOnError) {
      ImageRegistry imageRegistry = getDefault().getImageRegistry();
      Image image = imageRegistry.get(iconPath);

      if (image == null) {
         ImageDescriptor imageDescriptor = AbstractUIPlugin.imageDescriptorFromPlugin(ID_PLUGIN, iconPath);

         if (imageDescriptor == null) {
            if (failOnError) {
               throw new RuntimeException("Image not found: " + iconPath); //$NON-NLS-1$
            }

            return null;
         }

         imageRegistry.put(iconPath, imageDescriptor);
         image = imageRegistry.get(iconPath);
      }

      return image;
   }

   /**
    * Shares registry keys with getImage, so a descriptor registered here lets a later getImage of
    * the same path skip the bundle lookup, and the reverse also holds.
    */
   public static ImageDescriptor getImageDescriptor(final String iconPath) {
      ImageRegistry imageRegistry = getDefault().getImageRegistry();
      ImageDescriptor imageDescriptor = imageRegistry.getDescriptor(iconPath);

      if (imageDescriptor == null) {
         imageDescriptor = AbstractUIPlugin.imageDescriptorFromPlugin(ID_PLUGIN, iconPath);

         if (imageDescriptor == null) {
            throw new RuntimeException("Image not found: " + iconPath); //$NON-NLS-1$
         }

         imageRegistry.put(iconPath, imageDescriptor);
      }

      return imageDescriptor;
   }

   /**
    * Caches under the key's prefixed registry key rather than the icon path, so whichever
    * descriptor is chosen, the component image or the fallback, is stored for that key. Later
    * calls therefore neither retry the bundle nor collide with a plain getImage entry for the same
    * path. Throws only when both the component image and the size's fallback image are absent.
    */
   public static Image getImageOrFallback(final ImageFallbackKey key) {
      ImageRegistry imageRegistry = getDefault().getImageRegistry();
      Image image = imageRegistry.get(key.key);

      if (image == null) {
         ImageDescriptor imageDescriptor = AbstractUIPlugin.imageDescriptorFromPlugin(ID_PLUGIN, key.iconPath);

         if (imageDescriptor == null) {
            // use fallback image once image not found
            imageDescriptor = AbstractUIPlugin.imageDescriptorFromPlugin(ID_PLUGIN, key.fallback.fallbackImagePath);
         }

         if (imageDescriptor == null) {
            throw new RuntimeException("Fallback image not found: " + key.fallback.fallbackImagePath); //$NON-NLS-1$
         }

         imageRegistry.put(key.key, imageDescriptor);
         image = imageRegistry.get(key.key);
      }

      return image;
   }

   /**
    * Logs a note, optionally followed by the current stack trace up to the
    * first frame outside of {@code com.brarovia.tad.}.
    *
    * @param showThread
    *           pass {@code true} to append the stack trace, {@code false}
    *           then this method works like {@link #note(String)}.
    */
   public static void noteWithThreadFromQMLCore(String message, boolean showThread) {
      if (showThread) {
         final StringBuilder sb = new StringBuilder(message).append("\n"); //$NON-NLS-1$
         // Frame 0 of the new exception is noteWithThreadFromQMLCore itself, so skipping one frame
         // starts the trace at its caller.
         printTrace(sb, new RuntimeException(), 1);
         message = sb.toString();
      }

      note(message);
   }

   /**
    * Appends one tab-indented line per frame from index skip onward. The package check runs after
    * the append, so the trace stops with the first frame outside com.brarovia.tad. still included.
    */
   private static void printTrace(final StringBuilder sb, final RuntimeException e, final int skip) {
      StackTraceElement[] trace = e.getStackTrace();

      for (int i = skip; i < trace.length; i++) {
         sb.append("\tat ").append(trace[i]).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$

         if (!trace[i].getClassName().startsWith("com.brarovia.tad.")) { //$NON-NLS-1$
            break;
         }
      }
   }

   /**
    * Declared to return RuntimeException but never returns normally, so callers can write throw
    * fatalError(...) to satisfy the compiler's flow checks. The dialog is shown only when the
    * option flag is set.
    */
   public static RuntimeException fatalError(final String errorMessage, final Throwable throwable) {
      if (QMLCoreOptions.OPTION_SHOW_FATAL_ERROR_DIALOG) {
         // show error message dialog pointing to the workspace log file
         try {
            // Builds <workspace>/.metadata/.log in platform form; any failure here, including a
            // workspace with no location, is swallowed so the error below is still thrown.
            final String path = ResourcesPlugin.getWorkspace().getRoot().getRawLocation().append(".metadata").append(".log").toOSString(); //$NON-NLS-1$ //$NON-NLS-2$
            SWTUtil.showAsyncErrorMessage("Current action caused an error in QML editor.\nPlease, file an issue for it and attach the following file to the issue.\nNote the file may contain text of your QML files or other sensitive information:\n" + path); //$NON-NLS-1$
         } catch (Exception e) {
            // ignore this, exception should be thrown in any case
         }
      }

      throw error(errorMessage, throwable);
   }

   public static RuntimeException error(final String errorMessage) {
      return error(errorMessage, null);
   }

   public static RuntimeException error(final Throwable throwable) {
      return error(null, throwable);
   }

   /**
    * Logs an error to the plug-in log (if the plug-in is running) and returns
    * a {@link RuntimeException} for it.
    *
    * @param errorMessage
    *           A custom message for {@link Status} and also for the returned
    *           {@link RuntimeException}; if {@code null}, the message of
    *           {@code throwable} is used.
    * @param throwable
    *           An error of some kind, passed into {@link Status} and used as
    *           the cause of the returned {@link RuntimeException}.
    * @return Simple {@link RuntimeException}.
    */
   public static RuntimeException error(final String errorMessage, final Throwable throwable) {
      String message = errorMessage;

      if (message == null && throwable != null) {
         message = throwable.getMessage();
      }

      QMLCorePlugin instance = getDefault();

      // Logging is skipped when the plug-in is not running, but the exception is still built; it
      // is returned, not thrown, so callers write throw error(...).
      if (instance != null) {
         getDefault().getLog().log(new Status(IStatus.ERROR, ID_PLUGIN, message, throwable));
      }

      return new RuntimeException(message, throwable);
   }

   /**
    * Both warning overloads dereference getDefault without a null check, so they need the plug-in
    * running.
    */
   public static void warning(final Throwable throwable) {
      getDefault().getLog().log(new Status(IStatus.WARNING, ID_PLUGIN, throwable.getMessage(), throwable));
   }

   public static void warning(final String message) {
      getDefault().getLog().log(new Status(IStatus.WARNING, ID_PLUGIN, message, null));
   }

   /**
    * Used by noteWithThreadFromQMLCore; unlike the warning helpers it works before start and after
    * stop.
    */
   public static void note(final String message) {
      IStatus status = new Status(IStatus.INFO, ID_PLUGIN, message);
      QMLCorePlugin plugin;

      if ((plugin = getDefault()) != null) {
         plugin.getLog().log(status);
      } else { // plug-in not running => use standard System console instead
         System.out.println(status);
      }
   }

   /**
    * Returns only the time of day, in the LOG_TIME_FORMAT pattern, with no date part.
    */
   public synchronized static String logTime() {
      return LOG_TIME_FORMAT.format(new Date());
   }

   /**
    * Precomputes the icon path and a registry key for getImageOrFallback. For example, id "button"
    * with COMPONENT_UNKNOWN_32 gives path "icons/components/button-32.png" and key
    * "fall1:icons/components/button-32.png". The "fall" prefix and ordinal keep these entries
    * apart from plain path entries and from other sizes.
    */
   public final static class ImageFallbackKey {
      final ImageFallback fallback;
      final String         iconPath;
      final String         key;

      public ImageFallbackKey(final String imageID, final ImageFallback fallback) {
         this.fallback = fallback;
         iconPath = new StringBuilder(fallback.imagePathPrefix).append(imageID).append(fallback.imagePathSuffix).toString();
         key = new StringBuilder("fall").append(fallback.ordinal()).append(":").append(iconPath).toString(); //$NON-NLS-1$ //$NON-NLS-2$
      }
   }

   /**
    * Must run on a UI thread, since Display.getCurrent returns null elsewhere. The toolkit is
    * built once and reused until stop disposes it.
    */
   public FormToolkit getDialogsFormToolkit() {
      if (fDialogsFormToolkit == null) {
         final FormColors colors = new FormColors(Display.getCurrent());
         colors.setBackground(null);
         colors.setForeground(null);
         fDialogsFormToolkit = new FormToolkit(colors);
      }

      return fDialogsFormToolkit;
   }

   /**
    * Writes pending changes of this plug-in's instance-scope preferences to the backing store. A
    * BackingStoreException is logged through error, and the exception it returns is dropped, so
    * callers never see the failure.
    */
   public static void flushInstanceScope() {
      try {
         InstanceScope.INSTANCE.getNode(ID_PLUGIN).flush();
      } catch (BackingStoreException e) {
         error(e);
      }
   }

   /**
    * Scans the content-type extension point, keeping only extensions whose contributor name starts
    * with com.brarovia.tad.tools, and collects the comma-separated file-extensions of their
    * content-type elements. For example, "qml,js" adds "qml" and "js", and duplicates across
    * contributions collapse in the set. The field is assigned only when some element has that
    * attribute, so with none the scan reruns on every call and null is returned.
    */
   public static Collection<String> getRegisteredFileTypes() {
      if (registeredFileTypes == null) {
         final Set<String> thisSet = new HashSet<String>();
         final IExtensionRegistry registry = Platform.getExtensionRegistry();
         final IExtensionPoint point = registry.getExtensionPoint("org.eclipse.core.contenttype.contentTypes"); //$NON-NLS-1$

         // A missing extension point also leaves the result null.
         if (point != null) {
            final IExtension[] allExtensions = point.getExtensions();
            final int extCount = allExtensions.length;

            for (int i = 0; i < extCount; i++) {
               final String contributorName = allExtensions[i].getContributor().getName();

               if (contributorName.startsWith("com.brarovia.tad.tools")) { //$NON-NLS-1$
                  final IConfigurationElement[] elements = allExtensions[i].getConfigurationElements();

                  final int elementCount = elements.length;

                  for (int j = 0; j < elementCount; j++) {
                     if (elements[j].getName().equals("content-type")) { //$NON-NLS-1$
                        final String fileExtensionStr = elements[j].getAttribute("file-extensions"); //$NON-NLS-1$

                        if (fileExtensionStr != null) {
                           thisSet.addAll(Arrays.asList(fileExtensionStr.split(","))); //$NON-NLS-1$
                           // Re-wrapped after each addition, but as a view of thisSet it also
                           // reflects extensions added later in the loop.
                           registeredFileTypes = Collections.unmodifiableSet(thisSet);
                        }
                     }
                  }
               }
            }
         }
      }

      return registeredFileTypes;
   }
}
