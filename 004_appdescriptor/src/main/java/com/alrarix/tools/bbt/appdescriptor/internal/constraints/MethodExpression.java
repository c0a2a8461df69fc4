/*
 * Calls a public no-argument method reflectively on a target and reports the method's return type
 * as its type.
 */
package com.alrarix.tools.bbt.appdescriptor.internal.constraints;

import com.alrarix.tools.bbt.appdescriptor.internal.AppDescriptorModelPlugin;

import java.lang.reflect.Method;

import org.eclipse.emf.ecore.EcorePackage;

class MethodExpression<T> implements Expression<T> {

    private final Method method;

    public MethodExpression(Class<?> owner, String name) {
        try {
            // getMethod finds only public methods with no parameters, inherited ones included; a
            // miss becomes an IllegalArgumentException naming the feature.
            method = owner.getMethod(name);
        } catch (Exception e) {
            throw new IllegalArgumentException("No such feature: " + name, e);
        }
    }

    public Class<? extends T> getType() {
        return (Class<? extends T>) method.getReturnType();
    }

    public T evaluate(Object target) {
        T result = null;
        try {
            if (target == null) {
                // Return "default" value for this method's return type
                result = (T) SimpleConstraints.getDefaultValue(EcorePackage.eINSTANCE, getType());
            } else {
                result = (T) method.invoke(target);
            }
        } catch (Exception e) {
            AppDescriptorModelPlugin.INSTANCE.log(e);
        }
        return result;
    }

}
