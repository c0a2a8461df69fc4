package com.alrarix.tools.bbt.appdescriptor;

import com.alrarix.tools.bbt.appdescriptor.util.PathResolver;

import org.eclipse.emf.common.util.EList;

/**
 * Root of the descriptor model. It is itself a Container, so its top-level settings sit beside a
 * list of named configurations that are Containers too.
 */
public interface AppDescriptor extends Container {
    /**
     * Named configurations owned by this descriptor; each one refers back through
     * Configuration.getApp().
     */
    EList<Configuration> getConfigurations();

    /**
     * Returns the value of the '<em><b>Cascades Theme</b></em>' attribute.
     * 
     * @return the value of the '<em>Cascades Theme</em>' attribute.
     * @see #setCascadesTheme(String)
     */
    String getCascadesTheme();

    /**
     * Sets the value of the '{@link com.alrarix.tools.bbt.appdescriptor.AppDescriptor#getCascadesTheme <em>Cascades Theme</em>}' attribute.
     * 
     * @param value the new value of the '<em>Cascades Theme</em>' attribute.
     * @see #getCascadesTheme()
     */
    void setCascadesTheme(String value);

    /**
     * Returns the value of the '<em><b>Package Name</b></em>' attribute.
     * 
     * @return the value of the '<em>Package Name</em>' attribute.
     * @see #setPackageName(String)
     */
    String getPackageName();

    /**
     * Sets the value of the '{@link com.alrarix.tools.bbt.appdescriptor.AppDescriptor#getPackageName <em>Package Name</em>}' attribute.
     * 
     * @param value the new value of the '<em>Package Name</em>' attribute.
     * @see #getPackageName()
     */
    void setPackageName(String value);

    /**
     * Returns the value of the '<em><b>Package ID</b></em>' attribute.
     * 
     * @return the value of the '<em>Package ID</em>' attribute.
     * @see #setPackageID(String)
     */
    String getPackageID();

    /**
     * Sets the value of the '{@link com.alrarix.tools.bbt.appdescriptor.AppDescriptor#getPackageID <em>Package ID</em>}' attribute.
     * 
     * @param value the new value of the '<em>Package ID</em>' attribute.
     * @see #getPackageID()
     */
    void setPackageID(String value);

    /**
     * Returns the value of the '<em><b>Package Version</b></em>' attribute.
     * 
     * @return the value of the '<em>Package Version</em>' attribute.
     * @see #setPackageVersion(String)
     */
    String getPackageVersion();

    /**
     * Sets the value of the '{@link com.alrarix.tools.bbt.appdescriptor.AppDescriptor#getPackageVersion <em>Package Version</em>}' attribute.
     * 
     * @param value the new value of the '<em>Package Version</em>' attribute.
     * @see #getPackageVersion()
     */
    void setPackageVersion(String value);

    /**
     * Returns the value of the '<em><b>Package Locale List</b></em>' attribute.
     * 
     * @return the value of the '<em>Package Locale List</em>' attribute.
     * @see #setPackageLocaleList(String)
     */
    String getPackageLocaleList();

    /**
     * Sets the value of the '{@link com.alrarix.tools.bbt.appdescriptor.AppDescriptor#getPackageLocaleList <em>Package Locale List</em>}' attribute.
     * 
     * @param value the new value of the '<em>Package Locale List</em>' attribute.
     * @see #getPackageLocaleList()
     */
    void setPackageLocaleList(String value);

    /**
     * Locale entries as a list, next to the single-string Package Locale List attribute above.
     */
    EList<String> getPackageLocale();

    /**
     * Build ID as a plain int. It has its own unset state, so isSetBuildID() tells an explicit
     * value apart from the default.
     */
    int getBuildID();

    void setBuildID(int value);

    /**
     * Returns Build ID to its unset state, which isSetBuildID() then reports as false.
     */
    void unsetBuildID();

    boolean isSetBuildID();

    /**
     * Returns the value of the '<em><b>Build ID File</b></em>' attribute.
     * 
     * @return the value of the '<em>Build ID File</em>' attribute.
     * @see #setBuildIDFile(String)
     */
    String getBuildIDFile();

    /**
     * Sets the value of the '{@link com.alrarix.tools.bbt.appdescriptor.AppDescriptor#getBuildIDFile <em>Build ID File</em>}' attribute.
     * 
     * @param value the new value of the '<em>Build ID File</em>' attribute.
     * @see #getBuildIDFile()
     */
    void setBuildIDFile(String value);

    /**
     * Unsets the value of the '{@link com.alrarix.tools.bbt.appdescriptor.AppDescriptor#getBuildIDFile <em>Build ID File</em>}' attribute.
     * 
     * @see #isSetBuildIDFile()
     * @see #getBuildIDFile()
     * @see #setBuildIDFile(String)
     */
    void unsetBuildIDFile();

    /**
     * Returns whether the value of the '{@link com.alrarix.tools.bbt.appdescriptor.AppDescriptor#getBuildIDFile <em>Build ID File</em>}' attribute is set.
     * 
     * @return whether the value of the '<em>Build ID File</em>' attribute is set.
     * @see #unsetBuildIDFile()
     * @see #getBuildIDFile()
     * @see #setBuildIDFile(String)
     */
    boolean isSetBuildIDFile();

    /**
     * Returns the value of the '<em><b>Author Name</b></em>' attribute.
     * 
     * @return the value of the '<em>Author Name</em>' attribute.
     * @see #setAuthorName(String)
     */
    String getAuthorName();

    /**
     * Sets the value of the '{@link com.alrarix.tools.bbt.appdescriptor.AppDescriptor#getAuthorName <em>Author Name</em>}' attribute.
     * 
     * @param value the new value of the '<em>Author Name</em>' attribute.
     * @see #getAuthorName()
     */
    void setAuthorName(String value);

    /**
     * Returns the value of the '<em><b>Author ID</b></em>' attribute.
     * 
     * @return the value of the '<em>Author ID</em>' attribute.
     * @see #setAuthorID(String)
     */
    String getAuthorID();

    /**
     * Sets the value of the '{@link com.alrarix.tools.bbt.appdescriptor.AppDescriptor#getAuthorID <em>Author ID</em>}' attribute.
     * 
     * @param value the new value of the '<em>Author ID</em>' attribute.
     * @see #getAuthorID()
     */
    void setAuthorID(String value);

    /**
     * Looks up a configuration by its name among getConfigurations().
     */
    Configuration getConfigurationByName(String name);

    /**
     * Build ID worked out with a PathResolver, which allows it to depend on a path such as the
     * Build ID File rather than only the stored attribute.
     */
    int getBuildID(PathResolver resolver);
}
