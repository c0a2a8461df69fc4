/*
 * Immutable description of a single enum value: its string, display text and deprecation note. The
 * value string also serves as the QML name, and no declaration link is kept.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IDisplayDesc;
import com.brarovia.tad.tools.qml.core.model.IEnumValueInfo;

public final class EnumValueInfo implements IEnumValueInfo
{
    private final String enumValue;
    private final DisplayDesc displayDesc;
    private final String deprecated;
    
    /**
     * Package-private, so these entries are created only inside this package, for example as
     * EnumInfo list elements.
     */
    EnumValueInfo(
        final String enumValue,
        final DisplayDesc displayDesc,
        final String deprecated)
    {
        this.enumValue = enumValue;
        this.displayDesc = displayDesc;
        this.deprecated = deprecated;
    }
    
    @Override
    public String getEnumValue()
    {
        return enumValue;
    }
    
    @Override
    public IDisplayDesc getDisplayDesc()
    {
        return displayDesc;
    }
    
    @Override
    public String getDeprecatedDescription()
    {
        return deprecated;
    }
    
    @Override
    public String getQMLName()
    {
        // The QML name is the raw value string, so a value "Left" has the QML name "Left".
        return getEnumValue();
    }

    @Override
    public IAtomInfo.Kind getKind()
    {
        return IAtomInfo.Kind.ENUM_VALUE_INFO;
    }
    
    @Override
    public IAtomInfo.ILink getDeclaration()
    {
        return null;
    }
}
