/*
 * Immutable proposal values, one nested class per Kind, all storing the kind and the AST element
 * in the base class. The base getters return neutral defaults: null for the object name, keyword,
 * named-value name, parts and existing-name list, and true for isNameOnly. Each subclass overrides
 * only the getters it fills. NamedValueName holds the object name, id parts, existing names and
 * the name-only flag, and NamedValueValue, QualifiedName, NamedValueObjectValue and Javascript
 * build on it by passing fixed kinds and nulls. Keyword equality uses only the keyword text, which
 * CodeCompletionPattern relies on to drop duplicates.
 */
package com.brarovia.tad.tools.qml.parser.codecomp;

import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;

import java.util.Arrays;
import java.util.List;

abstract class CodeCompletionProposal implements ICodeCompletionProposal {

    /**
     * Shared base for the proposals about a named value inside an object; the kind is given by the
     * caller so that subclasses can reuse the fields.
     */
    static class NamedValueName extends CodeCompletionProposal {

        protected final String objName;
        protected final String[] parts;
        /**
         * Names already defined on the enclosing object; may be null, for example in
         * NamedValueValue.
         */
        protected final List<String> existingNames;
        protected final boolean isNameOnly;

        protected NamedValueName(Kind kind, String objName, String[] parts, List<String> existingNames, boolean isNameOnly, ASTElement elem) {
            super(kind, elem);
            this.objName = objName;
            this.parts = parts;
            this.existingNames = existingNames;
            this.isNameOnly = isNameOnly;
        }

        @Override
        public final String getObjectName() {
            return this.objName;
        }

        @Override
        public final ASTElement getElement() {
            return this.elem;
        }

        @Override
        public final List<String> getExistingNamedValueNameList() {
            return this.existingNames;
        }

        @Override
        public String[] getQualifiedIDParts() {
            return this.parts;
        }

        @Override
        public boolean isNameOnly() {
            return this.isNameOnly;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(256);
            sb.append("NAMED_VALUE_NAME").append('[')
               .append("objName=").append(this.objName)
              .append(",astElem=").append(toString(this.elem))
              .append(",parts=").append(Arrays.toString(this.parts))
              .append(",names=").append(toString(this.existingNames))
              .append(",isNameOnly=").append(this.isNameOnly)
              .append(']');
            return sb.toString();
        }
    }

    /**
     * Non-object value proposal. It passes null parts to its parent and keeps its own parts field,
     * which getQualifiedIDParts returns. isNameOnly is always true and the existing names are
     * always null.
     */
    static final class NamedValueValue extends NamedValueName {

        private final String propName;
        private final String[] parts;

        public NamedValueValue(String objName, String propName, String[] parts, ASTElement elem) {
            super(Kind.QML_NAMED_VALUE_NON_OBJECT_VALUE, objName, null, null, true, elem);
            this.propName = propName;
            this.parts = parts;
        }

        @Override
        public String getNamedValueName() {
            return this.propName;
        }

        @Override
        public String[] getQualifiedIDParts() {
            return this.parts;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(128);
            sb.append(this.kind).append('[')
               .append("objName=").append(this.objName)
              .append(",astElem=").append(toString(this.elem))
              .append(",propName=").append(this.propName)
              .append(",parts=").append(Arrays.toString(this.parts))
              .append(']');
            return sb.toString();
        }
    }

    /**
     * Always has a null object name; the element is the expression being completed.
     */
    static final class QualifiedName extends NamedValueName {

        public QualifiedName(String[] parts, List<String> existingNames, boolean isNameOnly, ASTExpression expr) {
            super(Kind.QUALIFIED_NAME, null, parts, existingNames, isNameOnly, expr);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(128);
            sb.append(this.kind).append('[')
               .append("astElem=").append(toString(this.elem))
               .append(",isNameOnly=").append(this.isNameOnly)
               .append(",parts=").append(Arrays.toString(this.parts))
               .append(']');
            return sb.toString();
        }
    }

    static class NamedValueObjectValue extends NamedValueName {

        private final String propName;

        /**
         * Public form that fixes the kind and leaves the existing names null.
         */
        public NamedValueObjectValue(String objName, String propName, String[] parts, boolean isPlainName, ASTElement elem) {
            this(Kind.QML_NAMED_VALUE_OBJECT_VALUE, objName, propName, parts, null, isPlainName, elem);
        }

