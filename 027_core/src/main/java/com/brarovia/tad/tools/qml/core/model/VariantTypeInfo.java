/*
 * Type info for a value whose type may be any of a list of alternative types, kept together with
 * the component info it belongs to. Equivalence is checked structurally over that list, and names
 * are built by the five-argument constructTypeName from the kind, array flag and variants.
 */
package com.brarovia.tad.tools.qml.core.model;

import java.util.List;

/**
 * TypeInfo object for the types, which are not known in advance.
 */
final class VariantTypeInfo extends AbstractTypeInfo {

    private final List<ITypeInfo> variants;
    private final IBaseComponentInfo compInfo;

    VariantTypeInfo(final Kind kind,
            final String typeID,
            final IBaseComponentInfo compInfo,
            final List<ITypeInfo> variants,
            final boolean isArray) {
        super(kind, typeID, isArray);
        this.compInfo = compInfo;
        this.variants = variants;
    }

    @Override
    public IBaseComponentInfo getComponentInfo() {
        return compInfo;
    }

    @Override
    public List<ITypeInfo> getVariantTypes() {
        return variants;
    }

    @Override
    public boolean isEquivalentTo(ITypeInfo ti) {
        if (ti instanceof VariantTypeInfo) {
            VariantTypeInfo vti = (VariantTypeInfo) ti;
            int size;
            // The size is read only after the array flags match; a null list counts as zero, so a
            // null list and an empty list are equivalent.
            if ((this.isArray == vti.isArray)
                    && (size = getVariantTypeNum()) == vti.getVariantTypeNum()) {
                List<ITypeInfo> vlist = vti.getVariantTypes();
                // Compares positionally, so the same types in a different order are not
                // equivalent; kind, typeID and component info play no part.
                for (int i = 0; i < size; i++) {
                    if (!variants.get(i).isEquivalentTo(vlist.get(i))) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected String constructTypeName(final boolean isDisplayName) {
        return constructTypeName(this.kind, isArray, null, variants, isDisplayName);
    }

    private int getVariantTypeNum() {
        return variants != null ? variants.size() : 0;
    }
}
