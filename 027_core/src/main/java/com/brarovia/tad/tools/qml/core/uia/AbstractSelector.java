/*
 * Base for selectors that stores the kind and builds an ID and debug text from the subclass's
 * getValue.
 */
package com.brarovia.tad.tools.qml.core.uia;

abstract class AbstractSelector implements Selector {
    private final Kind kind;

    protected AbstractSelector(final Kind kind) {
        this.kind = kind;
    }

    @Override
    public Kind getKind() {
        return this.kind;
    }

    @Override
    public String getSystemID() {
        // Prefixes getValue with the kind's system ID character.
        return new StringBuilder(String.valueOf(kind.getSystemIdChar())).append(getValue()).toString();
    }
    
    @Override
    public String toString() {
        // For example an AnyStaticSelector prints as "AnyStaticSelector[ANY_STATIC]".
        return new StringBuilder(getClass().getSimpleName())
                .append("[")
                .append(getValue())
                .append("]")
                .toString();
    }
}
