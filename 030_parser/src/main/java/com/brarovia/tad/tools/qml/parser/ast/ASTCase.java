/*
 * Models one case or default clause of a switch: an optional label expression followed by the
 * clause's statements. The parser creates it with the colon token, then feeds children through
 * appendChild, where bit flag 4 decides whether the next child is the label or a statement.
 * Visitors walk the label and then the statements via accept. toSource rewrites the clause and
 * records the new colon offset, and format lays out keyword, label, colon and indented statements.
 * shiftRestPositions keeps the stored colon offset in step when positions move, while keyword
 * offsets are found from the start character index.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

import org.antlr.runtime.CommonToken;

/**
 * A ASTCase represents a case in a switch statement.
 * <pre>
 * ASTCase : <br>
 *   label: ASTExpression<br>
 *   statements: ASTStatement...<br>
 * </pre>
 */
public final class ASTCase extends ASTElement {
    public static final String TOKEN_CASE = "case";
    public static final String TOKEN_DEFAULT = "default";
    public static final String TOKEN_COLON = ":";
    /**
     * Null for the default clause; integrityCheck enforces this.
     */
    private ASTExpression label;
    /**
     * Newline-separated statement list; it may be empty when the clause has no statements.
     */
    private final ReadIterable<ASTStatement> statements;
    /**
     * Source offset of the colon, or negative when unknown; getColonTokenIndex maps every negative
     * value to -1.
     */
    private int colonIndex = -1;

    /**
     * @return <code>true</code> iff this case is the default
     */
    public boolean isDefault() {
        // Decided by the token type, not by whether a label is present.
        return getType() == QMLParser.JS_DEFAULT;
    }

    /**
     * @return the label expression or <code>null</code> iff this is the default case.
     */
    public ASTExpression getLabel() {
        assertReadAccess();
        return label;
    }

    /**
     * @return A list of the statements forming the case block.
     */
    public ReadIterable<ASTStatement> getStatements() {
        assertReadAccess();
        return statements;
    }

    @Override
    public boolean accept(ASTVisitor visitor) {
        assertReadAccess();
        // True aborts the walk. The label is visited before the statements, and errorIndex carries
        // the position in the error list from one child to the next.
        switch (visitor.visit(this)) {
        case CONTINUE:
            int errorIndex = 0;
            if (label != null) {
                if ((errorIndex = acceptErrors(visitor, label, errorIndex)) < 0)
                    { return true; }
                if (label.accept(visitor))
                    { return true; }
            }
            for (ASTStatement stmt : statements) {
                if ((errorIndex = acceptErrors(visitor, stmt, errorIndex)) < 0)
                    { return true; }
                if (stmt.accept(visitor))
                    { return true; }
            }
            if (acceptErrors(visitor, null, errorIndex) < 0) {
                return true;
            }
            if (visitor.leave(this) == ASTVisitor.State.ABORT) {
                return true;
            }
            break;
        case SKIP:
            break;
        case ABORT:
            return true;
        }
        return false;
    }

    @Override
    public ASTCase duplicate() {
        return new ASTCase(this);
    }

    ASTCase(IQMLParserContext context, int type, CommonToken t) {
        super(context, type);
        // A default clause has no label, so flag 4 is set up front and every child goes to the
        // statement list.
        if (isDefault())
            { setFlag(4); }
        // The colon offset is taken from token t, which is expected to be a COLON token.
        colonIndex = getIndexFromToken(t, QMLParser.COLON);
        statements = new ReadIterable<ASTStatement>('\n', context, 4);
    }

    private ASTCase(ASTCase s) {
        super(s);
        if (s.label != null) {
            label = s.label.duplicate();
            label.setParent(this);
        }
        // Statements are deep-copied with this node as their new parent, like the label above.
        statements = s.statements.duplicate(this);
    }

    @Override
    ASTElement appendChild(Object c) {
        ASTElement child;
        // Flag 4 clear means the label is still missing: children 1, foo(), bar() give label 1 and
        // two statements.
        if (!isFlagSet(4)) {
            child = label = ASTExpression.processExpressionChild(c, this);
            setFlag(4);
        }
        else {
            ASTStatement stmt;
            child = stmt = ASTStatement.processStatementChild(c, this);
            statements.implAdd(stmt);
        }
        return child;
    }

    @Override
    String getValueAsString() {
        return isDefault() ? TOKEN_DEFAULT : null;
    }

    @Override
    boolean appendDumpTokens(ASTVisitor visitor, List<String> tokens) {
        tokens.add(isDefault() ? TOKEN_DEFAULT : TOKEN_CASE);
        return false;
    }

