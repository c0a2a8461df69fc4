package com.alrarix.tools.bbt.appdescriptor;

import com.alrarix.tools.bbt.appdescriptor.impl.AppDescriptorFactoryImpl;

import org.eclipse.emf.ecore.EFactory;

/**
 * Factory for every concrete type of the descriptor model. Objects should come from here because
 * the impl constructors, such as ActionImpl's, are protected.
 */
public interface AppDescriptorFactory extends EFactory {
    /**
     * The singleton instance of the factory.
     */
    AppDescriptorFactory eINSTANCE = AppDescriptorFactoryImpl.init();

    /**
     * Returns a new object of class '<em>App Descriptor</em>'.
     * 
     * @return a new object of class '<em>App Descriptor</em>'.
     */
    AppDescriptor createAppDescriptor();

    /**
     * Returns a new object of class '<em>Configuration</em>'.
     * 
     * @return a new object of class '<em>Configuration</em>'.
     */
    Configuration createConfiguration();

    /**
     * Returns a new object of class '<em>Localized</em>'.
     * 
     * @return a new object of class '<em>Localized</em>'.
     */
    Localized createLocalized();

    /**
     * Returns a new object of class '<em>Initial Window</em>'.
     * 
     * @return a new object of class '<em>Initial Window</em>'.
     */
    InitialWindow createInitialWindow();

    /**
     * Returns a new object of class '<em>Action</em>'.
     * 
     * @return a new object of class '<em>Action</em>'.
     */
    Action createAction();

    /**
     * Returns a new object of class '<em>Asset</em>'.
     * 
     * @return a new object of class '<em>Asset</em>'.
     */
    Asset createAsset();

    /**
     * Returns a new object of class '<em>Variable</em>'.
     * 
     * @return a new object of class '<em>Variable</em>'.
     */
    Variable createVariable();

    /**
     * Returns a new object of class '<em>Icon List</em>'.
     * 
     * @return a new object of class '<em>Icon List</em>'.
     */
    IconList createIconList();

    /**
     * Returns a new object of class '<em>Splash Screen List</em>'.
     * 
     * @return a new object of class '<em>Splash Screen List</em>'.
     */
    SplashScreenList createSplashScreenList();

    /**
     * Returns a new object of class '<em>Invoke Target</em>'.
     * 
     * @return a new object of class '<em>Invoke Target</em>'.
     */
    InvokeTarget createInvokeTarget();

    /**
     * Returns a new object of class '<em>Filter</em>'.
     * 
     * @return a new object of class '<em>Filter</em>'.
     */
    Filter createFilter();

    /**
     * Returns a new object of class '<em>Entry Point</em>'.
     * 
     * @return a new object of class '<em>Entry Point</em>'.
     */
    EntryPoint createEntryPoint();

    /**
     * Returns a new object of class '<em>Include Pattern</em>'.
     * 
     * @return a new object of class '<em>Include Pattern</em>'.
     */
    IncludePattern createIncludePattern();

    /**
     * Returns a new object of class '<em>Exclude Pattern</em>'.
     * 
     * @return a new object of class '<em>Exclude Pattern</em>'.
     */
    ExcludePattern createExcludePattern();

    /**
     * Returns a new object of class '<em>String Value</em>'.
     * 
     * @return a new object of class '<em>String Value</em>'.
     */
    StringValue createStringValue();

    /**
     * Returns the package supported by this factory.
     * 
     * @return the package supported by this factory.
     */
    AppDescriptorPackage getAppDescriptorPackage();

} // AppDescriptorFactory
