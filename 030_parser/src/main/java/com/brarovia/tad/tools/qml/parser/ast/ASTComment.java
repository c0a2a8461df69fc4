package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;

import java.util.List;

import org.antlr.runtime.CommonToken;

/**
 * An object of ASTComment represents a simple multi line or single line comment. A line comment is terminated by the
 * end of the line whereas a multi line comment is terminated by the sequence <code>*&#047;</code>.
 */
public final class ASTComment extends ASTExtra {

    enum Position {
        BEFORE_SEPARATOR, AFTER_SEPARATOR, ANY
    }

    private final boolean isSingleLine;
    private final String text;
    private final boolean hasLeadingEOL;
    private final boolean hasTrailingEOL;

    private Position position = null;

    /**
     * @return <code>true</code> iff this is a line comment or <code>false</code> if this is a multi line comment.
     */
    public boolean isLineComment() {
        assertReadAccess();
        return isSingleLine;
    }

    @Override
    public boolean isErrorElement() {
        assertReadAccess();
        return false;
    }

    /**
     * @return the text of this comment token. Leading and trailing white spaces are trimmed.
     */
    public String getComment() {
        assertReadAccess();
        return text;
    }

    @Override
    public boolean accept(ASTVisitor visitor) {
        assertReadAccess();
        switch (visitor.visit(this)) {
        case CONTINUE:
            if (acceptErrors(visitor, null, 0) < 0) {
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
    public ASTComment duplicate() {
        return new ASTComment(this);
    }

    ASTComment(IQMLParserContext context, CommonToken t, boolean isSingleLine) {
        super(context, t.getType());
        // Text is trimmed, so stopIndex is start plus trimmed length, not the raw token length.
        text = t.getText().trim();
        startIndex = t.getStartIndex();
        stopIndex = startIndex + text.length();
        this.isSingleLine = isSingleLine;
        String content = context.getText();
        if (content != null) {
            // Scans backward from the character before the comment; only whitespace may separate
            // it from a preceding line break.
            hasLeadingEOL = getNonWhiteOrEOL(content, startIndex - 1, -1) == '\n';
            hasTrailingEOL = getNonWhiteOrEOL(content, stopIndex, 1) == '\n';
        }
        else {
            // Without source text, no surrounding line breaks can be detected.
            hasLeadingEOL = hasTrailingEOL = false;
        }
    }

    private ASTComment(ASTComment c) {
        super(c);
        text = c.text;
        isSingleLine = c.isSingleLine;
        // A duplicate has no source to inspect, so it is placed on its own line on both sides.
        hasLeadingEOL = hasTrailingEOL = true;
    }

    @Override
    final void setParent(ASTElement newParent) {
        super.setParent(newParent);
        char sep;
        // parent maybe null here
        if (parent != null && (sep = parent.getSeparator()) != 0) {
            int start, i;
            // Scans backward from just before the comment, stopping above the parent's start; a
            // separator reached over only whitespace means AFTER_SEPARATOR.
            if (ctx != null && (start = parent.getStartCharIndex()) > 0 && (i = getStartCharIndex()) > 0) {
                String text = ctx.getText();
                char ch;
                i--;
                while (i > start) {
                    ch = text.charAt(i);
                    if (ch == sep) {
                        setPosition(Position.AFTER_SEPARATOR);
                        return;
                    }
                    // ignore white spaces
                    if (ch > ' ')
                        { break; }
                    i--;
                }
            }
            // Parents with separator 0 leave position null, which is only set under a
            // separator-bearing parent.
            setPosition(Position.BEFORE_SEPARATOR);
        }
    }

    @Override
    protected final boolean matches(ASTElement o) {
        return (o instanceof ASTComment);
    }

    @Override
    protected final void merge(ASTElement o) {
        ASTComment old = matches(o) ? (ASTComment)o : null;
        mergeIdentity(old);
    }

    @Override
    final String getValueAsString() {
        return text;
    }

    @Override
    void toSource(IQMLParserContext ctx, SourceBuilder sb) {
        setContext(ctx);
        if (hasLeadingEOL) {
            if (!sb.endsWithEOL())
                { sb.append('\n'); }
        }
        else { // append every comment with a space between
            // Without a preceding line break the comment is padded with a space so it does not
            // fuse with earlier text.
            sb.append(" ");
        }
        startIndex = sb.append(text);
        stopIndex = sb.getIndex();
        if (hasTrailingEOL) {
            // the comment was followed by a line break, so keep it
            sb.append("\n");
        }
        else {
            sb.append(" ");
        }
    }

    @Override
    final boolean appendDumpTokens(ASTVisitor visitor, List<String> tokens) {
        return false;
    }

    /**
     * The position before the separator means, that this comment is defined before the separator of the last expression.
     * This implies an association with the previous expression. In the opposite the position after the separator means,
     * that this comment is defined after the separator. <br>
     * Example: <code><pre>
     * [true,
     *      //-------------- before separator comment
     *      //-------- before separator comment (twice)
     *      null, //------------------ after separator comment
     *      "a" //-------------------- terminal comment (after separator comment)
     * ];
     * </pre></code>
     */
    protected final void setPosition(Position position) {
        this.position = position;
    }

    protected final Position getPosition() {
        return position;
    }

    @Override
    protected final void format(IFormatterContext fc) {
        // nothing to do here
    }

    private static char getNonWhiteOrEOL(String text, int from, int step) {
        char ch;
        int l = text.length();
        // Walks in direction step (-1 or 1) and stops at either end of the text.
        for (int i = from; i >= 0 && i < l; i += step) {
            ch = text.charAt(i);
            if (ch == '\n')
                { return ch; }
            if (ch > ' ')
                { return ch; }
        }
        // Reaching the end of text without a break or visible character is reported as a space,
        // meaning no EOL.
        return ' ';
    }
}