    @Override
    protected void integrityCheck(boolean checkSubElements) {
        super.integrityCheck(checkSubElements);
        if (!isDefault()) {
            // The label itself is only checked when sub-elements are checked; the case keyword and
            // the colon are checked in both modes.
            if (checkSubElements)
                { check(label); }
            checkToken(getCaseTokenIndex(), TOKEN_CASE, checkSubElements);
        }
        else {
            checkEquals(null, label);
            checkToken(getDefaultTokenIndex(), TOKEN_DEFAULT, checkSubElements);
        }
        check(statements);
        checkToken(getColonTokenIndex(), TOKEN_COLON, checkSubElements);
    }

    @Override
    void toSource(IQMLParserContext ctx, SourceBuilder sb) {
        startToSource(ctx, sb);
        if (isDefault()) {
            sb.append(TOKEN_DEFAULT);
        }
        else {
            sb.append(TOKEN_CASE);
            if (label != null)
                { label.toSource(ctx, sb); }
        }
        // After the keyword and label come a space, any comments placed before the colon, and then
        // the colon.
        sb.append(" ");
        sb.appendComments(this, colonIndex);
        // append returns the colon's offset in the new text; storing it keeps getColonTokenIndex
        // valid for later formatting.
        colonIndex = sb.append(TOKEN_COLON);
        sb.append(" ");
        ASTStatement.statementsToSource(statements, this, ctx, sb);
        // The trimmed index keeps trailing whitespace after the last statement out of the clause's
        // range.
        stopIndex = sb.getTrimmedIndex();
    }

    @Override
    boolean isSemicolonIncluded() {
        return true;
    }

    @Override
    protected final boolean matches(ASTElement o) {
        if (o instanceof ASTCase) {
            ASTCase c = (ASTCase)o;
            // Clauses match only with the same default status and matching labels, so "case 1"
            // does not match "case 2".
            if (isDefault() == c.isDefault() && ASTUtils.matches(label, c.label))
                { return true; }
        }
        return false;
    }

    @Override
    protected final void merge(ASTElement o) {
        ctx.assertReadAccess();
        // Without a match, identity, label and statements all merge against null.
        ASTCase old = matches(o) ? (ASTCase)o : null;
        mergeIdentity(old);
        ASTUtils.mergeElement(label, old != null ? old.label : null);
        ReadIterable.merge(statements, old != null ? old.statements : null);
    }

    @Override
    protected final void format(IFormatterContext fc) {
        int _colon = getColonTokenIndex();
        ReadIterable<ASTStatement> _stmts = getStatements();
        if (isDefault()) {
            int _default = getDefaultTokenIndex();
            // No space is put between default and its colon.
            fc.resolve(_default, TOKEN_DEFAULT, _colon, IFormatterContext.Space.NONE);
        }
        else {
            int _case = getCaseTokenIndex();
            ASTExpression _label = getLabel();
            // For a case clause: one space after the keyword, none between the label and the
            // colon.
            fc.resolve(_case, TOKEN_CASE, _label, IFormatterContext.Space.SINGLE_SPACE);
            fc.resolve(_label);
            fc.resolve(_label, _colon, IFormatterContext.Space.NONE);
        }
        // Statements are indented one level deeper than the keyword.
        fc.incrementIndent();
        ASTStatement _prev = null;
        for (ASTStatement stmt : _stmts) {
            if (_prev == null) {
                // The first statement starts on a new line after the colon; later ones are
                // separated by a new line, keeping existing semicolons.
                fc.resolve(_colon, TOKEN_COLON, stmt, IFormatterContext.Space.NEW_LINE);
            }
            else {
                fc.resolve(_prev, stmt, IFormatterContext.Space.KEEP_SEMIC_NEW_LINE);
            }
            fc.resolve(stmt);
            _prev = stmt;
        }
        // The tail up to the stop index is only laid out when the colon position is known; with no
        // statements it runs from the colon, as in an empty "case 3:" clause.
        if (_colon != -1) {
            if (_prev == null) {
                fc.resolve(_colon, TOKEN_COLON, getStopCharIndex(), IFormatterContext.Space.KEEP_SEMIC_NONE);
            }
            else {
                fc.resolve(_prev, getStopCharIndex(), IFormatterContext.Space.KEEP_SEMIC_NONE);
            }
        }
        fc.decrementIndent();
    }

    @Override
    protected void shiftRestPositions(IShiftContext sc) {
        // After text moves, the colon offset is recomputed so later format and toSource calls see
        // the new position.
        colonIndex = sc.resolveStartIndex(getColonTokenIndex(), null);
    }

    protected final int getDefaultTokenIndex() {
        return isDefault() ? getSafeIndex(getStartCharIndex(), TOKEN_DEFAULT) : -1;
    }

    protected final int getCaseTokenIndex() {
        // -1 for a default clause, which has no case keyword; getDefaultTokenIndex mirrors this.
        return isDefault() ? -1 : getSafeIndex(getStartCharIndex(), TOKEN_CASE);
    }

    protected final int getColonTokenIndex() {
        return colonIndex < 0 ? -1 : colonIndex;
    }
}
