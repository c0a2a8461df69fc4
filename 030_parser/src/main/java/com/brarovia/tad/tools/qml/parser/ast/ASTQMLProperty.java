/*
 * Models a QML property declaration made of an optional default keyword, the property keyword, a
 * type, a name, and an optional colon with a value expression. The parser builds it through the
 * package-private constructor, which records the colon position, and then feeds children to
 * appendChild in fixed order: property keyword, type, name, value. toSource regenerates the text
 * and overwrites the stored property and colon positions. format and integrityCheck read those
 * positions, and shiftRestPositions moves them after document edits. matches pairs declarations by
 * property name only, so merge can carry identities over from an older tree.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

import org.antlr.runtime.Token;

/**
 * ASTQMLProperty represents a QML property declaration in an object.
 */
public final class ASTQMLProperty extends ASTQMLMember {
    public static final String TOKEN_DEFAULT = "default";
    public static final String TOKEN_PROPERTY = "property";
    public static final String TOKEN_COLON = ":";

    /**
     * The property type.
     */
    private ASTSimpleName propType = null;

    /**
     * The property name.
     */
    private ASTSimpleName propName = null;

    /**
     * The expression defining a value of the property.
     */
    private ASTExpression propValue = null;

    /**
     * Index of the token ':'.
     */
    private int colonIndex = -1;

    /**
     * Index of the token 'property'.
     */
    private int propertyIndex = -1;

    /**
     * @return true if property is a default property (for example 'default property int count').
     */
    public boolean isDefault() {
        assertReadAccess();
        // Default-ness comes from the node type given at construction, not from a stored token, so
        // no field needs updating when text moves.
        if (type == QMLParser.QML_DEFAULT_PROPERTY) {
            return true;
        }
        return false;
    }

    /**
     * @return property type or null if the property representation is erroneous
     */
    public ASTSimpleName getPropertyType() {
        assertReadAccess();
        return propType;
    }

    /**
     * @return property name or null if the property representation is erroneous
     */
    public ASTSimpleName getPropertyName() {
        assertReadAccess();
        return propName;
    }

    /**
     * @return property value (expression) or null if the property is not initialized (or
     * representation is erroneous).
     */
    public ASTExpression getPropertyValue() {
        assertReadAccess();
        return propValue;
    }

    /**
     * Accepts the visitor. The visitor is passed to the property type, name, value and the
     * errors, then leaves this element:
     * <p/>
     * <pre>
     *     visitor.visit(this)
     * elem.accept(visitor)
     *     visitor.leave(this);
     * </pre>
     * <p/>
     *
     * @param visitor the visitor to accept.
     * @return a 2-state value of the type boolean written as <i>isAborted</i>
     */
    public boolean accept(ASTVisitor visitor) {
        assertReadAccess();
        switch (visitor.visit(this)) {
            case SKIP:
                return false;
            case ABORT:
                return true;
        }
        int errorIndex = 0;

        // Children are visited in order type, name, value, each preceded by acceptErrors with the
        // running errorIndex; a negative result or a child reporting abort short-circuits the
        // rest, and the final acceptErrors with null handles errors after the last child.
        if ((propType != null && ((errorIndex = acceptErrors(visitor, propType, errorIndex)) < 0 ||
                propType.accept(visitor))) ||
                (propName != null && ((errorIndex = acceptErrors(visitor, propName, errorIndex)) < 0 ||
                        propName.accept(visitor))) ||
                (propValue != null && ((errorIndex = acceptErrors(visitor, propValue, errorIndex)) < 0 ||
                        propValue.accept(visitor))) || acceptErrors(visitor, null, errorIndex) < 0) {
            return true;
        }
        if (visitor.leave(this) == ASTVisitor.State.ABORT) {
            return true;
        }
        return false;
    }

    /**
     * Duplicates the element and all children below.
     *
     * @return a duplicate.
     */
    public ASTQMLProperty duplicate() {
        return new ASTQMLProperty(this);
    }

    /**
     * @return index of the token ':' associated with property.
     */
    public final int getColonTokenIndex() {
        // Any negative stored value is reported as -1, so callers only ever test for -1.
        return colonIndex < 0 ? -1 : colonIndex;
    }

    /*
     * --------------------------------------------------------------------------------------------
     * implementation
     * --------------------------------------------------------------------------------------------
     */

    ASTQMLProperty(IQMLParserContext context, int type, Token token) {
        super(context, type);
        // The colon position is taken from the token only when the parser supplies one.
        if (token != null) {
            colonIndex = getIndexFromToken(token, QMLParser.COLON);
        }
    }

    private ASTQMLProperty(ASTQMLProperty prop) {
        // Each present child is duplicated and re-parented to the copy, so the duplicate shares no
        // child elements with the source.
        super(prop);
        if (prop.propType != null) {
            this.propType = prop.propType.duplicate();
            this.propType.setParent(this);
        }
        if (prop.propName != null) {
            this.propName = prop.propName.duplicate();
            this.propName.setParent(this);
        }
        if (prop.propValue != null) {
            this.propValue = prop.propValue.duplicate();
            this.propValue.setParent(this);
        }
    }

    /**
     * Plugs a value in directly, with no text edit or position shift; newValue must be non-null
     * because setParent is called on it.
     */
    void implSetPropertyValue(ASTExpression newValue) {
        this.propValue = newValue;
        this.propValue.setParent(this);
    }

