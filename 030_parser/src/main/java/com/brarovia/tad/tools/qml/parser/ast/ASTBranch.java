/*
 * Models a break or continue statement node. Its kind comes from the parser token type, and an
 * optional label is held as its only child. The parser builds it through the package constructor
 * and appendChild. Visitors then walk it via accept, format spaces its keyword, and toSource
 * writes it back as text. Keyword positions are found from the node's start character index. The
 * lowercase Kind name doubles as the keyword text for source output, dumps and value strings.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

/**
 * A ASTBranch represents a break or continue statement. <br>
 * <pre>
 * ASTBranch :<br> 
 *      label?: ASTSimpleName<br>
 * </pre>
 */
public final class ASTBranch extends ASTStatement {
    public static final String TOKEN_BREAK = "break";
    public static final String TOKEN_CONTINUE = "continue";

    public enum Kind {
        BREAK, CONTINUE;

        /**
         * Lowercases the constant name, so BREAK prints as "break", the same text as TOKEN_BREAK;
         * toSource, getValueAsString and appendDumpTokens rely on this.
         */
        @Override
        public String toString() {
            return super.toString().toLowerCase();
        }
    }


    protected ASTSimpleName label;

    /**
     * @return the kind of the branch. Possible values as defined by {@link Kind}.
     */
    public Kind getKind() {
        assertReadAccess();
        // Any type other than JS_BREAK, not only JS_CONTINUE, is reported as CONTINUE.
        return type == QMLParser.JS_BREAK ? Kind.BREAK : Kind.CONTINUE;
    }

    /**
     * @return the label of the branch or <code>null</code>.
     */
    public final ASTSimpleName getLabel() {
        assertReadAccess();
        return label;
    }

    @Override
    public final boolean accept(ASTVisitor visitor) {
        assertReadAccess();
        // Returning true tells the caller to abort the whole walk; SKIP returns false without
        // visiting the label or calling leave.
        switch (visitor.visit(this)) {
        case CONTINUE:
            // The error index is threaded through each acceptErrors call so error elements around
            // the label are handed over in order; a negative result means the visitor aborted.
            int errorIndex = 0;
            if (label != null) {
                if ((errorIndex = acceptErrors(visitor, label, errorIndex)) < 0)
                    { return true; }
                if (label.accept(visitor))
                    { return true; }
            }
            // A null element flushes any error elements left after the label before leave is
            // called.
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
    public ASTBranch duplicate() {
        return new ASTBranch(this);
    }

    ASTBranch(IQMLParserContext context, int t) {
        super(context, t);
    }

    /**
     * Deep copy: the label is duplicated and reparented to the copy, so the copy holds its own
     * label rather than the source's.
     */
    private ASTBranch(ASTBranch s) {
        super(s);
        if (s.label != null) {
            label = s.label.duplicate();
            label.setParent(this);
        }
    }

    @Override
    ASTElement appendChild(Object c) {
        // Only the first child becomes the label and it is cast to ASTSimpleName; any second child
        // is rejected through reportExtraChild.
        if (label == null) {
            label = (ASTSimpleName) ASTExpression.processExpressionChild(c, this);
            return label;
        }
        throw reportExtraChild(c);
    }

    @Override
    protected void integrityCheck(boolean checkSubElements) {
        super.integrityCheck(checkSubElements);
        // The keyword is checked against the text for this node's kind; the getter for the other
        // kind would return -1 here.
        if (getKind() == Kind.BREAK) {
            checkToken(getBreakTokenIndex(), TOKEN_BREAK, checkSubElements);
        }
        else {
            checkToken(getContinueTokenIndex(), TOKEN_CONTINUE, checkSubElements);
        }
    }

    @Override
    void toSource(IQMLParserContext ctx, SourceBuilder sb) {
        startToSource(ctx, sb);
        sb.append(getKind().toString());
        if (label != null) {
            sb.append(" ");
            label.toSource(ctx, sb);
        }
        else {
            // Without a label, pending comments are flushed here; with one, they are left to the
            // label's own output.
            sb.appendRemainingComments(this);
        }
        // stopIndex is moved to the builder position so it points into the newly generated text.
        stopIndex = sb.getIndex();
    }

    @Override
    String getValueAsString() {
        return getKind().toString();
    }

    /**
     * This node may be terminated with a semicolon.
     *
     * @return <code>true</code>
     */
    @Override
    protected boolean isSemicolonAllowed() {
        return true;
    }

    @Override
    boolean appendDumpTokens(ASTVisitor visitor, List<String> tokens) {
        tokens.add(getKind().toString());
        return false;
    }

    @Override
    protected boolean matches(ASTElement o) {
        // Only the kind is compared, so "break a" and "break b" match; the labels are handled
        // later by merge.
        if (o instanceof ASTBranch)
            { return getKind().equals(((ASTBranch)o).getKind()); }
        return false;
    }

    @Override
    protected void merge(ASTElement o) {
        // A node of another class or kind counts as having no counterpart, so identity and label
        // merge against null.
        ASTBranch old = matches(o) ? (ASTBranch)o : null;
        mergeIdentity(old);
        ASTUtils.mergeElement(label, old != null ? old.getLabel() : null);
    }

    @Override
    protected final void format(IFormatterContext fc) {
        switch (getKind()) {
        case BREAK:
            // The label, or null when absent, is placed one space after the keyword.
            fc.resolve(getBreakTokenIndex(), TOKEN_BREAK, getLabel(), IFormatterContext.Space.SINGLE_SPACE);
            break;
        case CONTINUE:
            fc.resolve(getContinueTokenIndex(), TOKEN_CONTINUE, getLabel(), IFormatterContext.Space.SINGLE_SPACE);
            break;
        default:
            throw new IllegalStateException("Unknown ASTBranck.getKind: " + getKind());
        }
    }

    protected final int getBreakTokenIndex() {
        // -1 marks that this node is not a break; getContinueTokenIndex does the same for
        // continue.
        return (type == QMLParser.JS_BREAK) ? getSafeIndex(getStartCharIndex(), TOKEN_BREAK) : -1;
    }

    protected final int getContinueTokenIndex() {
        return (type == QMLParser.JS_CONTINUE) ? getSafeIndex(getStartCharIndex(), TOKEN_CONTINUE) : -1;
    }
}
