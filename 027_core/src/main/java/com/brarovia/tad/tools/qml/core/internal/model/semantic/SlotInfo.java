/*
 * Describes a slot: an invokable whose ID, QML name, display description, deprecation text,
 * parameter list and return type are kept by the superclass, and whose kind is SLOT_INFO.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.internal.model.AbstractInvokableInfo;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IDisplayDesc;
import com.brarovia.tad.tools.qml.core.model.ISlotInfo;

import java.util.List;

@SuppressWarnings("restriction")
public class SlotInfo extends AbstractInvokableInfo implements ISlotInfo {

    public SlotInfo(String slotID, String qmlName, IDisplayDesc displayDesc, String deprecated, List<String> qmlFunctionParamList, String returnType) {
        // Every slot passes a fixed false as the superclass's sixth argument, so callers cannot
        // choose it.
        super(slotID, qmlName, displayDesc, deprecated, qmlFunctionParamList, false, returnType);
    }

    @Override
    public final IAtomInfo.Kind getKind() {
        return IAtomInfo.Kind.SLOT_INFO;
    }
}
