/*
 * Compiles a dotted path into a chain of feature or method steps resolved against an EMF class,
 * then walks that chain from a target, feeding each step's result to the next. The last step's
 * type becomes the path's type. Iterables and localized values fan out, so evaluation can yield
 * lists. evaluateSetting instead resolves the EMF setting of the final feature.
 */
package com.alrarix.tools.bbt.appdescriptor.internal.constraints;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.Localized;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;

public class PathExpression<T> implements Expression<T> {

    private final Expression<?>[] steps;

    private final Class<? extends T> type;

    public PathExpression(EClass context, String path) {
        // Each name is trimmed before lookup; type tracks the classifier reached so far and
        // decides how the next name is resolved.
        String[] names = path.split("\\.");
        steps = new Expression<?>[names.length];
        EClassifier type = context;
        for (int i = 0; i < names.length; ++i) {
            if (type instanceof EClass) {
                // The feature can be either structural or derived
                EStructuralFeature feature = ((EClass) type)
                        .getEStructuralFeature(names[i].trim());
                /*
                 * If we can't find a structural feature but the context is type Localized then we
                 * construct a MethodExpression on String for it, which is applied to the
                 * string values of the localized text.
                 */
                if (feature == null && type == AppDescriptorPackage.Literals.LOCALIZED) {
                    // For example, a step named length after a Localized feature becomes a call to
                    // String.length, later applied to every text of the localized value.
                    steps[i] = new MethodExpression<String>(String.class, names[i].trim());
                    type = SimpleConstraints.getEType(context.getEPackage(), steps[i].getType());
                } else {
                    // On any other EClass an unknown name leaves feature null, so construction
                    // fails with a NullPointerException at getEType.
                    steps[i] = new FeatureExpression(feature);
                    type = feature.getEType();
                }
            } else {
                // After a non-class type, the name is looked up as a public method on its Java
                // instance class.
                steps[i] = new MethodExpression(type.getInstanceClass(), names[i].trim());
                type = SimpleConstraints.getEType(context.getEPackage(), steps[i].getType());
            }
        }
        this.type = (Class<? extends T>) type.getInstanceClass();
    }

    public Class<? extends T> getType() {
        return type;
    }

    public T evaluate(Object target) {
        return (T) evaluateFrom(0, target);
    }

    private Object evaluateFrom(int step, Object target) {
        Object result = target;
        for (int i = step; i < steps.length; ++i) {
            // Before a method step, a Localized value becomes the list of its default value
            // followed by all translations; feature steps still read the Localized object itself.
            if (result instanceof Localized && !(steps[i] instanceof FeatureExpression)) {
                // Evaluate method on all string values (including default value)
                Localized localized = (Localized) result;
                List<String> strings = new ArrayList<String>(1 + localized.getValues().size());
                strings.add(localized.getDefaultValue());
                strings.addAll(localized.getValues().values());
                result = strings;
            }
            // Each element is passed recursively through evaluateFrom from the same step, and the
            // list of their results replaces the current value.
            if (result instanceof Iterable<?>) {
                List<Object> list = new ArrayList<Object>();
                for (Iterator<?> iter = ((Iterable<?>) result).iterator(); iter.hasNext();) {
                    list.add(evaluateFrom(i, iter.next()));
                }
                result = list;
            } else {
                result = steps[i].evaluate(result);
            }
        }
        return result;
    }

    public EStructuralFeature.Setting evaluateSetting(EObject target) {
        EStructuralFeature.Setting result = null;

        // TODO: how do we do any of this if we need to use a derived feature
        // method instead??
        int last = steps.length - 1;
        // Only a path ending in a structural feature has a setting; otherwise the result is null.
        if (steps[last] instanceof FeatureExpression<?>) {
            FeatureExpression<?> feature = (FeatureExpression<?>) steps[last];
            Object context = target;
            for (int i = 0; i < last; ++i) {
                context = steps[i].evaluate(context);
                // A path that fans out into a collection has no single owner, so the result is
                // null.
                if (context instanceof Iterable<?>) {
                    context = null;
                    break;
                }
            }
            if (context instanceof InternalEObject) {
                result = ((InternalEObject) context).eSetting(feature.getFeature());
            }

        }

        return result;
    }
}
