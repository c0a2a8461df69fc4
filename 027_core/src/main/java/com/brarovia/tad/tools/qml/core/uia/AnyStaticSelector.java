/*
 * Static-kind selector that reports a fixed value and accepts every string.
 */
package com.brarovia.tad.tools.qml.core.uia;

class AnyStaticSelector extends AbstractSelector {
    private static final String ANY_VALUE = "ANY_STATIC";

    protected AnyStaticSelector() {
        super(Kind.STATIC);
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
