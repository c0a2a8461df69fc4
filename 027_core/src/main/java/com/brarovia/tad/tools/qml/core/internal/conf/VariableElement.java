/*
 * A named configuration variable that holds string values together with the operator used to
 * assign them, either set or append. The factories create a variable and, when the given parent is
 * a container, add it there so its parent link is set.
 */
package com.brarovia.tad.tools.qml.core.internal.conf;

public class VariableElement extends AbstractElement<String[]> {
    public enum ValueType {
        /**
         * Each constant carries the operator text written between the variable name and its
         * values.
         */
        SET("="), APPEND("+=");

        private final String operator;

        private ValueType(String operator) {
            this.operator = operator;
        }

        public String getOperator() {
            return operator;
        }
    }

    private final ValueType valueType;
    private String[] content;

    VariableElement(String name, ValueType valueType) {
        super(Type.VARIABLE, name);
        this.valueType = valueType;
    }

    public String[] getContent() {
        return content;
    }

    public void setContent(String... content) {
        // The array is kept as passed, without copying.
        this.content = content;
    }

    public ValueType getValueType() {
        return valueType;
    }

    public void visit(ElementVisitor visitor) {
        visitor.accept(this);
    }

    public static VariableElement createIncludePath(Element<?> parent) {
        return createNamedVariable(parent, "INCLUDEPATH", ValueType.APPEND);
    }

    public static VariableElement createLibs(Element<?> parent) {
        return createNamedVariable(parent, "LIBS", ValueType.APPEND);
    }

    public static VariableElement createNamedVariable(Element<?> parent, String name, ValueType valueType) {
        VariableElement element = new VariableElement(name, valueType);
        if (parent instanceof ParentElement) {
            ((ParentElement) parent).add(element);
        }

        return element;
    }

    @Override
    public boolean isContentEmpty() {
        // True before setContent is called, or when it was called with no values.
        return content == null || content.length == 0;
    }
}
