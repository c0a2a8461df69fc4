/*
 * Represents a dotted identifier such as a.b.c as a list of plain strings in path instead of child
 * nodes. It is built in one of three ways: from parser tokens, one part per appendChild; from
 * strings; or by flattening an ASTFieldAccess into object parts plus the field name.
 * postProcessing turns a single-part name with no extras into an ASTSimpleName. Several queries
 * map between character offsets in the context text and part indices, assuming each part is
 * followed by a single dot character. splitByEOL walks the parser's token stream backwards to move
 * leading parts into a new node when a line break splits the name.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;
import java.util.StringTokenizer;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

/**
 * AST node for qualified names.
 * 
 */
public class ASTQualifiedName extends ASTName
{
    public static final String TOKEN_DOT = "."; //$NON-NLS-1$

    /**
     * The char form of the dot, used as the path's separator and when joining or scanning text in
     * getID and getStartCharIndexForPart.
     */
    static final char DOT = TOKEN_DOT.charAt(0);

    /**
     * The reference never changes, but its contents are changed in place by appendChild, the
     * field-access constructor and splitByEOL.
     */
    private final ReadIterable<String> path;

    /**
     * Returns a reference to the identifier path represented as simple strings for every identifier in path.
     * 
     * @return path
     */
    public final ReadIterable<String> getIdentifierPath() {
        assertReadAccess();
        return this.path;
    }

    @Override
    public boolean accept(ASTVisitor visitor) {
        assertReadAccess();
        switch (visitor.visit(this)) {
            case SKIP:
                return false;
            case ABORT:
                return true;
            default:
                // No child nodes are visited, because the parts are strings; only this node's
                // errors are handled before leave.
                if (this.acceptErrors(visitor, null, 0) < 0) {
                    return true;
                }
                if (visitor.leave(this) == ASTVisitor.State.ABORT) {
                    return true;
                }
                return false;
        }
    }

    @Override
    public boolean isSimple() {
        // Returns false even for a one-part path, because postProcessing replaces such names with
        // ASTSimpleName.
        return false;
    }

    /**
     * Joins the parts with dots: [a, b, c] gives "a.b.c". Null is returned only when path is null.
     */
    @Override
    public String getID() {
        assertReadAccess();
        if (this.path != null) {
            StringBuilder sb = new StringBuilder();
            for (String p : this.path) {
                if (sb.length() != 0) {
                    sb.append(DOT);
                }
                sb.append(p);
            }
            return sb.toString();
        }
        return null;
    }

    @Override
    public String getPart(int index) {
        assertReadAccess();
        // No bounds check is made here; an out-of-range index is left to path.get.
        return this.path.get(index);
    }

    @Override
    public int getPartNum() {
        assertReadAccess();
        return this.path != null ? this.path.size() : 0;
    }

    /**
     * Tells you whether this qualified name ends with a dot or not.
     * 
     * @return whether this qualified name ends with a dot
     */
    public boolean endsWithDot() {
        assertReadAccess();
        int i;
        // Looks at the character just past the path's string form, counted from the start offset.
        // This relies on the name's text having no whitespace between its parts.
        if (this.ctx != null && (i = this.getStartCharIndex()) >= 0) {
            if (this.ctx.getText().charAt(i + this.path.toString().length()) == '.') {
                return true;
            }
        }
        return false;
    }

    /**
     * Steps through the parts, assuming one dot after each. For "ab.cd" at offset 10 with
     * charIndex 13: part 0 covers 10 to 11, the next part starts at 13, and part 1 covers 13 to
     * 14, so the result is 1. An offset before the start gives -1. A dot offset, or one past the
     * last part, gives path.size().
     */
    public int getPartIndex(int charIndex) {
        assertReadAccess();

        int start = this.getStartCharIndex();
        if (charIndex < start) {
            return -1;
        }

        int stop;
        int i = 0;
        for (; i < this.path.size(); i++) {
            stop = start + this.path.get(i).length();
            if (start <= charIndex && charIndex < stop) {
                break;
            }
            start = stop + 1;
        }

        return i;
    }

    /**
     * Counts dots from the start offset and returns the offset just after the partIndex-th one.
     * For "a.b.c" at 0 with partIndex 2, the dots at 1 and 3 give 4. A partIndex of zero or less
     * gives the start offset, and too few dots before the stop offset gives -1.
     */
    public int getStartCharIndexForPart(int partIndex) {
        assertReadAccess();

        int i = this.getStartCharIndex();
        if (partIndex <= 0) {
            return i;
        }

        String text = this.ctx.getText();
        int stop = this.getStopCharIndex();

        while (i < stop) {
            if (text.charAt(i++) == DOT && --partIndex == 0) {
                return i;
            }
        }

        return -1;
    }

