package com.alrarix.tools.bbt.appdescriptor;

import java.util.Map;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EObject;

/**
 * A string with a default value plus values per locale.
 */
public interface Localized extends EObject {
    /**
     * Returns the value of the '<em><b>Default Value</b></em>' attribute.
     * 
     * @return the value of the '<em>Default Value</em>' attribute.
     * @see #setDefaultValue(String)
     */
    String getDefaultValue();

    /**
     * Sets the value of the '{@link com.alrarix.tools.bbt.appdescriptor.Localized#getDefaultValue <em>Default Value</em>}' attribute.
     * 
     * @param value the new value of the '<em>Default Value</em>' attribute.
     * @see #getDefaultValue()
     */
    void setDefaultValue(String value);

    /**
     * Locale-keyed values that apply in addition to the default value.
     */
    EMap<String, String> getValues();

    /**
     * One locale entry at a time, used as a single-valued view.
     */
    Map.Entry<String, String> getValue();

    void setValue(Map.Entry<String, String> entry);
}
