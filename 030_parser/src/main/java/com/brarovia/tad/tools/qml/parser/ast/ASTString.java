/*
 * Represents a string literal, keeping its content in escaped source form without the enclosing
 * quotes, together with the quote character that enclosed it. Parsed literals come from a token
 * through implSetValue, which strips the quotes and records an ASTError for unquoted or unclosed
 * text. Detached literals come from the public constructors, or from valueOf, which first escapes
 * raw text with encode. decode reverses that escaping for callers needing the real characters, and
 * toSource writes the literal back through the source builder with its quote.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;

import java.util.List;

import org.antlr.runtime.CommonToken;

/**
 * Node class representing string literal.
 */
public final class ASTString extends ASTExpression
{
    ///////////////////////////////////////////////////////////////////////////
    // Constants
    private final static char DOUBLE_QUOTE = '\"';
    private final static char SINGLE_QUOTE = '\'';
    /**
     * Used by the single-argument constructor, encode(value) and valueOf(value).
     */
    private final static char DEFAULT_QUOTE = DOUBLE_QUOTE;
    
    ///////////////////////////////////////////////////////////////////////////
    // Data members
    private String value;
    /**
     * Public constructors accept only a single or double quote. A node built from context alone
     * keeps the char default of zero until implSetValue sees a token starting with a quote.
     */
    private char quoteChar;
    
    ///////////////////////////////////////////////////////////////////////////
    // Properties
    /**
     * Gets string content (without quotation).
     * @return String content.
     */
    public String getValue()
    {
        assertReadAccess();
        return this.value;
    }
    