    public boolean containsEOLAfterIndex(int index) {
        assertReadAccess();
        int start = this.getStartCharIndex();
        int stop = this.getStopCharIndex();
        // Only offsets inside this node's own range are searched, from index up to, but not
        // including, the stop offset. Without a context or with unset offsets the result is false.
        if (this.ctx != null && start >= 0 && stop >= 0 && start <= index && index < stop) {
            String txt = this.ctx.getText();
            while (index < stop) {
                if (txt.charAt(index++) == '\n') {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks tokens backwards from the stop token while they start at or after this node's start.
     * Default-channel tokens met before any EOL token update last. The first default-channel token
     * met after an EOL token causes the split, and dots, the number of dot tokens seen so far,
     * decides how many leading parts move. Returns null when there is no context or no split
     * happens.
     */
    ASTQualifiedName splitByEOL() {
        assertReadAccess();
        int start = getStartCharIndex();
        int tokenIndex = getStopTokenIndex();
        if (this.ctx != null && start >= 0 && tokenIndex > 0) {
            TokenStream ts = this.ctx.getParser().input;
            CommonToken last = null;
            int eol = -1;
            int dots = 0;
            CommonToken ct;
            while ((ct = (CommonToken)ts.get(tokenIndex)).getStartIndex() >= start) {
                if (ct.getChannel() == Token.DEFAULT_CHANNEL) {
                    if (eol == -1) {
                        last = ct;
                    }
                    else {
                        ReadIterable<String> newPath = new ReadIterable<String>(DOT, this.ctx, path.size());
                        // Parts are taken from the front of this path, so their order is kept:
                        // path.size() - dots - 1 parts move into the new node.
                        for (int j = this.path.size() - dots - 1; j > 0; j--) {
                            newPath.implAdd(this.path.implRemove(0));
                        }
                        ASTQualifiedName qn = new ASTQualifiedName(this.ctx, start, ct, newPath);
                        // This node keeps the trailing parts, and its start moves to last. The
                        // caller receives the new node holding the leading parts.
                        this.setStartCharIndex(last.getStartIndex());
                        return qn;
                    }
                }
                if (ct.getType() == QMLParser.EOL) {
                    eol = tokenIndex;
                }
                else if (ct.getType() == QMLParser.DOT) {
                    dots++;
                }
                tokenIndex--;
            }
        }
        return null;
    }

    public String[] getPartsBeforeIndex(int index) {
        assertReadAccess();
        String[] parts = null;
        if (this.ctx != null) {
            String txt = this.ctx.getText();
            int start = this.getStartCharIndex();
            int stop = this.getStopCharIndex();
            int pi;
            String part;
            int partNum = this.path.size();
            // The search is bounded by index when index comes before the stop offset.
            if (index < stop) {
                stop = index;
            }
            // Each part is looked up in the text with indexOf from the end of the previous one,
            // and parts that end before the bound are counted. For "foo.bar" at 0 with index 5,
            // foo ends at 3 and bar at 7, so pi is 1.
            for (pi = 0; pi < partNum; pi++) {
                part = this.path.get(pi);
                start = txt.indexOf(part, start);
                if (start != -1) {
                    start += part.length();
                    if (start < stop) {
                        continue;
                    }
                }
                break;
            }
            // The array is sized to the counted parts, and toArray fills it with the leading
            // identifiers. Without a context the result is null.
            parts = new String[pi];
            this.path.toArray(parts);
        }

        return parts;
    }

    /**
     * Constructor for ASTQualifiedName nodes which are not bound to a context.
     * 
     * @param parts - array of identifier strings
     */
    public ASTQualifiedName(String... parts) {
        // An unbound node with no context and no offsets; the given parts become the path
        // directly.
        super(null, 177);
        this.path = new ReadIterable<String>(DOT, null, parts);
    }

    @Override
    public ASTQualifiedName duplicate() {
        return new ASTQualifiedName(this);
    }

    // internal methods

    ASTQualifiedName(IQMLParserContext context) {
        super(context, 177);
        // Starts with room for one part, and each appended token adds another.
        this.path = new ReadIterable<String>(DOT, context, 1);
    }

    /**
     * Used only by splitByEOL. The span runs from start to the stop token's end, and the token
     * index is recorded as well.
     */
    private ASTQualifiedName(IQMLParserContext context, int start, CommonToken stopToken, ReadIterable<String> path) {
        super(context, 177);
        this.path = path;
        setStartCharIndex(start);
        setStopCharIndex(stopToken.getStopIndex());
        setTokenStopIndex(stopToken.getTokenIndex());
    }

    /**
     * Flattens a field access into one name. The object must be an ASTName: a simple name
     * contributes one part, and a qualified one contributes all its parts. The field name follows
     * when present. Extras are moved over with their parent reset, and the character span is
     * copied.
     */
    ASTQualifiedName(ASTFieldAccess fieldAccess) {
        super(fieldAccess.getContext(), 177);
        ASTName name = (ASTName)fieldAccess.getObject();
        ASTSimpleName fldName = fieldAccess.getFieldName();

        if (name.isSimple()) {
            this.path = new ReadIterable<String>(DOT, fieldAccess.getContext(), 2);
            this.path.implAdd(name.getValueAsString());
        }
        else {
            ASTQualifiedName qName = (ASTQualifiedName)name;
            this.path = new ReadIterable<String>(DOT, fieldAccess.getContext(), qName.path.size() + 1);
            this.path.implAdd(qName.path);
        }

        if (fldName != null) {
            this.path.implAdd(fldName.getValueAsString());
        }

        if (fieldAccess.extras != null) {
            for (ASTExtra ex : fieldAccess.getExtras()) {
                ex.resetParent();
                this.implAddExtra(ex);
            }
        }
        setStartCharIndex(fieldAccess.getStartCharIndex());
        setStopCharIndex(fieldAccess.getStopCharIndex());
    }

    ASTQualifiedName(String name) {
        super(null, 177);
        // StringTokenizer skips empty tokens, so "a..b" becomes [a, b] and leading or trailing
        // dots are dropped.
        StringTokenizer st = new StringTokenizer(name, TOKEN_DOT);
        this.path = new ReadIterable<String>(DOT, null, st.countTokens());
        while (st.hasMoreTokens()) {
            this.path.implAdd(st.nextToken());
        }
    }

    private ASTQualifiedName(ASTQualifiedName name) {
        super(name);
        // The path is duplicated for the new owner, so changing the copy's parts leaves the
        // original unchanged.
        this.path = name.path.duplicate(this);
    }

    @Override
    ASTElement appendChild(Object obj) {
        // The text of each appended token becomes one path part.
        this.path.implAdd(((CommonToken)obj).getText());
        return null;
    }

    @Override
    final String getValueAsString() {
        return this.path.toString();
    }

    @Override
    boolean appendDumpTokens(ASTVisitor visitor, List<String> tokens) {
        for (String p : this.path) {
            tokens.add(p);
        }
        return false;
    }

    @Override
    ASTName postProcessing() {
        // Callers must use the returned node, which may be a new ASTSimpleName in place of this
        // one.
        if (this.path.size() == 1 && this.extras == null) {
            return new ASTSimpleName(this);
        }
        return this;
    }

    @Override
    protected void integrityCheck(boolean isStrict) {
        super.integrityCheck(isStrict);
        if (isStrict) {
            // Strict mode requires at least one part.
            check(this.path.size() > 0);
        }
    }

    @Override
    protected final boolean matches(ASTElement element) {
        if (element instanceof ASTQualifiedName) {
            ASTQualifiedName old = (ASTQualifiedName)element;
            // Two qualified names match when their identifier paths are equal part by part.
            return ReadIterable.equals(path, old.getIdentifierPath());
        }
        return false;
    }

    @Override
    protected final void merge(ASTElement element) {
        ASTQualifiedName old = matches(element) ? (ASTQualifiedName)element : null;
        this.mergeIdentity(old);
    }

    @Override
    protected final void format(IFormatterContext fc) {
        int index;
        int startIndex = this.getStartCharIndex();
        int stopIndex = this.getStopCharIndex();
        String string = this.getContext().getText().substring(startIndex, stopIndex);

        int last;
        int first;
        int lastIndex = 0;
        // For each dot, whitespace before and after it is resolved to no space, so "a . b" becomes
        // "a.b". lastIndex then moves to the first non-whitespace character after the dot, and the
        // next search starts there.
        while ((index = string.indexOf('.', lastIndex)) >= 0) {
            last = ASTUtils.findLastNonWS(string, lastIndex, index);
            if (last < index) {
                fc.resolve(startIndex + last, startIndex + index, IFormatterContext.Space.NONE);
            }
            first = ASTUtils.findFirstNonWS(string, index + 1, stopIndex - startIndex);
            if (index + 1 < first) {
                fc.resolve(startIndex + index + 1, startIndex + first, IFormatterContext.Space.NONE);
            }
            lastIndex = first;
        }
    }
}
