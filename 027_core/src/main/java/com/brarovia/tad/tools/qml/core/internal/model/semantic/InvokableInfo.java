/*
 * Concrete subclass that passes every constructor argument unchanged to AbstractInvokableInfo and
 * adds no behaviour of its own.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.internal.model.AbstractInvokableInfo;
import com.brarovia.tad.tools.qml.core.model.IDisplayDesc;

import java.util.List;

public class InvokableInfo extends AbstractInvokableInfo {
    public InvokableInfo(String id, String qmlName, IDisplayDesc displayDesc, String functionDuplicateIgnored, List<String> argStringList,
                     boolean varargs, String type) {
        super(id, qmlName, displayDesc, functionDuplicateIgnored, argStringList, varargs, type);
    }
}
