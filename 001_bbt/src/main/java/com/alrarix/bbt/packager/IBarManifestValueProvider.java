package com.alrarix.bbt.packager;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Manifest value provider defines appropriate getters for all manifest values.
 * 
 */
public interface IBarManifestValueProvider {

  /**
   * @return an application author name
   */
  public String getAuthor();

  /**
   * @return an application author id
   */
  public String getAuthorId();

  /**
   * @return a package identifier
   */
  public String getPackageId();

  /**
   * @return a build ID
   */
  public String getBuildId();

  /**
   * @return a platform architecture
   */
  public String getPlatformArchitecture();

  /**
   * @return a target platform OS API level
   */
  public String getPlatformVersion();

  /**
   * This method returns locales used both for package and resources. For instance,
   * localized names, splash screens, etc.
   * 
   * @return package locales.
   */
  public Set<Locale> getPackageLocales();

  /**
   * @return an application category name
   */
  public String getCategory();

  /**
   * @return an application icon
   */
  public String getIcon(int size);

  /**
   * @return get all environment variables that need to be set at application start
   */
  public Map<String, String> getEnv();

  /**
   * @return an application arguments
   */
  public List<String> getArguments();

  /**
   * @return an application permissions
   */
  public Collection<String> getPermissions(boolean user, boolean system);

  /**
   * @return a splashscreen file
   */
  public String getSplashScreen();

  /**
   * @return an asset type for an asset designated by name
   * @param nameWithDir
   *          A name (at the top level of assets), or a relative path
   */
  public String getAssetType(String nameWithDir);

  /**
   * @return an application entry point name
   */
  public String getEntryPointName();

  /**
   * @return an application name
   */
  public String getName();

  /**
   * @return a locale for the documents that developer has used
   */
  public Locale getLanguageLocale();

  /**
   * Set the locale that value providers shall be asked for.
   * 
   * @param locale
   */
  public void setLanguageLocale(Locale locale);

  /**
   * Enable or disable debugging.
   */
  public void setDebug(boolean forceDebug);

  /**
   * @return true if debugging is enabled.
   */
  public boolean isDebug();

  /**
   * @return an application description
   */
  public String getDescription();

  /**
   * @return an application version
   */
  public String getVersion();

  /**
   * @return an application id
   */
  public String getApplicationId();

  /**
   * @return a path of the entry point
   */
  public String getEntryPointPath();

  /**
   * @return an application orientation
   */
  public String getOrientation();

  /**
   * @return an application name for installation displays with path
   */
  public String getEntryPoint();

  /**
   * @return a configuration ID of the currently used configuration.
   */
  public String getConfigurationId();

  /**
   * @return an assets folder.
   */
  public String getAssetsFolder();

  /**
   * Set the configuration ID of the configuration that
   * will be used from the application descriptor.
   * 
   * @param configurationId
   */
  public void setConfigurationId(String configurationId);

  /**
   * @return if true, an entry point is put into an asset folder; otherwise, it is a top-level
   *         entry.
   */
  public boolean isEntryPointAnAsset();

  /**
   * @return an entry point type of the application
   */
  public String getEntryPointType();

  /**
   * @return a collection of asset groups, defined in a descriptor
   */
  public Collection<AssetGroup> getAssets();

  /**
   * Resolve relative path to the absolute path in the file system.
   * 
   * @param relPath
   *          File location.
   * @return Absolute path to the file.
   */
  public String resolveRelativePath(String relPath);

  /**
   * return current path variables for resolving of asset paths
   */
  public Map<String, String> getPathVars();

}