    /**
     * Gets quote that encloses string.
     * @return Enclosing quote.
     */
    public char getQuote()
    {
        assertReadAccess();
        return this.quoteChar;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // API
    @Override
    public final boolean accept(ASTVisitor visitor)
    {
        assertReadAccess();
        
        ASTVisitor.State state = visitor.visit(this);
        switch (state) {
            case SKIP:
                return false;
            case ABORT:
                return true;
        }
        
        if (acceptErrors(visitor, null, 0) < 0) // Accept all error node(s) children.
            return true;

        return false;
    }
    
    @Override
    public ASTString duplicate()
    {
        // Copies value and quote only; the String is immutable, so sharing it between the copies
        // is harmless.
        assertReadAccess();
        return new ASTString(this);
    }

    public int getFirstCharInQuotesIndex() {
    	assertReadAccess();
    	// Skips the opening quote only when the first character of the node's span in the context
    	// text is this node's quote. For a literal "ab" spanning 10 to 14 this yields 11; an empty
    	// span returns startIndex.
    	if (startIndex < stopIndex && ctx.getText().charAt(startIndex) == this.quoteChar)
    		return this.startIndex + 1;    			
    	return this.startIndex;
    }
    
    public int getLastCharInQuotesIndex() {
    	assertReadAccess();
    	// Mirror of the first-index method: for the same "ab" at 10 to 14 the closing quote sits
    	// at 13, so 13 is returned as the exclusive end of the content.
    	if (startIndex < stopIndex && ctx.getText().charAt(stopIndex - 1) == this.quoteChar)
    		return this.stopIndex - 1;
    	return this.stopIndex;
    }
    
    /**
     * Creates detached node, instance that doesn't have parent (context) yet.
     * It should be inserted into parse tree.
     * @param value Element value.
     * @param quote Enclosing quote.
     */
    public ASTString(String value, char quote)
    {
        super(null, 178);
        this.value = value;
        // Any other character is rejected at once, so quoteChar on a detached node is always one
        // of the two quotes.
        if ((quote == SINGLE_QUOTE) || (quote == DOUBLE_QUOTE)) {
            this.quoteChar = quote;
        } else {
            throw new IllegalArgumentException("Invalid quote character: " + quote);
        }
    }
    
    /**
     * Creates detached node with default quotation.
     * @param value String value.
     */
    public ASTString(String value)
    {
        // The value is stored as given, not escaped; use valueOf when starting from raw text.
        this(value, DEFAULT_QUOTE);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Implementation
    
    /**
     * Initializes node with parsing context.
     * @param context Parsing context.
     */
    ASTString(IQMLParserContext context)
    {
        // Leaves value null and quoteChar zero; the token-based constructor or appendChild fills
        // them in.
        super(context, 178);
    }

    private ASTString(ASTString elem)
    {
        super(elem);
        this.value = elem.value;
        this.quoteChar = elem.quoteChar;
    }

    /**
     * Initializes node from source token.
     * @param context Parsing context.
     * @param t Token.
     */
    ASTString(IQMLParserContext context, CommonToken t)
    {
        this(context);
        this.setStartCharIndex(t.getStartIndex());
        // ANTLR token stop indices are inclusive, so adding one gives the exclusive end used by
        // this tree.
        this.setStopCharIndex(t.getStopIndex() + 1);
        this.implSetValue(t);
    }
    
    @Override
    ASTElement appendChild(Object child)
    {
        // The child must be a CommonToken; anything else fails with a ClassCastException from the
        // cast.
        this.implSetValue((CommonToken) child);
        return null; // Always leaf node.
    }
    
    /**
     * Resolves token string value, creates ASTError instance if error occurs.
     * @param token Source token.
     */
    private void implSetValue(CommonToken token)
    {
        String sv = token.getText();
        final int lenStr = sv.length();
        // An empty token, or one not starting with a quote, falls through to the invalid-literal
        // error and leaves value unchanged.
        if (lenStr > 0) {
            final char firstChar = sv.charAt(0);
            if (firstChar == SINGLE_QUOTE || firstChar == DOUBLE_QUOTE) {
                this.quoteChar = firstChar;
                // The closing quote must match the opening one. A lone quote gives an empty value,
                // and a token like 'abc" keeps abc" as its value, both with an unclosed-literal
                // error.
                if (lenStr == 1 || (this.quoteChar != sv.charAt(lenStr - 1))) {
                    addExtra(new ASTError(this.getContext(), token, token,
                         "Syntax error, unclosed string literal"), true);
                    this.value = sv.substring(1);
                } else {
                    // Strips both quotes without unescaping, so value holds the escaped form as
                    // written in the source.
                    this.value = sv.substring(1, lenStr - 1);
                }
                return;
            }
        }
        addExtra(new ASTError(this.getContext(), token, token,
             "Syntax error, invalid string literal"), true);
    }
    
    @Override
    final String getValueAsString()
    {
        return this.value; // No escaping.
    }
    
    @Override
    boolean appendDumpTokens(ASTVisitor visitor, List<String> tokens)
    {
        // Dumps the escaped value between its quotes, reproducing the literal as it appears in
        // source.
        tokens.add(this.quoteChar + this.value + this.quoteChar);
        return false;
    }
    
    @Override
    final void toSource(IQMLParserContext ctx, SourceBuilder result)
    {
        this.startToSource(ctx, result);
        result.appendStringLiteral(this.value, this.quoteChar);
        this.stopIndex = result.getIndex();
    }
    
    @Override
    protected void integrityCheck(boolean strict)
    {
        super.integrityCheck(strict);
        this.check(this.value);
        if (strict) {
            // In strict mode the span must be the value plus two quotes; for "ab" starting at 10,
            // 10 + 2 + 2 must equal the stop index 14.
            this.check((this.getStartCharIndex() + this.value.length() + 2) == this.getStopCharIndex());
        }
    }
    
    @Override
    protected final boolean matches(ASTElement other)
    {
        return (other instanceof ASTString);
    }
    
    @Override
    protected final void merge(ASTElement other)
    {
        ASTString otherString = (matches(other)) ? (ASTString) other : null;
        
        this.mergeIdentity(otherString);
    }
    
    @Override
    protected final void format(IFormatterContext ctx)
    {
        // Nothing to do.
    }
    
    /**
     * Escapes string.
     * @param value String value.
     * @return Escaped value.
     */
    public static String encode(String value)
    {
        return encode(value, DEFAULT_QUOTE);
    }
    
    /**
     * Escapes string.
     * @param value String value.
     * @param enclosingQuote Enclosing quote.
     * @return Escaped value.
     */
    public static String encode(String value, char enclosingQuote)
    {
        if (value != null) {
            final int len = value.length();
            char ch;
            int i = 0;
            for (; i < len; ++i) {
                ch = value.charAt(i);
                // Finds the first character that may need escaping; if none is found the input is
                // returned unchanged without allocating a builder.
                if ((ch < 0x20) || (ch == '\"') || (ch == '\'') || (ch == '\\')) {
                    // Escaping is required: control character, quotation, \.
                    break;
                }
            }
            if (i >= len) {
                return value; // Nothing to escape.
            }
            // The prefix before the first special character is copied in one piece, and escaping
            // starts from there.
            StringBuilder sb = new StringBuilder(len + 4);
            sb.append(value.substring(0, i));
            while (i < len) {
                ch = value.charAt(i++);
                switch (ch) {
                    case '\t':
                        sb.append("\\t");
                        break;
                    case '\n':
                        sb.append("\\n");
                        break;
                    case '\r':
                        sb.append("\\r");
                        break;
                    default:
                        // Only the enclosing quote is escaped, so encode("it's", '"') first stops
                        // at the apostrophe but still returns it's unchanged.
                        if (ch == enclosingQuote || ch == '\\') {
                            sb.append('\\');
                            sb.append(ch);
                        } else if (ch < 0x20) {
                            sb.append("\\u00");
                            final String strHex = Integer.toHexString(ch);
                            if (strHex.length() < 2) {
                                sb.append('0');
                            }
                            sb.append(strHex);
                        } else {
                            sb.append(ch);
                        }
                }
            }
            return sb.toString();
        }
        return value;
    }
    
    /**
     * Resolves escaped string.
     * @param value Escaped string value.
     * @return Unescaped string.
     */
    public static String decode(String value) throws IllegalArgumentException
    {
        if (value != null) {
            final int len = value.length();
            char ch;
            int i = 0;
            // Scans for the first backslash; a string without one is returned as is.
            do {
                if (i >= len) {
                    return value; // Nothing to unescape.
                }
                ch = value.charAt(i++);
            } while (ch != '\\');
            StringBuilder sb = new StringBuilder(len);
            // Steps i back onto the backslash so the main loop handles that escape from its start.
            sb.append(value.substring(0, --i)); // [i] == '\\'
            while (i < len) {
                ch = value.charAt(i++);
                if (ch == '\\') {
                    char special = 0;
                    if (i < len) {
                        // For example \n becomes a newline and \\ becomes one backslash; each
                        // recognised case continues with the next character.
                        switch (special = value.charAt(i++)) {
                            case '\"':
                                sb.append('\"');
                                continue;
                            case '\'':
                                sb.append('\'');
                                continue;
                            case '\\':
                                sb.append('\\');
                                continue;
                            case 'n':
                                sb.append('\n');
                                continue;
                            case 'r':
                                sb.append('\r');
                                continue;
                            case 't':
                                sb.append('\t');
                                continue;
                            case 'u':
                                i += 4;
                                if (i <= len) {
                                    sb.append((char) Integer.parseInt(value.substring(i - 4, i), 16));
                                    continue;
                                }
                                break;
                            case 'x':
                                i += 2;
                                if (i <= len) {
                                    sb.append((char) Integer.parseInt(value.substring(i - 2, i), 16));
                                    continue;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // Unrecognized escape: keep the backslash and the escaped character.
                    sb.append('\\');
                    // special stays zero only when the backslash is the last character, so a
                    // trailing lone backslash is kept on its own.
                    if (special != 0) {
                        sb.append(special);
                    }
                    continue;
                }
                sb.append(ch);
            }
            return sb.toString();
        }
        // Null input returns null, matching encode, which also passes null through.
        return null;
    }
    
    /**
     * Initializes node from string.
     * @param value String value.
     * @param enclosingQuote Enclosing quote.
     */
    public static ASTString valueOf(String value, char enclosingQuote)
    {
        // The raw text is escaped for the chosen quote before storing, which keeps value in the
        // escaped form parsed literals have; an invalid quote is rejected by the constructor.
        return new ASTString(encode(value, enclosingQuote), enclosingQuote);
    }
    
    /**
     * Initializes node from string.
     * Same as <code>ASTString.valueOf(string, '\"')</code>.
     * @param value String value.
     */
    public static ASTString valueOf(String value)
    {
        return new ASTString(encode(value, DEFAULT_QUOTE), DEFAULT_QUOTE);
    }
}
