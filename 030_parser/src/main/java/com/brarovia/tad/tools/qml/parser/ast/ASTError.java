package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;

/**
 * This element indicates a parse error in the source.
 */
public final class ASTError extends ASTExtra {
    /**
     * This field represents the parse error that occurred.
     */
    private final RecognitionException error;
    /**
     * Copied from the exception in the constructor when it is a QMLParser.ErrorRecoveryException;
     * otherwise it stays false.
     */
    boolean isBubbling = false;

    /**
     * This read-only property represents the parsing error attached to this
     * ASTElement.
     *
     * @return the parsing error attached to this ASTError.
     */
    public RecognitionException getError() {
        ctx.assertReadAccess();
        return error;
    }

    /**
     * Returns <code>true</code> since this element always represents a parse
     * error.
     *
     * @return always true.
     */
    @Override
    public boolean isErrorElement() {
        return true;
    }

    @Override
    public final boolean accept(ASTVisitor visitor) {
        ctx.assertReadAccess();

        // since this extra-element does not contain any child hierarchy,
        // we visit this element directly
        return visitor.visit(this) == ASTVisitor.State.ABORT;
    }

    /**
     * The {@code ASTError} does not allow to be duplicated.
     *
     * @return nothing, always fails anyway.
     */
    @Override
    public ASTError duplicate() {
        throw new IllegalStateException("The ASTError cannot be duplicated");
    }

    ASTError(IQMLParserContext ctx, int startIdx, int stopIdx, RecognitionException error) {
        super(ctx, 53);
        setStartCharIndex(startIdx);
        setStopCharIndex(stopIdx);
        this.error = error;
        if (error instanceof QMLParser.ErrorRecoveryException) {
            this.isBubbling = ((QMLParser.ErrorRecoveryException) error).isBubbling;
        }
    }

    /**
     * The token's stop index is inclusive, so one is added to get an exclusive end; an EOF token
     * keeps its index as is.
     */
    private static int getErrorStopIndex(CommonToken stop) {
        int ret = stop.getStopIndex();
        if (stop.getType() != Token.EOF) {
            ret++;
        }
        return ret;
    }

    ASTError(IQMLParserContext ctx, CommonToken start, CommonToken stop, RecognitionException error) {
        // Without a stop token the error spans zero characters, starting and ending at the start
        // token's index.
        this(ctx, start.getStartIndex(), stop != null ? getErrorStopIndex(stop) : start.getStartIndex(), error);
    }

    ASTError(IQMLParserContext ctx, CommonToken start, String msg) {
        // The start token doubles as the stop token only when its type is 42; otherwise the error
        // is empty at the start position.
        this(ctx, start, start.getType() == QMLParser.DOT ? start : null, msg);
    }

    ASTError(IQMLParserContext ctx, CommonToken start, CommonToken stop, String msg) {
        // The message is wrapped in an ErrorRecoveryException built on the parser's current input,
        // so getValueAsString can return it later.
        this(ctx, start, stop, new QMLParser.ErrorRecoveryException(ctx.getParser().input, msg, start));
    }

    @Override
    ASTElement appendChild(Object obj) {
        assert false;
        return null;
    }

    @Override
    final String getValueAsString() {
        // Recovery errors show their own message; any other exception shows only its class name.
        return (error instanceof QMLParser.ErrorRecoveryException)
                ? ((QMLParser.ErrorRecoveryException) error).msg
                : error.getClass().getSimpleName();
    }

    @Override
    protected final boolean matches(ASTElement elem) {
        // Errors never match an element, so merge always starts a fresh identity instead of
        // reusing an old one.
        return false;
    }

    @Override
    protected final void merge(ASTElement elem) {
        mergeIdentity(null);
    }

    @Override
    protected final void format(IFormatterContext fc) {
        // ignore error elements
    }

    @Override
    final void shiftPositions(IShiftContext sc) {
        // After shifting, the parent is widened so that its range still encloses this error.
        super.shiftPositions(sc);
        if (parent != null) {
            parent.expand(this);
        }
    }

}
