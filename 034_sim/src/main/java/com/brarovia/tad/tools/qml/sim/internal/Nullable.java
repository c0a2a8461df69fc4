/*
 * Null-object test; implementations such as LayoutManipulator.NullManipulator return true.
 */
package com.brarovia.tad.tools.qml.sim.internal;

public interface Nullable {
    public boolean isNull();
}
