/*
 * Declares the settings that both Container and EntryPoint inherit: a localized app name and
 * splash screen, icon and splash-screen lists, an initial window, environment and entry-property
 * variables, actions, and arguments in two forms. Besides the plain accessors, it offers
 * locale-keyed edits of icons and splash screens that return a Localized, and a lookup of an
 * action by its id string.
 */
package com.alrarix.tools.bbt.appdescriptor;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface BaseContainer extends EObject {
    Localized getAppName();

    void setAppName(Localized value);

    String getEntryPointType();

    void setEntryPointType(String value);

    IconList getIconList();

    void setIconList(IconList value);

    SplashScreenList getSplashScreenList();

    void setSplashScreenList(SplashScreenList value);

    Localized getSplashScreen();

    void setSplashScreen(Localized value);

    InitialWindow getInitialWindow();

    void setInitialWindow(InitialWindow value);

    EList<Variable> getEnvironment();

    EList<Action> getActions();

    EList<StringValue> getArgValues();

    EList<String> getArguments();

    EList<Variable> getEntryProperties();

    Action getAction(String id);

    EList<String> getSplashScreens(String locale);

    /**
     * Counterpart to getSplashScreens: both take the locale as their first argument.
     */
    void setSplashScreens(String locale, EList<String> paths);

    Localized addIcon(String locale, String path);

    Localized removeIcon(String locale, String path);

    Localized addSplashScreen(String locale, String path);

    Localized removeSplashScreen(String locale, String path);
}
