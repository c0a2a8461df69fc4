package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.DocumentEdit;
import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.TextRange;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.Token;

/**
 * Named value represents a pair of a name and an expression.
 */
public final class ASTQMLNamedValue extends ASTQMLMember {
    public static final String TOKEN_COLON = ":";

    /**
     * Named value name (simple or qualified). Null for default named values.
     */
    private ASTName name;

    /**
     * The expression of the named value (nullable).
     */
    private ASTExpression value;

    /**
     * Index of the token ':' (named value has a name only).
     */
    private int colonIndex = -1;

    /**
     * @return named value name. For default named value, the return value is null.
     */
    public ASTName getName() {
        assertReadAccess();
        return name;
    }

    /*
     * --------------------------------------------------------------------------------------------
     * ASTNamedValue
     * --------------------------------------------------------------------------------------------
     */

    /**
     * @return expression (can be null).
     */
    public ASTExpression getValue() {
        assertReadAccess();
        return value;
    }

    /**
     * Sets the new value. Edit (replace, remove or add) operations on the text buffer are dispatched
     * through the context interface.
     *
     * @param newValue new named value expression.
     * @return the previous named value expression.
     * @throws IllegalArgumentException if the method argument <code>newValue</code> is a null.
     * @see IQMLParserContext#applyEdits(List, List, List)
     */
    public ASTExpression setValue(ASTExpression newValue) {
        if (newValue == null) {
            throw new IllegalArgumentException("Null value is not allowed.");
        }
        ASTExpression oldValue = this.value;

        if (ctx != null) {
            /*
             * INTERACTION WITH TEXT BUFFER: the AST has to be kept in sync with the document, and
             * access to the buffer goes through the instance of IQMLParserContext. Steps:
             *
             * 1. determine the region of the current value
             * 2. generate the new value text and build the document edit
             * 3. apply the edit to the text (the identities of the old value are passed along)
             * 4. shift positions in the model
             * 5. plug the new value in the hierarchy
             * 6. format the new text
             * 7. check that the text and the model are in sync
             */
            ctx.assertWriteAccess();
            // determine region associated with value representation
            int from, to;

            // Stays null when there was no previous value, so the context receives no identities
            // to retire.
            List<Object> oldIdentities;
            if (this.value != null) {
                // The old value's character range is the region the new text replaces.
                from = this.value.getStartCharIndex();
                to = this.value.getStopCharIndex();
                oldIdentities = ASTUtils.collectAllIdentities(this.value);
                // Detaching before the edit keeps the old subtree out of the position shift that
                // follows.
                this.value.detach();
                this.value = null;
            }
            else {
                // Without an old value the edit is a pure insertion (length zero) just after the
                // colon, so the colon must already have a known position.
                from = to = getColonTokenIndex() + TOKEN_COLON.length();
                oldIdentities = null;
            }
            // use only original root
            ASTQML root = getQML();
            // build the edits
            List<DocumentEdit> edits = new ArrayList<DocumentEdit>(1);
            // build the source starting with the value start position
            SourceBuilder sb = new SourceBuilder(from);
            // write a new value text
            newValue.toSource(ctx, sb);
            // add a text update to the list of edits
            edits.add(new DocumentEdit(from, to - from, sb.getSource()));

            // apply the text change
            ctx.applyEdits(edits, oldIdentities, ASTUtils.toPackedList(newValue));
            // shift the model
            ASTUtils.shiftPositions(
                    root, this, -1, edits);

            /*
             * Now, becoming part of a hierarchy.
             */
            this.value = newValue;
            // The new value joins the tree only after the shift, so its positions, already counted
            // from the builder offset, are not shifted a second time.
            this.value.setParent(this);
            /*
             * Formatting.
             */
            ASTUtils.format(root, TextRange.forOffsetLength(sb.getOffset(), sb.getLength()));
            /*
             * Validate the model.
             */
            ctx.validateTextInSyncWithAST();
        }
        else {
            // Without a context there is no text buffer, so the new value is just swapped in for
            // the detached old one.
            if (this.value != null) {
                this.value.detach();
            }
            this.value = newValue;
            this.value.setParent(this);
        }
        return oldValue;
    }

