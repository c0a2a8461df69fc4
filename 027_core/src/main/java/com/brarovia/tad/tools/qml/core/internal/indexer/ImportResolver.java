/*
 * Decides which component a QML type name in a file refers to, using that file's import
 * statements. It also works out which component names and palette items are valid in that file.
 * Each import becomes an IImportDesc: a plugin import matched against built-in component exports,
 * a relative-folder import looked up through the AssetResolver, or an unknown import that resolves
 * nothing. A resolver tries its descriptors in list order, so explicit imports come first, then
 * the file's own folder, then the built-in plugin. For lookups, the first descriptor with a hit
 * wins. For name maps, the name a descriptor added first is never replaced. UniqueImportDescriptor
 * is a hashable key for everything a resolver depends on, and resolvers can be built from it.
 */
package com.brarovia.tad.tools.qml.core.internal.indexer;

import com.brarovia.tad.tools.qml.core.internal.model.semantic.GlobalModelInfo;
import com.brarovia.tad.tools.qml.core.model.IAssetLocation;
import com.brarovia.tad.tools.qml.core.model.IBuiltInComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.ICustomComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IExportInfo;
import com.brarovia.tad.tools.qml.core.model.IFileIndexer;
import com.brarovia.tad.tools.qml.core.model.IPaletteCategoryInfo;
import com.brarovia.tad.tools.qml.core.model.IPaletteItemInfo;
import com.brarovia.tad.tools.qml.core.uia.AssetResolver;
import com.brarovia.tad.tools.qml.core.uia.MissingResourceException;
import com.brarovia.tad.tools.qml.core.uia.Selector;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTList;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLImport;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLVersion;
import com.brarovia.tad.tools.qml.parser.ast.ASTQualifiedName;
import com.brarovia.tad.tools.qml.parser.ast.ASTSimpleName;
import com.brarovia.tad.tools.qml.parser.ast.ASTString;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class ImportResolver {
   /**
    * Shared descriptor for imports that can never resolve, such as URIs with a scheme or
    * unparsable strings.
    */
   private static final IImportDesc UNKNOWN = new UnknownImportDesc();
   /**
    * With no segments, the relative lookup searches the context file's own folder.
    */
   private static final IImportDesc CURRENT_DIRECTORY = new RelativePathImportDesc(Collections.<String>emptyList());
   private static final IImportDesc BUILTIN_PLUGIN = new PluginImportDesc(Collections.singletonList("#qml"), 0, 0);
   private static final IImportDesc BB_CASCADES_1_0 = new PluginImportDesc(Arrays.asList("bb", "cascades"), 1, 0);
   /**
    * Must stay below BB_CASCADES_1_0 and BUILTIN_PLUGIN. Static fields initialize in text order,
    * so moving it up would give the constructor null descriptors. It has no asset resolver and no
    * folder, so only its plugin descriptors can resolve anything.
    */
   public static final ImportResolver BUILTIN_RESOLVER = new ImportResolver();
   /**
    * Folder part of the context file's asset URI, kept with its trailing slash, e.g. "/a/b/" for
    * "/a/b/Main.qml".
    */
   private final IPath folderPath;
   /**
    * Lookup order matters: resolveComponentInfo returns the first hit, and name maps keep the
    * earliest entry.
    */
   private final List<IImportDesc> importDescList;
   /**
    * Stays null in the built-in resolver, which makes relative-folder descriptors return nothing.
    */
   private AssetResolver assetResolver = null;
   private List<Selector> selectors = null;

   /**
    * Value key holding what a resolver is built from: context folder, parsed imports and
    * selectors. Equal keys produce resolvers that behave alike, so it can index cached resolvers.
    */
   public static final class UniqueImportDescriptor {
      private final AssetResolver ar;
      private final String contextURI;
      private final List<IImportDesc> importStatements;
      private final List<Selector> selectors;

      private UniqueImportDescriptor(AssetResolver ar, String contextURI, List<IImportDesc> importStatements, List<Selector> selectors) {
         this.ar = ar;
         this.contextURI = contextURI;
         this.importStatements = importStatements;
         this.selectors = selectors;
      }

      /**
       * The asset resolver is not part of equality. Two keys differing only in resolver are equal.
       */
      public boolean equals(Object obj) {
         if(obj instanceof ImportResolver.UniqueImportDescriptor) {
            ImportResolver.UniqueImportDescriptor uid = (ImportResolver.UniqueImportDescriptor)obj;
            return this.contextURI.equals(uid.contextURI) && TypeUtil.equalsFirstLevelOfLists(this.importStatements, uid.importStatements) && TypeUtil.equalsFirstLevelOfLists(this.selectors, uid.selectors);
         } else {
            return false;
         }
      }

      public int hashCode() {
         return 31 * (31 * this.contextURI.hashCode() + this.importStatements.hashCode()) + this.selectors.hashCode();
      }

      public ImportResolver createResolver() {
         return new ImportResolver(this);
      }
   }

   /**
    * Returns null when the file or indexer is missing, when the file is not yet indexed, or when
    * the asset resolver gives the file no asset URI. A null imports list gives a key with no
    * explicit imports, which still resolves the current folder and built-in plugin. The indexer
    * must be a FileIndexer, because of the cast.
    */
   public static final ImportResolver.UniqueImportDescriptor createUniqueImportDescriptor(IFileIndexer indexer, IFile file, ASTList<ASTQMLImport> imports) {
      if(file != null && indexer != null && ((FileIndexer)indexer).isIndexed(file)) {
         List importDescList;
         if(imports != null) {
            importDescList = new ArrayList();
            Iterator importIterator = imports.iterator();

            while(importIterator.hasNext()) {
               ASTQMLImport astImport = (ASTQMLImport)importIterator.next();
               importDescList.add(fromASTQMLImport(astImport));
            }
         } else {
            importDescList = Collections.emptyList();
         }

         AssetResolver ar = indexer.getAssetResolver();
         List selectors = ar.findSelectors(file);
         URI fileURI = ar.getAssetURI(file);
         // Only the folder of the asset URI is kept. Files in the same folder with the same
         // imports and selectors therefore get equal keys.
         return fileURI != null?new ImportResolver.UniqueImportDescriptor(ar, stripFileName(fileURI), importDescList, selectors):null;
      } else {
         return null;
      }
   }

   /**
    * Takes descriptors already parsed into the file descriptor's imports. The relative and
    * built-in fallbacks are always appended after them.
    */
   ImportResolver(AssetResolver ar, IFile contextFile, List<QMLFileDescriptor.ImportDescriptor> imports) {
      this.assetResolver = ar;
      this.selectors = ar.findSelectors(contextFile);
      URI contextURI = ar.getAssetURI(contextFile);
      // A file without an asset URI leaves folderPath null; relative lookups then resolve
      // nothing.
      this.folderPath = contextURI != null?new Path(stripFileName(contextURI)):null;
      this.importDescList = new ArrayList();
      Iterator importIterator = imports.iterator();

      while(importIterator.hasNext()) {
         QMLFileDescriptor.ImportDescriptor id = (QMLFileDescriptor.ImportDescriptor)importIterator.next();
         this.importDescList.add(id.getImportDesc());
      }

      // Appended last, so explicit imports shadow same-named components in the local folder, and
      // the folder shadows built-ins.
      this.importDescList.add(CURRENT_DIRECTORY);
      this.importDescList.add(BUILTIN_PLUGIN);
   }

   private ImportResolver(ImportResolver.UniqueImportDescriptor uid) {
      this.assetResolver = uid.ar;
      this.folderPath = new Path(uid.contextURI);
      this.selectors = uid.selectors;
      // Copied into a new list so that appending the fallbacks does not change the key's own
      // import list.
      this.importDescList = new ArrayList(uid.importStatements);
      this.importDescList.add(CURRENT_DIRECTORY);
      this.importDescList.add(BUILTIN_PLUGIN);
   }

   /**
    * Only used for BUILTIN_RESOLVER.
    */
   private ImportResolver() {
      this.folderPath = null;
      this.importDescList = new ArrayList();
      this.importDescList.add(BB_CASCADES_1_0);
      this.importDescList.add(BUILTIN_PLUGIN);
   }

   /**
    * Asks each descriptor in order and stops at the first non-null component. Returns null only
    * when every descriptor, including the built-in plugin, fails.
    */
   public IComponentInfo resolveComponentInfo(GlobalModelInfo globalModelInfo, String astObjectName) {
      Iterator iterator = this.importDescList.iterator();

      IComponentInfo componentInfo;
      do {
         if(!iterator.hasNext()) {
            return null;
         }

         IImportDesc importDesc = (IImportDesc)iterator.next();
         componentInfo = importDesc.resolveComponentInfo(globalModelInfo, this, astObjectName);
      } while(componentInfo == null);

      return componentInfo;
   }

   /**
    * Every descriptor adds names it can see but never overwrites existing ones, so the list order
    * decides which component a name maps to. The initial capacity is the total component count.
    */
   public Map<String, IComponentInfo> resolveSafeQMLNameMap(GlobalModelInfo globalModelInfo) {
      HashMap safeQMLNameMap = new HashMap(globalModelInfo.getComponentInfoList(null).size());
      Iterator iterator = this.importDescList.iterator();

      while(iterator.hasNext()) {
         IImportDesc importDesc = (IImportDesc)iterator.next();
         importDesc.resolveSafeQMLNameMap(safeQMLNameMap, globalModelInfo, this);
      }

      return safeQMLNameMap;
   }

   /**
    * Returns palette items usable from this file. Items in non-dynamic categories are all
    * included. An item in a dynamic category is included only if its own file is the file the
    * asset resolver picks for its asset URI under this file's selectors. Without an asset
    * resolver, no dynamic item is included.
    */
   public Set<IPaletteItemInfo> resolveSafePaletteItems(GlobalModelInfo mInfo) {
      HashSet safePaletteItems = new HashSet();
      HashMap assets = new HashMap();
      int size;
      Selector[] selectorArray;
      // Null or empty selectors both become an empty array, so getFile below always receives an
      // array.
      if(this.selectors != null && (size = this.selectors.size()) != 0) {
         selectorArray = new Selector[size];
         this.selectors.toArray(selectorArray);
      } else {
         selectorArray = new Selector[0];
      }

      Iterator categoryIterator = mInfo.getPaletteCategoryList(null).iterator();

      while(categoryIterator.hasNext()) {
         IPaletteCategoryInfo category = (IPaletteCategoryInfo)categoryIterator.next();
         if(category.isDynamic()) {
            // dynamic items are only safe if they are the best asset match for the current selectors
            if(this.assetResolver != null) {
               Iterator itemIterator = mInfo.getPaletteItemList(null, category).iterator();

               while(itemIterator.hasNext()) {
                  IPaletteItemInfo item = (IPaletteItemInfo)itemIterator.next();
                  IAssetLocation asset = item.getAssetLocation();
                  URI assetURI = asset.getAssetURI();
                  IFile bestAssetFile;
                  // Caches the best file per asset URI so items sharing a URI query the resolver
                  // once. A null result is not cached and is asked for again.
                  if((bestAssetFile = (IFile)assets.get(assetURI)) == null) {
                     assets.put(assetURI, bestAssetFile = this.assetResolver.getFile(assetURI, selectorArray));
                  }

                  if(asset.getFile().equals(bestAssetFile)) {
                     safePaletteItems.add(item);
                  }
               }
            }
         } else {
            // Non-dynamic categories skip the selector check entirely.
            Iterator itemIterator = mInfo.getPaletteItemList(null, category).iterator();

            while(itemIterator.hasNext()) {
               safePaletteItems.add((IPaletteItemInfo)itemIterator.next());
            }
         }
      }

      return safePaletteItems;
   }

   /**
    * Builds a descriptor from one parsed import. A simple or qualified name becomes a plugin
    * import with its identifier segments. A string path becomes a relative-folder import split on
    * '/', unless it fails to parse as a URI or has a scheme, in which case it is UNKNOWN. Any
    * other path gives no segments and so a plugin descriptor with an empty prefix. A last segment
    * ending in ".js" in any letter case yields an unknown descriptor.
    */
   public static IImportDesc fromASTQMLImport(ASTQMLImport astImport) {
      ASTElement path = astImport.getPath();
      ASTQMLVersion version = astImport.getVersion();
      boolean isRelativeImport = false;
      List segments;
      if(path instanceof ASTSimpleName) {
         segments = Collections.singletonList(((ASTSimpleName)path).getID());
      } else if(path instanceof ASTQualifiedName) {
         segments = new ArrayList();
         Iterator segmentIterator = ((ASTQualifiedName)path).getIdentifierPath().iterator();

         while(segmentIterator.hasNext()) {
            String segment = (String)segmentIterator.next();
            segments.add(segment);
         }
      } else if(path instanceof ASTString) {
         String decodedPath = ASTString.decode(((ASTString)path).getValue());

         URI uri;
         try {
            uri = new URI(decodedPath);
         } catch (URISyntaxException e) {
            return UNKNOWN;
         }

         if(uri.getScheme() != null) {
            return UNKNOWN;
         }

         // E.g. "../shared" gives segments ["..", "shared"], which are appended to the context
         // folder later.
         segments = Arrays.asList(decodedPath.split("/"));
         isRelativeImport = true;
      } else {
         segments = Collections.emptyList();
      }

      int size;
      if((size = segments.size()) > 0) {
         String lastSegment = (String)segments.get(size - 1);
         if(lastSegment != null && lastSegment.toLowerCase().endsWith(".js")) {
            // A fresh instance rather than UNKNOWN. It compares equal to UNKNOWN because equality
            // only checks the class.
            return new ImportResolver.UnknownImportDesc();
         }
      }

      return (IImportDesc)(isRelativeImport?new ImportResolver.RelativePathImportDesc(segments):new ImportResolver.PluginImportDesc(segments, version));
   }

   /**
    * Keeps everything up to and including the last '/' (char 47). "/a/b/Main.qml" gives "/a/b/",
    * and a path with no slash gives "/".
    */
   private static String stripFileName(URI assetURI) {
      String strPath = assetURI.getPath();
      int i;
      return (i = strPath.lastIndexOf(47)) != -1?strPath.substring(0, i + 1):"/";
   }

   /**
    * A resolution strategy for one import. Both methods receive the owning resolver so descriptors
    * can read its folder, asset resolver and selectors.
    */
   public interface IImportDesc {
      IComponentInfo resolveComponentInfo(GlobalModelInfo globalModelInfo, ImportResolver resolver, String astObjectName);

      void resolveSafeQMLNameMap(Map<String, IComponentInfo> safeQMLNameMap, GlobalModelInfo globalModelInfo, ImportResolver resolver);
   }

   /**
    * A plugin import matched against the export entries of built-in components. Custom components
    * are never returned by it.
    */
   private static final class PluginImportDesc implements ImportResolver.IImportDesc {
      private final String pluginPrefix;
      private final int major;
      private final int minor;

      /**
       * Segments are joined with '.', e.g. ["a", "b"] gives "a.b". An empty list gives "".
       */
      private PluginImportDesc(List<String> segments, int major, int minor) {
         StringBuilder sb = new StringBuilder();
         Iterator segmentIterator = segments.iterator();

         while(segmentIterator.hasNext()) {
            String s = (String)segmentIterator.next();
            if(sb.length() != 0) {
               sb.append('.');
            }

            sb.append(s);
         }

         this.pluginPrefix = sb.toString();
         this.major = major;
         this.minor = minor;
      }

      private PluginImportDesc(List<String> segments, ASTQMLVersion version) {
         // An import without a version gets -1 for both parts. isValid then rejects it, so it
         // never resolves.
         this(segments, version != null?version.getMajor():-1, version != null?version.getMinor():-1);
      }

      /**
       * Returns the first built-in component, in model order, that has an export matching this
       * plugin and version under the requested name.
       */
      public IComponentInfo resolveComponentInfo(GlobalModelInfo globalModelInfo, ImportResolver resolver, String astObjectName) {
         if(this.isValid()) {
            Iterator componentIterator = globalModelInfo.getComponentInfoList(null).iterator();

            while(componentIterator.hasNext()) {
               IComponentInfo componentInfo = (IComponentInfo)componentIterator.next();
               if(!componentInfo.isCustomComponent()) {
                  Iterator exportIterator = ((IBuiltInComponentInfo)componentInfo).getExportInfoList().iterator();

                  while(exportIterator.hasNext()) {
                     IExportInfo ei = (IExportInfo)exportIterator.next();
                     if(this.isSamePlugin(ei) && astObjectName.equals(ei.getComponentName())) {
                        return componentInfo;
                     }
                  }
               }
            }
         }

         return null;
      }

      public void resolveSafeQMLNameMap(Map<String, IComponentInfo> safeQMLNameMap, GlobalModelInfo globalModelInfo, ImportResolver resolver) {
         if(this.isValid()) {
            Iterator componentIterator = globalModelInfo.getComponentInfoList(null).iterator();

            while(componentIterator.hasNext()) {
               IComponentInfo componentInfo = (IComponentInfo)componentIterator.next();
               if(!componentInfo.isCustomComponent()) {
                  Iterator exportIterator = ((IBuiltInComponentInfo)componentInfo).getExportInfoList().iterator();

                  while(exportIterator.hasNext()) {
                     IExportInfo ei = (IExportInfo)exportIterator.next();
                     if(this.isSamePlugin(ei)) {
                        String qmlName = ei.getComponentName();
                        if(!safeQMLNameMap.containsKey(qmlName)) {
                           safeQMLNameMap.put(qmlName, componentInfo);
                        }
                        // Only the first matching export of each component counts, so a component
                        // adds at most one name from this plugin.
                        break;
                     }
                  }
               }
            }
         }

      }

      public boolean equals(Object o) {
         if(this == o) {
            return true;
         } else if(o != null && this.getClass() == o.getClass()) {
            ImportResolver.PluginImportDesc that = (ImportResolver.PluginImportDesc)o;
            if(this.major != that.major) {
               return false;
            } else if(this.minor != that.minor) {
               return false;
            } else {
               if(this.pluginPrefix != null) {
                  if(!this.pluginPrefix.equals(that.pluginPrefix)) {
                     return false;
                  }
               } else if(that.pluginPrefix != null) {
                  return false;
               }

               return true;
            }
         } else {
            return false;
         }
      }

      public int hashCode() {
         int result = this.pluginPrefix != null?this.pluginPrefix.hashCode():0;
         result = 31 * result + this.major;
         result = 31 * result + this.minor;
         return result;
      }

      /**
       * A major version of -1 only comes from an import without a version. Such a plugin
       * descriptor resolves nothing.
       */
      private boolean isValid() {
         if(this.major != -1) {
            return true;
         } else {
            return false;
         }
      }

      // an empty plugin name and a version of -1 act as wildcards
      private boolean isSamePlugin(IExportInfo eInfo) {
         // The plugin name must equal the prefix or be empty. Then major and minor must match
         // unless this side has -1. E.g. prefix "a.b" 1.0 matches an export "a.b" 1.0 and an
         // export with empty plugin name 1.0, but not "a.b" 1.1.
         return !this.pluginPrefix.equals(eInfo.getPluginName()) && !eInfo.getPluginName().isEmpty()?false:(this.major != -1 && this.major != eInfo.getVersionMajor()?false:this.minor == -1 || this.minor == eInfo.getVersionMinor());
      }
   }

   /**
    * Bundles the asset resolver, the folder to search and the selectors for one relative lookup.
    */
   private static class UIASearchQuery {
      private final AssetResolver assetResolver;
      private final IPath folderPath;
      private final List<Selector> selectors;

      private UIASearchQuery(AssetResolver assetResolver, IPath folderPath, List<Selector> selectors) {
         this.assetResolver = assetResolver;
         this.folderPath = folderPath;
         this.selectors = selectors;
      }

      private IFile getBestMatchFile(String fileName) {
         URI uri;
         try {
            // Builds an "asset" URI with the folder plus file name as its scheme-specific part. A
            // syntax error yields null rather than an exception.
            uri = new URI("asset", this.folderPath.append(fileName).toPortableString(), (String)null);
         } catch (URISyntaxException e) {
            return null;
         }

         return this.assetResolver.getFile(uri, (Selector[])this.selectors.toArray(new Selector[this.selectors.size()]));
      }

      private List<IFile> getFilesForFolder() {
         try {
            // A missing folder counts as an empty folder.
            return this.assetResolver.getFilesForFolder(this.folderPath, this.selectors);
         } catch (MissingResourceException e) {
            return Collections.emptyList();
         }
      }
   }

   /**
    * An import of a folder relative to the context file, resolved through asset files rather than
    * the plugin exports.
    */
   private static final class RelativePathImportDesc implements ImportResolver.IImportDesc {
      private final List<String> segments;

      private RelativePathImportDesc(List<String> segments) {
         this.segments = segments;
      }

      public IComponentInfo resolveComponentInfo(GlobalModelInfo globalModelInfo, ImportResolver resolver, String astObjectName) {
         UIASearchQuery searchQuery = this.createSearchQueryOrNull(resolver);
         if(searchQuery != null) {
            // Looks for "<name>.qml" in the folder, e.g. "Button" gives "Button.qml". The asset
            // resolver picks the best variant for the selectors. That file's location is then
            // mapped to a component ID and looked up in the model.
            IFile bestMatch = searchQuery.getBestMatchFile((new StringBuilder(String.valueOf(astObjectName))).append(".qml").toString());
            if(bestMatch != null) {
               String componentID = ComponentID.toComponentID(bestMatch.getLocation());
               IComponentInfo componentInfo = globalModelInfo.getComponentInfoOrNullForComponentID(null, componentID);
               if(componentInfo != null) {
                  return componentInfo;
               }
            }
         }

         return null;
      }

      public void resolveSafeQMLNameMap(Map<String, IComponentInfo> safeQMLNameMap, GlobalModelInfo globalModelInfo, ImportResolver resolver) {
         UIASearchQuery searchQuery = this.createSearchQueryOrNull(resolver);
         if(searchQuery != null) {
            List foundFiles = searchQuery.getFilesForFolder();
            Iterator fileIterator = foundFiles.iterator();

            while(true) {
               IFile file;
               String fileName;
               do {
                  if(!fileIterator.hasNext()) {
                     return;
                  }

                  file = (IFile)fileIterator.next();
                  fileName = file.getName();
               } while(!fileName.endsWith(".qml"));

               String componentID = ComponentID.toComponentID(file.getLocation());
               IComponentInfo componentInfo = globalModelInfo.getComponentInfoOrNullForComponentID(null, componentID);
               if(componentInfo != null) {
                  // Only files known to the model are added. A component found this way is assumed
                  // to be custom, because of the cast.
                  String qmlName = ((ICustomComponentInfo)componentInfo).getComponentName();
                  if(!safeQMLNameMap.containsKey(qmlName)) {
                     safeQMLNameMap.put(qmlName, componentInfo);
                  }
               }
            }
         }
      }

      private UIASearchQuery createSearchQueryOrNull(ImportResolver resolver) {
         // Relative imports need an asset resolver and a folder; without them they resolve nothing.
         if(resolver.assetResolver == null || resolver.folderPath == null) {
            return null;
         } else {
            IPath path = resolver.folderPath;

            String segment;
            // Appends each segment in order to the context folder. With no segments the folder
            // itself is searched.
            for(Iterator segmentIterator = this.segments.iterator(); segmentIterator.hasNext(); path = path.append(segment)) {
               segment = (String)segmentIterator.next();
            }

            return new UIASearchQuery(resolver.assetResolver, path, resolver.selectors);
         }
      }

      public boolean equals(Object o) {
         if(this == o) {
            return true;
         } else if(o != null && this.getClass() == o.getClass()) {
            ImportResolver.RelativePathImportDesc that = (ImportResolver.RelativePathImportDesc)o;
            if(this.segments != null) {
               if(!this.segments.equals(that.segments)) {
                  return false;
               }
            } else if(that.segments != null) {
               return false;
            }

            return true;
         } else {
            return false;
         }
      }

      public int hashCode() {
         int result = this.segments != null?this.segments.hashCode():0;
         return result;
      }
   }

   /**
    * Resolves nothing and adds no names. All instances are equal and share hash code 0.
    */
   private static final class UnknownImportDesc implements ImportResolver.IImportDesc {
      public IComponentInfo resolveComponentInfo(GlobalModelInfo globalModelInfo, ImportResolver resolver, String astObjectName) {
         return null;
      }

      public void resolveSafeQMLNameMap(Map<String, IComponentInfo> safeQMLNameMap, GlobalModelInfo globalModelInfo, ImportResolver resolver) {
      }

      public int hashCode() {
         return 0;
      }

      public boolean equals(Object obj) {
         return obj instanceof ImportResolver.UnknownImportDesc;
      }
   }
}
