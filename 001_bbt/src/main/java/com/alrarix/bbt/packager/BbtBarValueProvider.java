/*
 * Implements the manifest getters by delegating to a parsed application descriptor
 * (BbtExtensionXml), while subclasses supply the entry-point path, assets folder and entry-point
 * type. setDescriptor loads the descriptor and must run before the delegating getters. The
 * configuration ID is kept in a field, so it can be set before or after the descriptor is loaded,
 * and both paths push it into the descriptor. getEntryPoint joins app/, the subclass assets folder
 * and the entry-point path.
 */
package com.alrarix.bbt.packager;

import com.alrarix.bbt.xml.BbtExtensionXml;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.xml.sax.SAXException;

/**
 * Provides application data.
 * 
 */
public abstract class BbtBarValueProvider implements IBarManifestValueProvider {

  public static final String APP_LINK = "app/";
  private boolean debug;
  /**
   * Null until setDescriptor runs; the delegating getters dereference it, so a provider built with
   * the no-argument constructor needs setDescriptor before use.
   */
  protected BbtExtensionXml qnxDescriptor;
  protected File qnxFile;
  private String configurationId;

  public BbtBarValueProvider(File file) throws SAXException, IOException {
    setDescriptor(file);
  }

  public BbtBarValueProvider() {
  }

  public void setDescriptor(File file) throws SAXException, IOException {
    qnxFile = file;

    if (file != null) {
      qnxDescriptor = new BbtExtensionXml(qnxFile.getPath());
    } else {
      // A null file yields an empty descriptor object rather than leaving the field null.
      qnxDescriptor = new BbtExtensionXml();
    }

    // Reapplies the configuration ID stored by setConfigurationId, so an ID set before the
    // descriptor is loaded is not lost.
    qnxDescriptor.setConfigurationId(configurationId);
  }

  public File getQnxXmlDescriptorFile() {
    return qnxFile;
  }

  @Override
  public String getName() {
    return qnxDescriptor.getName();
  }

  @Override
  public String getVersion() {
    return qnxDescriptor.getVersion();
  }

  @Override
  public String getApplicationId() {
    return qnxDescriptor.getApplicationId().trim();
  }

  @Override
  public String getOrientation() {
    return qnxDescriptor.getOrientation();
  }

  @Override
  public Locale getLanguageLocale() {
    return qnxDescriptor.getLanguageLocale();
  }

  @Override
  public void setLanguageLocale(Locale languageLocale) {
    qnxDescriptor.setLanguageLocale(languageLocale);
  }

  @Override
  public String getIcon(int size) {

    String icon = qnxDescriptor.getIcon();

    if (icon != null) {
      return icon;
    }

    return null;
  }

  @Override
  public String getDescription() {
    return qnxDescriptor.getDescription();
  }

  public Set getUsedLocales() {
    return qnxDescriptor.getUsedLocales();
  }

  @Override
  public Set<Locale> getPackageLocales() {
    Set<Locale> used = qnxDescriptor.getUsedLocales();
    // Adds the descriptor's package locales into the set returned for used locales and returns
    // that same set.
    used.addAll(qnxDescriptor.getPackageLocales());
    return used;
  }

  @Override
  public abstract String getEntryPointPath();

  @Override
  public boolean isEntryPointAnAsset() {
    return true;
  }

  @Override
  public String getEntryPoint() {
    if (isEntryPointAnAsset()) {
      // For example, with assets folder native/ and entry-point path mybinary this gives
      // app/native/mybinary.
      return APP_LINK + getAssetsFolder() + getEntryPointPath();
    } else {
      return getEntryPointPath();
    }
  }

  @Override
  public String getAuthor() {
    return qnxDescriptor.getAuthor();
  }

  @Override
  public String getAuthorId() {
    return qnxDescriptor.getAuthorId();
  }

  @Override
  public String getPackageId() {
    return qnxDescriptor.getPackageId();
  }

  @Override
  public String getBuildId() {
    String file = qnxDescriptor.getBuildIdFile();
    // A build-ID file value from the descriptor, when present, is returned in place of the build
    // ID itself.
    if (file != null) {
      return file;
    }

    return qnxDescriptor.getBuildId();
  }

  @Override
  public String getPlatformArchitecture() {
    return qnxDescriptor.getPlatformArchitecture();
  }

  @Override
  public String getPlatformVersion() {
    return qnxDescriptor.getPlatformVersion();
  }

  @Override
  public String getCategory() {
    return qnxDescriptor.getCategory();
  }

  @Override
  public Map<String, String> getEnv() {
    return qnxDescriptor.getEnv();
  }

  @Override
  public List<String> getArguments() {
    return qnxDescriptor.getArguments();
  }

  @Override
  public Collection<String> getPermissions(boolean user, boolean system) {
    return qnxDescriptor.getPermissions(user, system);
  }

  @Override
  public String getSplashScreen() {
    return qnxDescriptor.getSplashScreen();
  }

  @Override
  public String getAssetType(String nameWithDir) {
    return qnxDescriptor.getAssetType(nameWithDir);
  }

  @Override
  public String getEntryPointName() {
    return qnxDescriptor.getEntryPointName();
  }

  @Override
  public String getConfigurationId() {
    return qnxDescriptor.getConfigurationId();
  }

  @Override
  public abstract String getAssetsFolder();

  @Override
  public void setConfigurationId(String configurationId) {
    this.configurationId = configurationId;
    // The null check lets the ID be stored before any descriptor exists; setDescriptor applies it
    // later.
    if (qnxDescriptor != null) {
      qnxDescriptor.setConfigurationId(configurationId);
    }
  }

  @Override
  public abstract String getEntryPointType();

  @Override
  public Collection<AssetGroup> getAssets() {
    return qnxDescriptor.getAssets();
  }

  @Override
  public String resolveRelativePath(String path) {
    // Relative paths resolve against the descriptor's directory: with descriptor
    // /work/app/blackberry-tablet.xml, icon.png becomes /work/app/icon.png.
    return new File(qnxFile.getAbsoluteFile().getParent(), path).getAbsolutePath();
  }

  @Override
  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  @Override
  public boolean isDebug() {
    return debug;
  }

  @Override
  public Map<String, String> getPathVars() {
    Map<String, String> map = new LinkedHashMap<String, String>();
    // A new insertion-ordered map is built on each call, holding only CPUVARDIR mapped to the
    // platform architecture.
    map.put("CPUVARDIR", getPlatformArchitecture());
    return map;
  }
}