    /**
     * Removes the value. The method is not allowed to be used for named values plugged in a
     * hierarchy, for the detachment use detach() method.
     *
     * @return a value expression.
     * @see #detach()
     */
    public ASTExpression removeValue() {
        // Callers in a live tree go through setValue, which keeps the text buffer in sync; this
        // path edits only the model.
        if (ctx != null || parent != null) {
            throw new IllegalStateException("It is not possible remove a value from the named value " +
                    "object plugged in a hierarchy");
        }
        ASTExpression oldValue = this.value;

        if (this.value != null) {
            this.value.detach();
            this.value = null;
        }
        return oldValue;
    }

    /*
     * --------------------------------------------------------------------------------------------
     * ASTElement
     * --------------------------------------------------------------------------------------------
     */

    /**
     * Accepts the visitor. The visitor is passed to the name, the value and the errors, then
     * leaves this element:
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

        // SKIP returns false ("not aborted") without visiting children or calling leave; ABORT
        // stops the whole walk.
        switch (visitor.visit(this)) {
            case SKIP:
                return false;
            case ABORT:
                return true;
        }
        int errorIndex = 0;

        // Errors before each child are visited first, then the child; a negative error index or a
        // child returning true aborts. The final call visits the remaining errors.
        if ((name != null && ((errorIndex = acceptErrors(visitor, name, errorIndex)) < 0 ||
                name.accept(visitor))) ||
                (value != null && ((errorIndex = acceptErrors(visitor, value, errorIndex)) < 0 ||
                        value.accept(visitor))) ||
                acceptErrors(visitor, null, errorIndex) < 0) {
            return true;
        }
        // leave is called only when no child or error aborted.
        if (visitor.leave(this) == ASTVisitor.State.ABORT) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if this is a default named value (a value without a name).
     *
     * @return true if this is a default named value.
     */
    public boolean isDefault() {
        // Type 167 is the one the default-value constructor uses.
        if (type == QMLParser.QML_DEFAULT_VALUE) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether the element is a named value or not.
     *
     * @param elem the element to check
     * @return true or false depending whether the element is a named value or not
     */
    public static boolean isNamedValue(ASTElement elem) {
        int elemType = elem.getType();
        // Both named-value types are accepted: 167 (default) and 171 (named).
        if (elemType == QMLParser.QML_DEFAULT_VALUE ||
                elemType == QMLParser.QML_NAMED_VALUE) {
            return true;
        }
        return false;
    }

    /**
     * @return index of the token ':' associated with named value.
     */
    public final int getColonTokenIndex() {
        // Any negative index is normalized to -1, meaning no colon token is known.
        return colonIndex < 0 ? -1 : colonIndex;
    }

    /**
     * Duplicates the element and all children below.
     *
     * @return a duplicate.
     */
    public ASTQMLNamedValue duplicate() {
        return new ASTQMLNamedValue(this);
    }

    /*
     * --------------------------------------------------------------------------------------------
     * implementation
     * --------------------------------------------------------------------------------------------
     */

    /**
     * Constructs a named value object.
     *
     * @param name the name of the named value, a dotted name becomes a qualified name
     * @param value an expression
     */
    public ASTQMLNamedValue(String name, ASTExpression value) {
        // Type 171 makes this a non-default named value, so isDefault() is false.
        super(null, 171);

        // For example "anchors.fill" is split into two parts and becomes a qualified name. A
        // negative limit keeps empty trailing parts.
        if (name.indexOf('.') >= 0) {
            this.name = new ASTQualifiedName(name.split("\\.", -2));
        }
        else {
            this.name = new ASTSimpleName(name);
        }
        this.name.setParent(this);
        // value must be non-null; setParent is called on it right away.
        this.value = value;
        this.value.setParent(this);
    }

    /**
     * Constructs a default named value.
     *
     * @param value an expression
     */
    public ASTQMLNamedValue(ASTExpression value) {
        super(null, 167);
        name = null;
        this.value = value;
        this.value.setParent(this);
    }

    ASTQMLNamedValue(IQMLParserContext context, int type, Token token) {
        super(context, type);
        if (token != null) {
            // The colon index is taken from the parser token; 27 is passed as the expected token
            // type.
            colonIndex = getIndexFromToken(token, QMLParser.COLON);
        }
    }

    ASTQMLNamedValue(
            IQMLParserContext context, int type, ASTName name, ASTExpression value) {
        super(context, type);
        // Name and value are each optional here. When both are present, the element starts at the
        // name start and stops at the value stop.
        if (name != null) {
            name.setParent(this);
            setStartCharIndex(name.getStartCharIndex());
            setStopCharIndex(name.getStopCharIndex());
            this.name = name;
        }
        if (value != null) {
            value.setParent(this);
            if (name == null) {
                setStartCharIndex(value.getStartCharIndex());
            }
            setStopCharIndex(value.getStopCharIndex());
            this.value = value;
        }
    }

    private ASTQMLNamedValue(ASTQMLNamedValue nv) {
        super(nv);
        if (nv.name != null) {
            this.name = nv.name.duplicate();
            this.name.setParent(this);
        }
        if (nv.value != null) {
            this.value = nv.value.duplicate();
            this.value.setParent(this);
        }
    }

    void implSetValue(ASTExpression newValue) {
        this.value = newValue;
        this.value.setParent(this);
    }

    @Override
    ASTElement appendChild(Object obj) {
        // Children arrive in order: the name first (only for non-default values), then the value;
        // anything more is an error.
        if (!isDefault() && name == null) {
            return name = (ASTName)ASTExpression.processExpressionChild(obj, this);
        }
        if (value == null) {
            return value = ASTExpression.processExpressionChild(obj, this);
        }
        throw reportExtraChild(obj);
    }

    protected void integrityCheck(boolean isStrict) {
        super.integrityCheck(isStrict);
        if (isStrict) {
            check(value);
            // Strict mode needs a value, and the element must end where its value ends.
            check(getStopCharIndex() == value.getStopCharIndex());
        }
        if (isDefault()) {
            // A default value has no name, so the element must start at the value.
            check(getStartCharIndex() == value.getStartCharIndex());
        }
        else {
            check(name);
            check(getStartCharIndex() == name.getStartCharIndex());
            // The colon check is strict only in strict mode.
            checkToken(getColonTokenIndex(), TOKEN_COLON, isStrict);
        }
    }

    protected final void toSource(IQMLParserContext ctx, SourceBuilder sb) {
        startToSource(ctx, sb);

        if (!isDefault()) {
            name.toSource(ctx, sb);
            // Comments attached before the colon are written out before the colon is re-emitted,
            // and the colon index is updated to its new position.
            sb.appendComments(this, colonIndex);
            colonIndex = sb.append(TOKEN_COLON);
            sb.append(" ");
        }
        if (value != null) {
            value.toSource(ctx, sb);
        }
        // The stop index excludes trailing whitespace written by the builder.
        stopIndex = sb.getTrimmedIndex();
    }

    protected final boolean matches(ASTElement element) {
        if (element instanceof ASTQMLNamedValue) {
            ASTQMLNamedValue old = (ASTQMLNamedValue)element;
            // A default value never matches a named one. Default values match by value; named ones
            // match by name only.
            if (isDefault() != old.isDefault()) {
                return false;
            }
            if (isDefault()) {
                return ASTUtils.matches(value, old.value);
            }
            return ASTUtils.matches(name, old.name);
        }
        return false;
    }

    protected final void merge(ASTElement element) {
        ASTQMLNamedValue old = matches(element) ? (ASTQMLNamedValue)element : null;

        mergeIdentity(old);
        ASTUtils.mergeElement(name, old != null ? old.name : null);
        ASTUtils.mergeElement(value, old != null ? old.value : null);
    }

    protected final void format(IFormatterContext fc) {
        ASTExpression value = getValue();
        if (!isDefault()) {
            ASTName name = getName();
            int colonIndex = getColonTokenIndex();

            fc.resolve(name);
            fc.resolve(name, colonIndex, IFormatterContext.Space.NONE);
            fc.resolve(colonIndex, TOKEN_COLON, value, IFormatterContext.Space.SINGLE_SPACE);
        }
        fc.resolve(value);
        // The stop index only shrinks to the value's end after formatting and never grows.
        if (value != null && value.getStopCharIndex() < getStopCharIndex()) {
            setStopCharIndex(value.getStopCharIndex());
        }
    }

    protected void shiftRestPositions(IShiftContext sc) {
        // Default values have no colon, so there is nothing to shift.
        if (!isDefault()) {
            colonIndex = sc.resolveStartIndex(getColonTokenIndex(), null);
        }
    }

    final void checkWriteAccessIntegrity() {
        // Entering a hierarchy requires a value; a value-less named value is rejected.
        if (value == null) {
            throw new IllegalStateException("It is not allowed to add named value without a value");
        }
    }
}
