package com.alrarix.tools.bbt.appdescriptor;

import org.eclipse.emf.ecore.EObject;

/**
 * A named action entry of a descriptor container. Type and System are kept in step by ActionImpl:
 * setting either one updates the other, so a SYSTEM type always goes with a true system flag and
 * USER with false.
 */
public interface Action extends EObject {
    /**
     * Returns the value of the '<em><b>Id</b></em>' attribute.
     * 
     * @return the value of the '<em>Id</em>' attribute.
     * @see #setId(String)
     */
    String getId();

    /**
     * Sets the value of the '{@link com.alrarix.tools.bbt.appdescriptor.Action#getId <em>Id</em>}' attribute.
     * 
     * @param value the new value of the '<em>Id</em>' attribute.
     * @see #getId()
     */
    void setId(String value);

    /**
     * Returns the value of the '<em><b>Type</b></em>' attribute.
     * The literals are from the enumeration {@link com.alrarix.tools.bbt.appdescriptor.ActionTypeKind}.
     * 
     * @return the value of the '<em>Type</em>' attribute.
     * @see com.alrarix.tools.bbt.appdescriptor.ActionTypeKind
     * @see #setType(ActionTypeKind)
     */
    ActionTypeKind getType();

    /**
     * Sets the value of the '{@link com.alrarix.tools.bbt.appdescriptor.Action#getType <em>Type</em>}' attribute.
     * 
     * @param value the new value of the '<em>Type</em>' attribute.
     * @see com.alrarix.tools.bbt.appdescriptor.ActionTypeKind
     * @see #getType()
     */
    void setType(ActionTypeKind value);

    /**
     * Returns the value of the '<em><b>System</b></em>' attribute.
     * 
     * @return the value of the '<em>System</em>' attribute.
     * @see #setSystem(boolean)
     */
    boolean isSystem();

    /**
     * Sets the value of the '{@link com.alrarix.tools.bbt.appdescriptor.Action#isSystem <em>System</em>}' attribute.
     * 
     * @param value the new value of the '<em>System</em>' attribute.
     * @see #isSystem()
     */
    void setSystem(boolean value);

} // Action
