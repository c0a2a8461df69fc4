/*
 * Describes a property that is available globally in QML, fixing every other AbstractPropertyInfo
 * setting to a constant and reporting the context-property kind.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.internal.model.AbstractPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IDisplayDesc;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.IValueType;

/**
 * The <code>ContextPropertyInfo</code> implements all the properties of the context properties
 * (qml properties that are globally available).
 */
public final class ContextPropertyInfo extends AbstractPropertyInfo
{
    public ContextPropertyInfo(
        final String qmlName,
        final IDisplayDesc displayDesc,
        final String deprecatedDesc,
        final IValueType type)
    {
        // The QML name is passed twice, in the first and fourth positions, and the remaining
        // settings are constants, so context properties differ only in name, descriptions and
        // value type, and every one is INIT_ONLY.
        super(qmlName,
            displayDesc,
            deprecatedDesc,
            qmlName,
            false,
            type,
            true,
            IPropertyInfo.Writable.INIT_ONLY,
            true,
            false,
            null);
    }

    @Override
    public final IAtomInfo.Kind getKind()
    {
        return IAtomInfo.Kind.CONTEXT_PROPERTY_INFO;
    }
}
