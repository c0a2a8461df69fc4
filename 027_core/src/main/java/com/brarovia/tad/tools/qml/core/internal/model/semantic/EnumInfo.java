/*
 * Immutable description of an enum: its ID, QML and C++ names, display text, deprecation note and
 * ordered value list. The value list is fixed at construction, and getEnumValueFor scans it to map
 * a value string back to its EnumValueInfo.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IDisplayDesc;
import com.brarovia.tad.tools.qml.core.model.IEnumInfo;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;

import java.util.List;

public final class EnumInfo implements IEnumInfo
{
    private final String enumID;
    private final String qmlName;
    private final String cppClassName;
    private final DisplayDesc displayDesc;
    private final String deprecated;
    private final List<EnumValueInfo> enumValueInfoList;
    
    EnumInfo(
        final String enumID,
        final String qmlName,
        final String cppClassName,
        final DisplayDesc displayDesc,
        final String deprecated,
        final List<EnumValueInfo> enumValueInfoList)
    {
        this.enumID = enumID;
        this.qmlName = qmlName;
        this.cppClassName = cppClassName;
        this.displayDesc = displayDesc;
        this.deprecated = deprecated;
        // The caller's list is passed through TypeUtil.immutableList with the element class, and
        // that result is what getEnumValueInfoList hands out.
        this.enumValueInfoList = TypeUtil.immutableList(
            enumValueInfoList, EnumValueInfo.class);
    }
    
    @Override
    public String getEnumID()
    {
        return enumID;
    }

    @Override
    public String getQMLName()
    {
        return qmlName;
    }

    @Override
    public final IAtomInfo.Kind getKind()
    {
        return IAtomInfo.Kind.ENUM_INFO;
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
    public String getCPPClassName()
    {
        return cppClassName;
    }
    
    @Override
    public List<EnumValueInfo> getEnumValueInfoList()
    {
        return enumValueInfoList;
    }
    
    @Override
    public EnumValueInfo getEnumValueFor(
        final String enumValue)
    {
        // Linear scan in list order, so if two entries share a string the earlier one is returned;
        // TypeUtil.equals does the comparison.
        for (final EnumValueInfo evi : enumValueInfoList)
        {
            if (TypeUtil.equals(evi.getEnumValue(), enumValue))
            {
                return evi;
            }
        }
        // An unknown value is an error rather than a null result, so callers must pass a value
        // that belongs to this enum.
        throw new IllegalStateException(
            "Cannot find IEnumValueInfo for: "
            +enumValue+" in enumID: "+enumID);
    }
    
    @Override
    public IAtomInfo.ILink getDeclaration()
    {
        // No declaration link is kept for enums, so this is always null.
        return null;
    }
}