    ASTElement appendChild(Object obj) {
        // The first appended object is the property keyword token; only its position is recorded,
        // and null is returned because it never becomes a child element.
        if (propertyIndex == -1) {
            propertyIndex = getIndexFromToken(obj, QMLParser.PROPERTY);
        }
        else if (propType == null) {
            return propType = ASTSimpleName.processChild(obj, this);
        }
        else if (propName == null) {
            return propName = ASTSimpleName.processChild(obj, this);
        }
        else if (propValue == null) {
            return propValue = ASTExpression.processExpressionChild(obj, this);
        }
        else {
            throw reportExtraChild(obj);
        }
        return null;
    }

    final String getValueAsString() {
        // Gives "default" for default properties and null otherwise.
        return isDefault() ? TOKEN_DEFAULT : null;
    }

    boolean appendDumpTokens(ASTVisitor visitor, List<String> tokens) {
        // Adds the keyword tokens in source order, so a default property dumps as "default"
        // followed by "property".
        if (isDefault()) {
            tokens.add(TOKEN_DEFAULT);
        }
        tokens.add(TOKEN_PROPERTY);
        return false;
    }

    protected void integrityCheck(boolean isStrict) {
        super.integrityCheck(isStrict);
        if (isStrict) {
            check(propType);
            check(propName);
        }
        // Keyword tokens are checked strictly only where they must exist: the default keyword only
        // on default properties, and the colon only when a value is present.
        checkToken(getDefaultTokenIndex(), TOKEN_DEFAULT, isStrict && isDefault());
        checkToken(getPropertyTokenIndex(), TOKEN_PROPERTY, isStrict);
        checkToken(getColonTokenIndex(), TOKEN_COLON, isStrict && propValue != null);
    }

    void toSource(IQMLParserContext ctx, SourceBuilder sb) {
        startToSource(ctx, sb);

        // For a default property with type int, name count and value 5, this method writes
        // "default property int count :5", with no space between the colon and the value.
        if (isDefault()) {
            sb.append(TOKEN_DEFAULT);
            sb.append(" ");
        }
        // Comments attached before the old keyword position are emitted ahead of the keyword, and
        // only then is the position overwritten.
        sb.appendComments(this, propertyIndex);
        // The stored keyword and colon positions are replaced with their positions in the
        // generated text, and format and shiftRestPositions depend on those values.
        propertyIndex = sb.append(TOKEN_PROPERTY);
        if (propType != null) {
            sb.append(" ");
            propType.toSource(ctx, sb);
        }
        if (propName != null) {
            sb.append(" ");
            propName.toSource(ctx, sb);
        }
        if (propValue != null) {
            sb.append(" ");
            sb.appendComments(this, colonIndex);
            colonIndex = sb.append(TOKEN_COLON);
            propValue.toSource(ctx, sb);
        }

        // The stop index is taken after trimming, so trailing whitespace is never counted in the
        // element.
        stopIndex = sb.getTrimmedIndex();
    }

    protected final boolean matches(ASTElement element) {
        if (element instanceof ASTQMLProperty) {
            ASTQMLProperty old = (ASTQMLProperty)element;
            // Only the property name decides a match, so a declaration whose type or value changed
            // still pairs with its old counterpart.
            return ASTUtils.matches(propName, old != null ? old.getPropertyName() : null);
        }
        return false;
    }

    protected final void merge(ASTElement element) {
        // When the element does not match, old stays null and every child is merged against null.
        ASTQMLProperty old = matches(element) ? (ASTQMLProperty)element : null;

        mergeIdentity(old);
        ASTUtils.mergeElement(propType, old != null ? old.getPropertyType() : null);
        ASTUtils.mergeElement(propName, old != null ? old.getPropertyName() : null);
        ASTUtils.mergeElement(propValue, old != null ? old.getPropertyValue() : null);
    }

    protected final void format(IFormatterContext fc) {
        int defaultIndex = getDefaultTokenIndex();
        int propertyIndex = getPropertyTokenIndex();
        int colonIndex = getColonTokenIndex();
        ASTSimpleName propertyType = getPropertyType();
        ASTSimpleName propertyName = getPropertyName();
        ASTExpression propertyValue = getPropertyValue();

        // Token pairs are resolved left to right: single spaces between the keywords, type and
        // name, no space before the colon, and one space after it.
        fc.resolve(defaultIndex, TOKEN_DEFAULT, propertyIndex, IFormatterContext.Space.SINGLE_SPACE);
        fc.resolve(
                propertyIndex, TOKEN_PROPERTY, propertyType, IFormatterContext.Space.SINGLE_SPACE);
        fc.resolve(propertyType);
        fc.resolve(propertyType, propertyName, IFormatterContext.Space.SINGLE_SPACE);
        fc.resolve(propertyName);
        fc.resolve(propertyName, colonIndex, IFormatterContext.Space.NONE);
        fc.resolve(colonIndex, TOKEN_COLON, propertyValue, IFormatterContext.Space.SINGLE_SPACE);
        fc.resolve(propertyValue);
    }

    protected void shiftRestPositions(IShiftContext sc) {
        // Both stored token positions go through the shift context; the default keyword position
        // needs no shifting because it is derived from the start index.
        propertyIndex = sc.resolveStartIndex(getPropertyTokenIndex(), null);
        colonIndex = sc.resolveStartIndex(getColonTokenIndex(), null);
    }

    protected final int getDefaultTokenIndex() {
        // The default keyword is taken to start the declaration, so its position is derived from
        // the element start rather than stored.
        return isDefault() ? getSafeIndex(getStartCharIndex(), TOKEN_DEFAULT) : -1;
    }

    protected final int getPropertyTokenIndex() {
        return propertyIndex < 0 ? -1 : propertyIndex;
    }
}
