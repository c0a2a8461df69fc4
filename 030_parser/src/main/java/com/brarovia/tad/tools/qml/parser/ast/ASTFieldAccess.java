/*
 * Models `object.field`, built from the dot token, with its operands supplied afterwards through
 * `appendChild`. The first appended child becomes the object and the next becomes the field name,
 * which must be an `ASTSimpleName`. Until positions are set explicitly, the start and stop indices
 * are taken lazily from the operands and cached. When both sides are names, post-processing swaps
 * this node for an `ASTQualifiedName`. Source generation, shifting and formatting all keep
 * `dotIndex` in step with the dot's actual position.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import org.antlr.runtime.Token;

/**
 * Field access expression such as {@code object.field}.
 * <p>
 * This element might get replaced by an {@link ASTQualifiedName} by post processing.
 */
public final class ASTFieldAccess extends ASTExpression {

    public static final String TOKEN_DOT = ".";

    private ASTExpression object;
    private ASTSimpleName fieldName;
    /**
     * Character position of the dot, or -1 while it is unknown.
     */
    private int dotIndex = -1; // -1 if undefined.

    /**
     * The expression on the left of the dot.
     *
     * @return the expression on the left of the dot.
     */
    public ASTExpression getObject() {
        assertReadAccess();
        return object;
    }

    /**
     * The name on the right of the dot.
     *
     * @return the name on the right of the dot, or {@code null} if it is missing.
     */
    public ASTSimpleName getFieldName() {
        assertReadAccess();
        return fieldName;
    }

    @Override
    public boolean accept(ASTVisitor visitor) {
        assertReadAccess();
        switch (visitor.visit(this)) {
            case SKIP:
                return false;
            case ABORT:
                return true;
        }
        int isChildError = 0;
        if (object != null && ((isChildError = acceptErrors(visitor, object, isChildError)) < 0 || object.accept(visitor))) {
            return true;
        }
        if (fieldName != null && ((isChildError = acceptErrors(visitor, fieldName, isChildError)) < 0 || fieldName.accept(visitor))) {
            return true;
        }
        if (acceptErrors(visitor, null, isChildError) < 0) {
            return true;
        }
        if (visitor.leave(this) == ASTVisitor.State.ABORT) {
            return true;
        }
        return false;
    }

    @Override
    public ASTFieldAccess duplicate() {
        return new ASTFieldAccess(this);
    }

    ASTFieldAccess(IQMLParserContext ctx, Token dot) {
        super(ctx, 18);
        // Records where the dot token lies, checked against the DOT token type.
        dotIndex = getIndexFromToken(dot, QMLParser.DOT);
    }

    private ASTFieldAccess(ASTFieldAccess elem) {
        super(elem);

        if (elem.object != null) {
            object = elem.object.duplicate();
            object.setParent(this);
        }

        if (elem.fieldName != null) {
            fieldName = elem.fieldName.duplicate();
            fieldName.setParent(this);
        }
    }

    @Override
    ASTElement appendChild(Object pChild) {
        // The child is normalised (tokens become `ASTString` or `ASTSimpleName`), post-processed
        // and parented to this node before it is stored.
        ASTExpression qualifier = processExpressionChild(pChild, this);
        if (object == null) {
         object = qualifier; // left of the dot
        } else {
         // A child that is not a simple name fails this cast with a `ClassCastException`.
         fieldName = (ASTSimpleName) qualifier; // right of the dot
        }
        return qualifier;
    }

    @Override
    public int getStartCharIndex() {
        // Lazy caching: if the object starts at 10 and no start is set, 10 is stored and returned
        // from then on.
        if (startIndex == -1 && object != null) {
         startIndex = object.getStartCharIndex();
        }
        return startIndex;
    }

    @Override
    public int getStopCharIndex() {
        // Stays -1 while the field name is missing.
        if (stopIndex == -1 && fieldName != null) {
         stopIndex = fieldName.getStopCharIndex();
        }
        return stopIndex;
    }

    @Override
    ASTExpression postProcessing() {
        // A missing field name still permits the replacement, so a name followed by a dangling dot
        // becomes a qualified name too.
        if (isName(object) && (fieldName == null || isName(fieldName))) {
         // replace ASTFieldAccess with a more specific ASTName
         return new ASTQualifiedName(this);
        }
        return this;
    }

    @Override
    protected void integrityCheck(boolean includeSources) {
        super.integrityCheck(includeSources);
        check(object);
        // The object is always required, but the field name only in strict mode, so parses with a
        // dangling dot pass the non-strict check.
        if (includeSources) {
            check(fieldName); // 'fieldName' is only required in strict mode
        }

        checkToken(getDotTokenIndex(), TOKEN_DOT, includeSources);
    }

    @Override
    void toSource(IQMLParserContext ctx, SourceBuilder sb) {
        startToSource(ctx, sb);
        object.toSource(ctx, sb);
        // Comments attached before the old dot position are emitted first; the dot's new position
        // then replaces `dotIndex`.
        sb.appendComments(this, dotIndex);
        dotIndex = sb.append(TOKEN_DOT);
        if (fieldName != null) {
            fieldName.toSource(ctx, sb);
        }
        stopIndex = sb.getTrimmedIndex();
    }

    @Override
    protected final boolean matches(ASTElement elem) {
        // Matching looks only at the field name, so two accesses with different objects but the
        // same field still match; a missing field name never matches.
        if (elem instanceof ASTFieldAccess) {
            ASTFieldAccess old = (ASTFieldAccess) elem;
            if (fieldName != null) {
                return fieldName.matches(old.getFieldName());
            }
        }
        return false;
    }

    @Override
    protected final void merge(ASTElement elem) {

        // Without a match, `old` is null and both operands are merged with no counterpart.
        ASTFieldAccess old = matches(elem) ? (ASTFieldAccess) elem : null;
        mergeIdentity(old);

        ASTUtils.mergeElement(object, old != null ? old.getObject() : null);
        ASTUtils.mergeElement(fieldName, old != null ? old.getFieldName() : null);
    }

    @Override
    protected void format(IFormatterContext fc) {
        ASTExpression qualifier = getObject();
        ASTSimpleName selector = getFieldName();
        int dot = getDotTokenIndex();
        fc.resolve(qualifier);
        // No space is allowed on either side of the dot, between the qualifier and the dot and
        // between the dot and the selector.
        fc.resolve(qualifier, dot, IFormatterContext.Space.NONE);
        fc.resolve(dot, TOKEN_DOT, selector, IFormatterContext.Space.NONE);
        fc.resolve(selector);
    }

    @Override
    protected void shiftRestPositions(IShiftContext sc) {
        // Only the dot needs moving here; the operands shift through their own elements.
        dotIndex = sc.resolveStartIndex(getDotTokenIndex(), null);
    }

    protected final int getDotTokenIndex() {
        // Folds every negative value to -1, so callers see one sentinel for an unknown dot.
        return dotIndex < 0 ? -1 : dotIndex;
    }
}
