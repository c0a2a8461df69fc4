package com.alrarix.bbt.packager;

import java.io.File;
import java.util.regex.Pattern;

/**
 * A source-to-target mapping for a descriptor asset, with optional glob-style inclusion and
 * exclusion filters.
 */
public class AssetGroup {
  private String sourcePath;
  private String targetPath;

  private boolean entry;
  private String type;
  
  // inclusion and exclusion filters
  private Pattern inclusion;
  private Pattern exclusion;

  public AssetGroup(String sourcePath, String targetPath) {
    this.sourcePath = sourcePath;
    this.targetPath = targetPath;
  }

  public String getSourcePath() {
    return sourcePath;
  }

  public void setSourcePath(String sourcePath) {
    this.sourcePath = sourcePath;
  }

  public String getTargetPath() {
    return targetPath;
  }

  public void setTargetPath(String targetPath) {
    this.targetPath = targetPath;
  }

  public boolean isEntry() {
    return entry;
  }

  public void setEntry(boolean entry) {
    this.entry = entry;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }
  
  public void setInclusion(String inclusion) {
    this.inclusion = toPattern(inclusion);
  }
  
  public void setExclusion(String exclusion) {
    this.exclusion = toPattern(exclusion);
  }
  
  /* split by vertical bar, do per set single processing, join all */
  private Pattern toPattern(String value) {
    // A null or blank filter gives a null pattern, which isAccepted treats as no filter.
    if (value == null || value.trim().length() == 0) {
      return null;
    }
    
    // Each alternative is converted on its own and then joined with "|". For example, "a|b"
    // becomes two anchored alternatives.
    String[] set = value.split("\\|");
    String res = "";
    for (int i=0; i<set.length; i++) {
      String part = toPatternStringSingle(set[i]);
      if (res.length() != 0) {
        res += "|";
      }
      res += part;
    }
    
    return Pattern.compile(res);
  }

  public String toPatternStringSingle(String value) {
    String result = value;
    result = result.replaceAll("\\\\", "/"); // replace all backslashes by forward slashes
    
    // "**" is replaced before "*" so the single-star rule does not split it.
    result = result.replaceAll("\\*\\*", "<all>"); // double star is reserved
    result = result.replaceAll("\\*", "<seg>"); // star is reserved
    result = result.replaceAll("<all>/", "\\\\E(?:.*/)?\\\\Q"); // make all components optional
    result = result.replaceAll("<all>", "\\\\E.*\\\\Q"); // anything to the end
    result = result.replaceAll("<seg>", "\\\\E[^/]*\\\\Q"); // anything to the path segment end
    
    // make non file path pattern with starting segment optional
    result = "^(?:.*/|\\A)\\Q" + result + "\\E$"; 
    
    result = result.replaceAll("\\\\Q\\\\E", ""); // drop empty quoted sections
    
    return result;
  }

  public boolean isAccepted(File absoluteFile) {
    // Directories are never filtered, so files inside them can still be checked.
    if (absoluteFile.isDirectory()) {
      // always accept directories
      return true;
    }
    
    // empty (null) pattern matches everything
    if (inclusion != null && !isMatching(inclusion, absoluteFile)) {
      return false;
    }
    
    // Exclusion is checked after inclusion, so a file that matches both is rejected.
    if (exclusion != null && isMatching(exclusion, absoluteFile)) {
      return false;
    }
    
    return true;
  }

  private boolean isMatching(Pattern pattern, File absoluteFile) {
    String path = absoluteFile.getPath();
    // Separators are normalised the same way as the patterns, so Windows paths match.
    String result = path.replaceAll("\\\\", "/"); // replace all backslashes by forward slashes
    return pattern.matcher(result).find();
  }

  public void setFilters(String inc, String exc) {
    this.setInclusion(inc);
    this.setExclusion(exc);
  }
}
