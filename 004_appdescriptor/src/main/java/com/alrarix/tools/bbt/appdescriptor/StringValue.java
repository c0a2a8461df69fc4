/*
 * Wraps one string as a model object, with a getter and a setter.
 */
package com.alrarix.tools.bbt.appdescriptor;

import org.eclipse.emf.ecore.EObject;

public interface StringValue extends EObject {
    String getValue();

    void setValue(String value);
}
