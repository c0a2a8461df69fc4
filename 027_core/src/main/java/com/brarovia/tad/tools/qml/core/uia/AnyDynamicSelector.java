/*
 * Dynamic-kind selector that reports a fixed value and accepts every string.
 */
package com.brarovia.tad.tools.qml.core.uia;

class AnyDynamicSelector extends AbstractSelector {
    private static final String ANY_VALUE = "ANY_DYNAMIC";

    AnyDynamicSelector() {
        super(Kind.DYNAMIC);
    }

    @Override
    public boolean isApplicable(final String string) {
        // The argument is never read, so null matches too.
        return true;
    }

    @Override
    public String getValue() {
        return ANY_VALUE;
    }
}
