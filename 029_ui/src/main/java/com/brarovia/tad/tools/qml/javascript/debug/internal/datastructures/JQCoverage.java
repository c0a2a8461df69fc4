package com.brarovia.tad.tools.qml.javascript.debug.internal.datastructures;

import com.brarovia.tad.tools.qml.declarative.annotation.JQType;
import com.brarovia.tad.tools.qml.declarative.types.JQBool;

/**
 * The profiler service's trace switch: true starts recording, false stops it and makes the server
 * send what it recorded. On the wire it is a single JQBool.
 */
public final class JQCoverage {

    /**
     * The only field, so the serialized form is just this one boolean.
     */
    @JQType(elementType = JQBool.class)
    public JQBool enabled;

    public JQCoverage() {
    }

    public static JQCoverage build(boolean enabled) {
        JQCoverage coverage = new JQCoverage();
        coverage.enabled = JQBool.build(enabled);
        return coverage;
    }
}
