/*
 * Runs the missing-root check and then the symbol check on the same model context, with both
 * writing their annotations into one collector.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.validation;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.ISemanticAnnotation;

/**
 * The Class BuiltInSemanticValidator combines the built in validators.
 */
public final class BuiltInSemanticValidator implements ISemanticAnnotation.Validator {

    private final MissingRootValidator missingRootValidator = new MissingRootValidator();
    private final QMLSemanticValidator unknownSymbolValidator = new QMLSemanticValidator();

    @Override
    public void validate(IQMLModelContext modelContext, ISemanticAnnotation.Collector collector) {
        // Neither check stops the other, so the symbol check still runs when the root is missing,
        // and the root annotation is added first.
        missingRootValidator.validate(modelContext, collector);
        unknownSymbolValidator.validate(modelContext, collector);
    }

}
