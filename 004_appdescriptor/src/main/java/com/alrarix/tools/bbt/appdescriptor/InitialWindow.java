/*
 * Declares initial window settings: orientation, auto-orientation, a system chrome string and
 * transparency. Each of the three unsettable ones has an isSet query that tells an explicit value
 * from the default.
 */
package com.alrarix.tools.bbt.appdescriptor;

import org.eclipse.emf.ecore.EObject;

public interface InitialWindow extends EObject {
    OrientationKind getOrientation();

    void setOrientation(OrientationKind value);

    void unsetOrientation();

    boolean isSetOrientation();

    boolean isAutoOrients();

    void setAutoOrients(boolean value);

    void unsetAutoOrients();

    boolean isSetAutoOrients();

    String getSystemChrome();

    void setSystemChrome(String value);

    boolean isTransparent();

    void setTransparent(boolean value);

    void unsetTransparent();

    boolean isSetTransparent();
}
