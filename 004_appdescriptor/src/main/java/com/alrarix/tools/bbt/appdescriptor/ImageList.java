/*
 * Declares a list of Localized images whose add and remove operations take a locale and a path and
 * return a Localized.
 */
package com.alrarix.tools.bbt.appdescriptor;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface ImageList extends EObject {
    EList<Localized> getImages();

    Localized addImage(String locale, String path);

    Localized removeImage(String locale, String path);
}
