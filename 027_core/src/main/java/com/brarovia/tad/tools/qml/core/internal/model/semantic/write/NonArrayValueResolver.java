/*
 * Decides which kind of semantic value one AST expression stands for under an allowed value type.
 * It returns a resolver that can build a fresh value of that kind and can test whether an existing
 * value still fits the expression. create tries the value kinds in a fixed priority and falls back
 * to a block resolver when nothing else matches. The fit test first compares AST identity and then
 * asks a visitor, which sends each value kind to its matching helper. The array update uses this
 * to reuse old elements and calls createValue only when none fits.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.write;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.SemanticModel;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.BlockValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ComponentValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.EnumValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ReferenceValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.SimpleValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.Value;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ValueKindSupport;
import com.brarovia.tad.tools.qml.core.model.IArrayValue;
import com.brarovia.tad.tools.qml.core.model.IAtomSelector;
import com.brarovia.tad.tools.qml.core.model.IBlockValue;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentValue;
import com.brarovia.tad.tools.qml.core.model.IEnumInfo;
import com.brarovia.tad.tools.qml.core.model.IEnumValue;
import com.brarovia.tad.tools.qml.core.model.IModel;
import com.brarovia.tad.tools.qml.core.model.IProperty;
import com.brarovia.tad.tools.qml.core.model.IReferenceValue;
import com.brarovia.tad.tools.qml.core.model.ISignal;
import com.brarovia.tad.tools.qml.core.model.ISimpleValue;
import com.brarovia.tad.tools.qml.core.model.IValueType;
import com.brarovia.tad.tools.qml.core.model.SimpleValueKind;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;

import java.util.List;

public abstract class NonArrayValueResolver {
    /**
     * May be null; the anonymous resolvers built in create read its unique ID in createValue,
     * while BlockResolver checks for null first.
     */
    protected final ASTExpression astExpression;

    /**
     * The fallback resolver, and the only one whose isBlockResolver returns true, which the
     * visitor's block case depends on.
     */
    static final class BlockResolver extends NonArrayValueResolver {
        private final SemanticModel model;

        public BlockResolver(SemanticModel model, ASTExpression astExpression) {
            super(astExpression);
            this.model = model;
        }

        @Override
        protected boolean isBlockResolver() {
            return true;
        }

        @Override
        public BlockValue createValue() {
            // A null expression yields a null value; UpdateArrayValue then stores a null slot for
            // named properties or skips the entry for default properties.
            if (this.astExpression != null) {
                return new BlockValue(this.model, this.astExpression.getUniqueID());
            }
            return null;
        }
    }

    public abstract Value createValue();

    protected NonArrayValueResolver(ASTExpression astExpression) {
        this.astExpression = astExpression;
    }

    protected boolean isBlockResolver() {
        return false;
    }

    /**
     * Visitor used only on values, so the model, component, property and signal cases throw
     * instead of answering.
     */
    private final class ValueMatchingASTValueResolver implements IAtomSelector<Boolean> {
        private ValueMatchingASTValueResolver() {
        }

        @Override
        public Boolean select(IModel modelInfo) {
            throw QMLCorePlugin.error("Unsupported matching operation: " + modelInfo);
        }

        @Override
        public Boolean select(IComponent componentInfo) {
            throw QMLCorePlugin.error("Unsupported matching operation: " + componentInfo);
        }

        @Override
        public Boolean select(IProperty propertyInfo) {
            throw QMLCorePlugin.error("Unsupported matching operation: " + propertyInfo);
        }

        @Override
        public Boolean select(ISignal signalInfo) {
            throw QMLCorePlugin.error("Unsupported matching operation: " + signalInfo);
        }

        @Override
        public Boolean select(IArrayValue arrayValue) {
            // An array value counts as matching any expression here; only the identity check in
            // isMatchingValueByIdentityAndType can reject it.
            return true;
        }

        @Override
        public Boolean select(IBlockValue blockValue) {
            // isMatchingBlockValue always returns true, so an existing block value is reused only
            // when create found no more specific kind and fell back to a block resolver.
            if (NonArrayValueResolver.this.isBlockResolver() && UpdateBlockValue.isMatchingBlockValue(NonArrayValueResolver.this.astExpression)) {
                return true;
            }
            return false;
        }

        @Override
        public Boolean select(IComponentValue componentValue) {
            // Checks against the value's own allowed component info with the flag set to true, the
            // same flag create uses for the first base component.
            return Boolean.valueOf(UpdateComponentValue.isMatchingComponentValue(NonArrayValueResolver.this.astExpression, componentValue.getModel().getModelInfo(), componentValue.getAllowedComponentInfo(), true));
        }

        @Override
        public Boolean select(IEnumValue enumValue) {
            return Boolean.valueOf(UpdateEnumValue.isMatchingEnumValue(NonArrayValueResolver.this.astExpression, enumValue.getEnumInfo()));
        }

        @Override
        public Boolean select(IReferenceValue referenceValue) {
            return Boolean.valueOf(UpdateReferenceValue.isMatchingReferenceValue(NonArrayValueResolver.this.astExpression));
        }

        @Override
        public Boolean select(ISimpleValue simpleValue) {
            // Looks up the support by the value's own simple kind, so an existing value is kept
            // only if the expression still matches that kind, not merely some kind the type
            // allows.
            return Boolean.valueOf(ValueKindSupport.getFor(simpleValue.getSimpleValueKind()).isMatchingSimpleValue(NonArrayValueResolver.this.astExpression));
        }
    }

    /**
     * Two nulls match and a single null does not; otherwise the AST identity must equal the
     * expression's unique ID and the visitor must agree. For example, an enum value with the same
     * ID whose enum no longer matches the expression fails, so the caller creates a new value.
     */
    public final boolean isMatchingValueByIdentityAndType(Value value) {
        if (value == null && this.astExpression == null) {
            return true;
        }
        if (value == null || this.astExpression == null || !TypeUtil.equals(value.getASTIdentity(), this.astExpression.getUniqueID()) || !value.accept(new ValueMatchingASTValueResolver()).booleanValue()) {
            return false;
        }
        return true;
    }

    /**
     * Picks the resolver for the first value kind of the given type that matches the expression: reference,
     * allowed components, first base component, enums, simple values, null, and finally a block.
     */
    public static NonArrayValueResolver create(SemanticModel model, IValueType valueType, ASTExpression astExpression) {
        // Read once and captured by the reference resolver, which receives the whole list, and by
        // the loop over allowed components below.
        List<IComponentInfo> allowedComponentInfoList = valueType.getBaseComponentInfoList();
        // A reference wins over every other kind, but only if the type allows references.
        if (UpdateReferenceValue.isMatchingReferenceValue(astExpression) && valueType.isReferenceAllowed()) {
            return new NonArrayValueResolver(astExpression) {
                @Override
                public Value createValue() {
                    return new ReferenceValue(model, this.astExpression.getUniqueID(), allowedComponentInfoList);
                }
            };
        }
        // Allowed components are tried in list order with the flag set to false, and the first one
        // that matches decides the resolver.
        for (IComponentInfo componentInfo : allowedComponentInfoList) {
            if (UpdateComponentValue.isMatchingComponentValue(astExpression, model.getModelInfo(), componentInfo, false)) {
                return new NonArrayValueResolver(astExpression) {
                    @Override
                    public Value createValue() {
                        return new ComponentValue(model, this.astExpression.getUniqueID(), componentInfo);
                    }
                };
            }
        }
        // The first base component is tried again with the flag set to true, and only after no
        // allowed component matched with false.
        IComponentInfo firstBaseComponentInfo = valueType.getFirstBaseComponentInfo();
        if (firstBaseComponentInfo != null && UpdateComponentValue.isMatchingComponentValue(astExpression, model.getModelInfo(), firstBaseComponentInfo, true)) {
            return new NonArrayValueResolver(astExpression) {
                @Override
                public Value createValue() {
                    return new ComponentValue(model, this.astExpression.getUniqueID(), firstBaseComponentInfo);
                }
            };
        }
        // Enum types are tried in the order the value type lists them, and the first match wins.
        for (IEnumInfo enumInfo : valueType.getEnumInfoList()) {
            if (UpdateEnumValue.isMatchingEnumValue(astExpression, enumInfo)) {
                return new NonArrayValueResolver(astExpression) {
                    @Override
                    public Value createValue() {
                        return new EnumValue(model, this.astExpression.getUniqueID(), enumInfo);
                    }
                };
            }
        }
        // Simple kinds are tried in the type's order, so if two kinds accept the expression, the
        // one listed earlier is chosen.
        for (SimpleValueKind simpleValueKind : valueType.getSimpleValueKindList()) {
            ValueKindSupport<?> support = ValueKindSupport.getFor(simpleValueKind);
            if (support.isMatchingSimpleValue(astExpression)) {
                return new NonArrayValueResolver(astExpression) {
                    @Override
                    public Value createValue() {
                        return new SimpleValue(model, this.astExpression.getUniqueID(), simpleValueKind);
                    }
                };
            }
        }
        // NULL is tried even when the type's simple kind list does not include it.
        if (ValueKindSupport.getFor(SimpleValueKind.NULL).isMatchingSimpleValue(astExpression)) {
            return new NonArrayValueResolver(astExpression) {
                @Override
                public Value createValue() {
                    return new SimpleValue(model, this.astExpression.getUniqueID(), SimpleValueKind.NULL);
                }
            };
        }
        // create never returns null: an expression that matches nothing becomes a block.
        return createFallbackBlockResolver(model, astExpression);
    }

    public static BlockResolver createFallbackBlockResolver(SemanticModel model, ASTExpression astExpression) {
        return new BlockResolver(model, astExpression);
    }
}
