/*
 * Holds one wizard's settings, read from an extension configuration element, along with the
 * template the user picked, and notifies registered listeners when that choice changes. Required
 * attributes are logged when blank and replaced by a "!"-prefixed placeholder, while optional ones
 * fall back to an empty string. When no template has been set, getTemplate loads one from the
 * storage attribute.
 */
package com.alrarix.tools.ide.bbt.examples.wizards;

import com.alrarix.tools.ide.bbt.examples.Activator;
import com.alrarix.tools.ide.bbt.internal.core.mbs.ProjectTemplate;
import com.alrarix.tools.utils.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class WizardConfiguration {
  private final IConfigurationElement config;
  private ProjectTemplate template;
  private List<IProjectTemplateSelectionListener> listeners;

  public WizardConfiguration(IConfigurationElement wizard) {
    this.listeners = new ArrayList<IProjectTemplateSelectionListener>();
    this.config = wizard;
  }

  /**
   * A blank required attribute is logged and returned as "!" followed by its name, for example
   * "!storage", so callers still get text.
   */
  private String getWizardAttribute(String att) {
    if (att == null) {
      throw new NullPointerException();
    }
    String result = config.getAttribute(att);
    if (StringUtil.isBlank(result)) {
      Activator.error("Missing attribute for wizard: " + att);
      result = "!" + att;
    }
    return result;
  }

  /**
   * A blank value, or a MissingResourceException from the lookup, gives "" without logging.
   */
  private String getWizardAttributeOptional(String att) {
    if (att == null) {
      throw new NullPointerException();
    }
    String result;
    try {
      result = config.getAttribute(att);
      if (StringUtil.isBlank(result)) result = "";
    } catch (MissingResourceException e) {
      result = "";
    }
    return result;
  }

  public IPath getStoragePath() {
    return new Path(getWizardAttribute("storage"));
  }


  public String getName() {
    return getWizardAttribute("name");
  }

  public String getFinalPerspective() {
    return getWizardAttribute("finalPerspective");
  }

  public String getOpenCheatsheet() {
    return getWizardAttributeOptional("openCheatsheet");
  }
    
  /**
   * If loading throws, the error is logged and null is returned, and because the field stays null
   * the next call tries again.
   */
  public ProjectTemplate getTemplate() {
    if (template == null) {
      try {
        template = ProjectTemplate.fromContext(getStoragePath().toString());
      } catch (CoreException e) { Activator.error(e); }
    }
    return template;
  }
  
  public void setTemplate(ProjectTemplate template) {
    this.template = template;
  }
  
  public void addListener(IProjectTemplateSelectionListener listener) {
    this.listeners.add(listener);
  }
  
  /**
   * Listeners run in the order they were added and read the template that setTemplate stored just
   * before.
   */
  public void projectTemplateSelectionChanged() {
    for (Iterator<IProjectTemplateSelectionListener> iter = listeners.iterator(); iter.hasNext();) {
      IProjectTemplateSelectionListener listener = iter.next();
      
      listener.projectTemplateSelectionChanged();
    }
  }
}
