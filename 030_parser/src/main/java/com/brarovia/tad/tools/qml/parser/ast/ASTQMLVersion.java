/*
 * Holds a QML version literal such as 2.15 as an integer major part, an optional integer minor
 * part, and the character position of the dot. The public constructor parses a plain string and
 * keeps no position. The parser path calls appendChild with a token, which also records the dot's
 * absolute offset. Both routes go through parseVersion. The stored dot position is then rewritten
 * by toSource, updated by shiftRestPositions, and read by integrityCheck through getDotTokenIndex.
 */
package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;

import org.antlr.runtime.CommonToken;

public final class ASTQMLVersion extends ASTElement
{
    public static final String TOKEN_DOT = "."; //$NON-NLS-1$

    /**
     * Marks a part that is not set. parseVersion also compares indexOf's not-found result against
     * it, since both are -1.
     */
    public static final int UNDEFINED = -1;

    private int major = UNDEFINED;
    private int minor = UNDEFINED;

    /**
     * The absolute character offset of the dot in the context text. It stays -1 when there is no
     * minor part or the node was built from a plain string.
     */
    private int dotIndex = -1;

    @Override
    public boolean accept(ASTVisitor visitor) {
        assertReadAccess();
        // A leaf node: its errors are handled first, then it is visited once, and leave is never
        // called.
        if (acceptErrors(visitor, null, 0) < 0) {
            return true;
        }
        if (visitor.visit(this) == ASTVisitor.State.ABORT) {
            return true;
        }
        return false;
    }

    /**
     * Returns major part of version, e.g. 4 for version 4.6. If version is 0.6 then major is 0. -1 means undefined. By
     * default version is undefined.
     * 
     * @return major part
     */
    public int getMajor() {
        assertReadAccess();
        return major;
    }

    /**
     * Returns minor part of version, e.g. 6 for version 4.6. If version is just 4 then minor is -1. -1 means undefined.
     * 
     * @return minor part
     */
    public int getMinor() {
        assertReadAccess();
        return minor;
    }

    /**
     * Constructor for ASTQMLVersion nodes which are not bound to a context.
     * 
     * @param version - version
     */
    public ASTQMLVersion(String version) {
        super(null, 179);
        // A start index of -1 tells parseVersion not to record a dot position.
        this.parseVersion(version, -1);
    }

    @Override
    public ASTQMLVersion duplicate() {
        return new ASTQMLVersion(this);
    }

    // internal methods

    ASTQMLVersion(IQMLParserContext context) {
        super(context, 179);
    }

    private ASTQMLVersion(ASTQMLVersion version) {
        super(version);
        // dotIndex is copied along with the version parts so the copy keeps the dot position.
        this.dotIndex = version.dotIndex;
        this.major = version.major;
        this.minor = version.minor;
    }

    @Override
    ASTElement appendChild(Object obj) {
        // The child must be a CommonToken; its text is parsed, and its start offset anchors the
        // dot position.
        CommonToken ct = (CommonToken)obj;
        this.parseVersion(ct.getText(), ct.getStartIndex());
        return null;
    }

    private void parseVersion(String text, int startIndex) {
        // For example, text "2.15" starting at offset 40 gives dotPosition 1, dotIndex 41, major 2
        // and minor 15. Text "2" takes the first branch and leaves minor at -1.
        int dotPosition = text.indexOf('.');

        try {
            if (dotPosition == UNDEFINED) {
                this.major = ASTQMLVersion.parseVersionPart(text);
            }
            else {
                if (startIndex >= 0) {
                    this.dotIndex = startIndex + dotPosition;
                }
                this.major = ASTQMLVersion.parseVersionPart(text.substring(0, dotPosition));
                this.minor = ASTQMLVersion.parseVersionPart(text.substring(dotPosition + 1));
            }
        }
        catch (NumberFormatException e) {
            throw new NumberFormatException("Syntax error, invalid version"); //$NON-NLS-1$
        }
    }

    private static int parseVersionPart(String txt) {
        int value = Integer.parseInt(txt);
        // Integer.parseInt accepts a leading minus sign, so negative parts are rejected here
        // explicitly.
        if (value < 0) {
            throw new NumberFormatException();
        }
        return value;
    }

    @Override
    final String getValueAsString() {
        StringBuilder sb = new StringBuilder();
        // Major 4 with minor 6 gives "4.6", and major 4 with minor -1 gives "4". An unset major is
        // written as "-1".
        sb.append(this.major);
        if (this.minor >= 0) {
            sb.append(TOKEN_DOT.charAt(0));
            sb.append(this.minor);
        }
        return sb.toString();
    }

    @Override
    protected void integrityCheck(boolean isStrict) {
        super.integrityCheck(isStrict);
        // The dot token is checked strictly only when a minor part exists, because versions
        // without one have no dot.
        this.checkToken(getDotTokenIndex(), TOKEN_DOT, isStrict && this.minor != UNDEFINED);
    }

    @Override
    void toSource(IQMLParserContext ctx, SourceBuilder sb) {
        this.startToSource(ctx, sb);

        sb.append(String.valueOf(this.major));
        if (this.minor >= 0) {
            // The offset that append returns becomes the new dot position, so the value matches
            // the regenerated text and not the original one.
            this.dotIndex = sb.append(TOKEN_DOT);
            sb.append(String.valueOf(this.minor));
        }

        this.stopIndex = sb.getIndex();
    }
    
    @Override
    protected final boolean matches(ASTElement element) {
        // Any two version nodes match whatever their numbers, and merging then carries over only
        // identity.
        return element instanceof ASTQMLVersion;
    }

    @Override
    protected final void merge(ASTElement element) {
        ASTQMLVersion old = matches(element) ? (ASTQMLVersion)element : null;
        this.mergeIdentity(old);
    }

    @Override
    protected void format(IFormatterContext fc) {
        int startIndex = this.getStartCharIndex();
        int stopIndex = this.getStopCharIndex();
        // Works on the original text between the start and stop offsets. Whitespace on each side
        // of the dot is resolved to no space, so "2 . 15" is formatted as "2.15".
        String string = this.getContext().getText().substring(startIndex, stopIndex);
        int dotIndex = string.indexOf('.');
        if (dotIndex >= 0) {
            int afterMajorIndex = ASTUtils.findLastNonWS(string, 0, dotIndex);
            if (afterMajorIndex < dotIndex) {
                fc.resolve(startIndex + afterMajorIndex, startIndex + dotIndex, IFormatterContext.Space.NONE);
            }
            int beforeMinorIndex = ASTUtils.findFirstNonWS(string, dotIndex + 1, stopIndex);
            if (dotIndex + 1 < beforeMinorIndex) {
                fc.resolve(startIndex + dotIndex + 1, startIndex + beforeMinorIndex, IFormatterContext.Space.NONE);
            }
        }
    }

    @Override
    protected void shiftRestPositions(IShiftContext sc) {
        // After text edits, the dot position is recomputed through the shift context so that later
        // integrity checks find the dot.
        this.dotIndex = sc.resolveStartIndex(this.getDotTokenIndex(), null);
    }

    protected int getDotTokenIndex() {
        return this.dotIndex;
    }
}
