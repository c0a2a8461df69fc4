/*
 * Reads one EMF structural feature from a target EObject and reports the feature's instance class
 * as its type.
 */
package com.alrarix.tools.bbt.appdescriptor.internal.constraints;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;

class FeatureExpression<T> implements Expression<T> {

    private final EStructuralFeature feature;

    public FeatureExpression(EStructuralFeature feature) {
        this.feature = feature;
    }

    @SuppressWarnings("unchecked")
    public Class<? extends T> getType() {
        return (Class<? extends T>) feature.getEType().getInstanceClass();
    }

    final EStructuralFeature getFeature() {
        return feature;
    }

    @SuppressWarnings("unchecked")
    public T evaluate(Object target) {
        T result;
        // A null target yields the default value that SimpleConstraints gives for the feature's
        // type, instead of failing; any non-null target must be an EObject.
        if (target == null) {
            // Return "default" value for this feature's type
            result = (T) SimpleConstraints.getDefaultValue(EcorePackage.eINSTANCE, getType());
        } else {
            result = (T) ((EObject) target).eGet(feature);
        }
        return result;
    }

}
