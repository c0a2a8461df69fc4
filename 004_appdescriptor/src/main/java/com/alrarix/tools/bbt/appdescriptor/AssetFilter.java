package com.alrarix.tools.bbt.appdescriptor;

import org.eclipse.emf.ecore.EObject;

/**
 * Common base of include and exclude patterns; the Name holds the pattern text.
 */
public interface AssetFilter extends EObject {
    /**
     * Returns the value of the '<em><b>Name</b></em>' attribute.
     * 
     * @return the value of the '<em>Name</em>' attribute.
     * @see #setName(String)
     */
    String getName();

    /**
     * Sets the value of the '{@link com.alrarix.tools.bbt.appdescriptor.AssetFilter#getName <em>Name</em>}' attribute.
     * 
     * @param value the new value of the '<em>Name</em>' attribute.
     * @see #getName()
     */
    void setName(String value);

    boolean isInclusion();

    boolean isExclusion();
}
