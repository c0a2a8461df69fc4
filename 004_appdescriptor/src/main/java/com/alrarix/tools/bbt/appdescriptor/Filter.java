/*
 * Declares an invoke target's filter: MIME types and actions, each given as strings and as
 * StringValue lists, plus a string-to-string property map.
 */
package com.alrarix.tools.bbt.appdescriptor;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EObject;

public interface Filter extends EObject {
    EList<String> getMimeTypes();

    EList<StringValue> getMimeTypeValues();

    EList<String> getActions();

    EList<StringValue> getActionValues();

    EMap<String, String> getProperties();
}
