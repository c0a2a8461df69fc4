/*
 * Nameless ROOT container at the top of an element tree; getParent always returns null.
 */
package com.brarovia.tad.tools.qml.core.internal.conf;

public class RootElement extends ParentElement {
    RootElement() {
        super(Type.ROOT, "");
    }

    @Override
    public Element<?> getParent() {
        return null;
    }
}