        protected NamedValueObjectValue(Kind kind, String objName, String propName, String[] parts, List<String> existingNames, boolean isPlainName, ASTElement elem) {
            super(kind, objName, parts, existingNames, isPlainName, elem);
            this.propName = propName;
        }

        @Override
        public String getNamedValueName() {
            return this.propName;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(128);
            sb.append(this.kind).append('[')
               .append("objName=").append(this.objName)
              .append(",astElem=").append(toString(this.elem))
              .append(",propName=").append(this.propName)
              .append(",parts=").append(Arrays.toString(this.parts))
              .append(",names=").append(toString(this.existingNames))
              .append(",isNameOnly=").append(this.isNameOnly)
              .append(']');
            return sb.toString();
        }
    }

    /**
     * Fixes the parts to null and isNameOnly to false, so JavaScript proposals are never
     * name-only.
     */
    static final class Javascript extends NamedValueObjectValue {

        public Javascript(String objName, String propName, List<String> existingNames, ASTElement elem) {
            super(Kind.JAVASCRIPT, objName, propName, null, existingNames, false, elem);
        }
    }

    /**
     * Carries only its kind and element; every getter falls back to the base defaults.
     */
    static final class PropertyType extends CodeCompletionProposal {

        public PropertyType(ASTElement elem) {
            super(Kind.QML_PROPERTY_TYPE, elem);
        }
    }

    static final class Import extends CodeCompletionProposal {

        private final String[] parts;

        public Import(String[] parts, ASTElement elem) {
            super(Kind.QML_IMPORT, elem);
            this.parts = parts;
        }

        @Override
        public String[] getQualifiedIDParts() {
            return this.parts;
        }
    }

    /**
     * Keyword proposal; objName and propName are set only when the pattern passed a named value.
     */
    static final class Keyword extends CodeCompletionProposal {

        private final String keyword;
        private final String objName;
        private final String propName;

        public Keyword(String keyword, ASTElement elem, String objName, String propName) {
            super(Kind.KEYWORD, elem);
            this.keyword = keyword;
            this.objName = objName;
            this.propName = propName;
        }

        @Override
        public String getKeyword() {
            return this.keyword;
        }

        @Override
        public String getObjectName() {
            return this.objName;
        }

        @Override
        public String getNamedValueName() {
            return this.propName;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(128);
            sb.append(this.kind).append('[').append(this.keyword).append(']');
            return sb.toString();
        }

        /**
         * Ignores the element, object name and property name, so two keywords with the same text
         * match even when they come from different places.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Keyword) {
                if (this.keyword != null && this.keyword.equals(((Keyword)obj).keyword)) {
                    return true;
                }
                return false;
            }
            return false;
        }
    }

    static final class Root extends CodeCompletionProposal {

        private final boolean isNameOnly;

        public Root(boolean isNameOnly, ASTElement elem) {
            super(Kind.QML_ROOT, elem);
            this.isNameOnly = isNameOnly;
        }

        @Override
        public boolean isNameOnly() {
            return this.isNameOnly;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(128);
            sb.append(this.kind).append('[').append("isNameOnly=").append(this.isNameOnly).append(']');
            return sb.toString();
        }
    }

    /**
     * Fixed per subclass through the constructor and returned by getKind.
     */
    protected final Kind kind;
    protected final ASTElement elem;

    protected CodeCompletionProposal(Kind kind, ASTElement elem) {
        this.kind = kind;
        this.elem = elem;
    }

    @Override
    public Kind getKind() {
        return this.kind;
    }

    @Override
    public String getObjectName() {
        return null;
    }

    @Override
    public ASTElement getElement() {
        return this.elem;
    }

    @Override
    public String getKeyword() {
        return null;
    }

    @Override
    public String getNamedValueName() {
        return null;
    }

    @Override
    public List<String> getExistingNamedValueNameList() {
        return null;
    }

    /**
     * Default for kinds that do not track the flag; NamedValueName and Root override it.
     */
    @Override
    public boolean isNameOnly() {
        return true;
    }

    @Override
    public String[] getQualifiedIDParts() {
        return null;
    }

    @Override
    public String toString() {
        return this.kind.toString();
    }

    /**
     * Null-safe helper used by the toString methods for elements and name lists.
     */
    static String toString(final Object o) {
        return o != null ? o.toString() : "null";
    }
}
