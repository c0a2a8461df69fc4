package com.brarovia.tad.tools.qml.core.internal.model.semantic.validation;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.ISemanticAnnotation;

/**
 * Checks for a missing root component.
 */
public final class MissingRootValidator {

    /**
     * Checks if a root component is present in the model.
     *
     * @param modelContext the model context.
     * @param collector the collector for semantic annotations.
     */
    public void validate(IQMLModelContext modelContext, ISemanticAnnotation.Collector collector) {
        // Reports at line 1, column 1 with an empty 0..0 range, no element ID and problem ID 0,
        // since there is no root node to point at.
        if (modelContext.getModel().getRootComponent() == null) {
            collector.add(new SemanticAnnotation(ISemanticAnnotation.Kind.ERROR, 1, 1, 0, 0, "Missing root component", null, 0));
        }
    }

}
