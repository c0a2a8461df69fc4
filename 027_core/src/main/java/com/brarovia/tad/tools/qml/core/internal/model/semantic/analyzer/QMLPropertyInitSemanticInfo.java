/*
 * Annotates the name on the left of a property initialization, recording the target property info,
 * its type and its writability. It also serves as its own proposal filter, so completion for the
 * value offers only properties and invokables whose type matches the initialized type. Three
 * construction paths exist: a property declared in QML source, with its type looked up by name; a
 * model property info; and the special "id" name, backed by a synthetic property info. Member
 * resolution below the property succeeds only for variant types.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.editor.ASTAssistHandler;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IDisplayDesc;
import com.brarovia.tad.tools.qml.core.model.IInvokableInfo;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfoRegistry;
import com.brarovia.tad.tools.qml.core.model.IValueType;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLProperty;

public final class QMLPropertyInitSemanticInfo extends QMLSemantics.SimpleAnnotation implements SemanticAnalyzer.Filter {
    /**
     * Builds the annotation from a property declared in QML source: writable, with no property
     * info, and the type found by its declared name in the QML domain; a declaration without a
     * type throws.
     */
    @Deprecated
    QMLPropertyInitSemanticInfo(QMLSemantics semantics, ASTName name, ASTQMLProperty qmlProp) {
        super(semantics, name, SemanticInfo.Kind.PROPERTY_INIT);
        this.writable = IPropertyInfo.Writable.YES;
        this.pInfo = null;
        ASTName typeElem = qmlProp.getPropertyType();
        if (typeElem != null) {
            String typeName = typeElem.getID();
            typeInfo = semantics.getTypeRepository().getType(ITypeInfo.Domain.QML, typeName);
        } else {
            throw QMLCorePlugin.error("No type found for " + qmlProp);
        }
    }

    QMLPropertyInitSemanticInfo(QMLSemantics semantics, ASTName name, IPropertyInfo pInfo) {
        this(semantics, name, pInfo, SemanticInfo.Kind.PROPERTY_INIT);
    }

    /**
     * The property's own type info wins; otherwise the type is derived from its value type and
     * array flag.
     */
    QMLPropertyInitSemanticInfo(QMLSemantics semantics, ASTName name, IPropertyInfo pInfo, SemanticInfo.Kind kind) {
        super(semantics, name, kind);
        if (pInfo != null) {
            ITypeInfo ti = pInfo.getTypeInfo();
            this.typeInfo = (ti != null ? ti : semantics.getTypeRepository().getType(pInfo.getValueType(), pInfo.isArray()));
        } else {
            this.typeInfo = null;
        }
        this.writable = pInfo.isWritable();
        this.pInfo = pInfo;
    }

    QMLPropertyInitSemanticInfo(QMLSemantics semantics, ASTName name, IComponentInfo cInfo) {
        super(semantics, name, SemanticInfo.Kind.PROPERTY_INIT);
        // Only the "id" name is accepted here; any other name throws IllegalAccessError.
        if (!"id".equals(name.getID())) {
            throw new IllegalAccessError();
        }
        this.writable = IPropertyInfo.Writable.YES;
        // The synthetic value type declares and expands to "id" and is flagged too generic and not
        // simple.
        IValueType valueType = new AbstractValueType() {
            public String getDeclaredType() {
                return "id";
            }

            public boolean isTooGenericType() {
                return true;
            }

            public String[] getExpandedTypes() {
                return new String[] { "id" };
            }

            public boolean isSimpleType() {
                return false;
            }
        };
        this.pInfo = new IDPropertyInfo(cInfo, valueType);
        // pInfo here is the field just assigned, so the lookup uses the synthetic "id" value type
        // with isArray false.
        this.typeInfo = (pInfo != null ? semantics.getTypeRepository().getType(pInfo.getValueType(), pInfo
                .isArray()) : null);
    }

    @Override
    public SemanticInfo resolve(ASTName name, int partIndex) {
        // For a variant type, any member access yields a variant constant with the variant
        // context, so the further parts are not checked; other types resolve nothing below the
        // property.
        if (typeInfo != null && typeInfo.isVariant()) {
            return new QMLSemantics.Constant(name, SemanticInfo.Kind.VARIANT, null, ResolutionContext.VARIANT_CONTEXT);
        }
        return null;
    }

    /**
     * A property initialization adds no proposals of its own; completion filters candidates
     * through getProposalFilter instead.
     */
    @Override
    public void addProposals(ASTAssistHandler handler, SemanticAnalyzer.Filter filter, String[] parts, boolean isNameOnly, boolean isInCode) { // Nothing to add
    }

    public IPropertyInfo.Writable getWritable() {
        return writable;
    }

    public ITypeInfo getValueType() {
        return typeInfo;
    }

    /**
     * Returning this makes both accept methods filter proposals for the value being assigned.
     */
    @Override
    public SemanticAnalyzer.Filter getProposalFilter() {
        return this;
    }

    /**
     * A candidate property is dropped only when its type gives TypeMatch.NONE against the
     * initialized type. For example, a "width" candidate whose type gives NONE against this
     * property's type is rejected, while "parent" passes whatever its type is.
     */
    public boolean accept(IPropertyInfo groupProperty, IAtomInfo info) {
        ITypeInfoRegistry types = semantics.getTypeRepository();
        switch (info.getKind()) {
            case PROPERTY_INFO:
            case CONTEXT_PROPERTY_INFO:
                IPropertyInfo pInfo = (IPropertyInfo) info;
                // The 'parent' property is accepted regardless of its type
                boolean parentProperty = QMLPropertyInitSemanticInfo.PROP_PARENT.equals(pInfo.getQMLName());
                if (!parentProperty && types.getTypeMatch(typeInfo, types.getType(pInfo.getValueType(), pInfo.isArray()), true) == ITypeInfoRegistry.TypeMatch.NONE) {
                    return false;
                }
                return true;
            // Signals, enums and slots are never proposed as values.
            case SIGNAL_INFO:
            case ENUM_INFO:
            case SLOT_INFO:
                return false;
        }
        // Kinds not handled by the switch reach here: an invokable passes only if its return type
        // is known and matches. Anything else passes.
        if (info instanceof IInvokableInfo) {
            ITypeInfo ti = ((IInvokableInfo) info).getRetTypeInfo(semantics.getModelInfo());
            if (ti != null) {
                if (types.getTypeMatch(typeInfo, ti, true) != ITypeInfoRegistry.TypeMatch.NONE) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    public boolean accept(String text) {
        // The id itself is never proposed
        if ("id".equals(text)) {
            return false;
        }
        // Don't propose the name already assigned to this id
        ASTName _name = (ASTName) expr;
        if (_name != null && "id".equals(_name.getID())) {
            ASTQMLNamedValue nv = ASTElement.getParentNamedValueObject(_name);
            ASTElement value;
            if (nv != null && (value = nv.getValue()) != null && ASTElement.isName(value)) {
                if (text.equals(((ASTName) value).getID())) {
                    return false;
                }
            }
        }
        return true;
    }

    public IAtomInfo getModelElementInfo() {
        return pInfo;
    }

    /**
     * Synthetic description of the "id" property: not an array, readable, final and INIT_ONLY. It
     * has no type info, so its type comes from the supplied value type. It is also its own display
     * descriptor, with empty descriptions.
     */
    private static final class IDPropertyInfo implements IPropertyInfo, IDisplayDesc {
        private final IComponentInfo cInfo;
        private final IValueType valueType;

        private IDPropertyInfo(IComponentInfo cInfo, IValueType valueType) {
            this.cInfo = cInfo;
            this.valueType = valueType;
        }

        public IAtomInfo.Kind getKind() {
            return IAtomInfo.Kind.PROPERTY_INFO;
        }

        public String getPropertyID() {
            return "id";
        }

        public IDisplayDesc getDisplayDesc() {
            return this;
        }

        public String getDeprecatedDescription() {
            return null;
        }

        public String getQMLName() {
            return "id";
        }

        public boolean isGroupedProperty() {
            return false;
        }

        public IPropertyInfo getGroupedPropertyInfo() {
            return null;
        }

        public IComponentInfo getDeclaringComponent() {
            return cInfo;
        }

        public boolean isArray() {
            return false;
        }

        public IValueType getValueType() {
            return valueType;
        }

        public ITypeInfo getTypeInfo() {
            return null;
        }

        public boolean isReadable() {
            return true;
        }

        public IPropertyInfo.Writable isWritable() {
            return IPropertyInfo.Writable.INIT_ONLY;
        }

        public boolean isFinal() {
            return true;
        }

        public String getDisplayName() {
            return "id";
        }

        public String getShortDesc() {
            return "";
        }

        public String getLongDesc() {
            return "";
        }

        public IAtomInfo.ILink getDeclaration() {
            return null;
        }
    }

    /**
     * Compared against each candidate's QML name in accept to let "parent" bypass the type check.
     */
    public static final String PROP_PARENT = "parent";
    /**
     * YES for the QML-declared and "id" paths; otherwise copied from the property info.
     */
    private final IPropertyInfo.Writable writable;
    private final IPropertyInfo pInfo;
    private final ITypeInfo typeInfo;
}
