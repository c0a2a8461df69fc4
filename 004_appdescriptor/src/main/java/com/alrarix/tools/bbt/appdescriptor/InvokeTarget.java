/*
 * Declares an invocation target: a string id, a localized name, an entry point id, type and
 * require strings, one Filter, and its own icon and splash-screen lists.
 */
package com.alrarix.tools.bbt.appdescriptor;

import org.eclipse.emf.ecore.EObject;

public interface InvokeTarget extends EObject {
    String getId();

    void setId(String value);

    Localized getName();

    void setName(Localized value);

    String getEntryPointId();

    void setEntryPointId(String value);

    String getType();

    void setType(String value);

    String getRequire();

    void setRequire(String value);

    /**
     * A single Filter object, whose lists carry the MIME types and actions.
     */
    Filter getFilters();

    void setFilters(Filter value);

    IconList getIconList();

    void setIconList(IconList value);

    SplashScreenList getSplashScreenList();

    void setSplashScreenList(SplashScreenList value);
}
