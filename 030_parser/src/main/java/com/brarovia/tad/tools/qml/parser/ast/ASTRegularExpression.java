/*
 * A leaf node for a regular expression literal that keeps its raw token text as a string value.
 * The constructor sets the initial text, and appendChild replaces it with the text of the parser
 * token. Visiting handles only errors and the node itself. Merging ignores the text, and
 * formatting changes nothing.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;

import org.antlr.runtime.CommonToken;

public final class ASTRegularExpression extends ASTExpression
{
    private String value;

    @Override
    public final boolean accept(ASTVisitor visitor) {
        assertReadAccess();
        if (this.acceptErrors(visitor, null, 0) < 0) {
            return true;
        }
        if (visitor.visit(this) == ASTVisitor.State.ABORT) {
            return true;
        }
        return false;
    }

    /**
     * Returns regular expression value
     * 
     * @return value
     */
    public String getValue() {
        assertReadAccess();
        return value;
    }

    @Override
    public ASTRegularExpression duplicate() {
        return new ASTRegularExpression(this);
    }

    ASTRegularExpression(IQMLParserContext context, String text) {
        super(context, 188);
        this.value = text;
    }

    private ASTRegularExpression(ASTRegularExpression elem) {
        super(elem);
        this.value = elem.value;
    }

    @Override
    ASTElement appendChild(Object obj) {
        // The child must be a CommonToken, and its text overwrites any value given to the
        // constructor.
        this.value = ((CommonToken)obj).getText();
        return null;
    }

    @Override
    final String getValueAsString() {
        return this.value;
    }

    @Override
    protected void integrityCheck(boolean isStrict) {
        super.integrityCheck(isStrict);
        // The value is required in both strict and non-strict checks, unlike most strict-only
        // checks.
        check(value);
    }

    @Override
    protected final boolean matches(ASTElement element) {
        // Any two regular expression nodes match whatever their text, so merging carries over only
        // identity.
        return element instanceof ASTRegularExpression;
    }

    @Override
    protected final void merge(ASTElement element) {
        ASTRegularExpression old = matches(element) ? (ASTRegularExpression)element : null;
        mergeIdentity(old);
    }

    @Override
    protected final void format(IFormatterContext fc) { /* nothing to do here */
    }
}
