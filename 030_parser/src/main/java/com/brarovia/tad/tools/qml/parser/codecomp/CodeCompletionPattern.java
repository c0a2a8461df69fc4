/*
 * Base class for code-completion patterns that look at the AST element under the caret and append
 * proposals to a list the caller supplies. The caller calls init first to store the parsed
 * document, the element, the caret index and the clue, then calls collect. collect stores the list
 * and runs the subclass's add, except when the caret lies inside a comment. The helper methods
 * read the shared fields to find the enclosing QML object or named value and build one proposal
 * kind each. The predicates test element types, parents and the last leaf before the caret, so
 * subclasses can decide where the caret is.
 */
package com.brarovia.tad.tools.qml.parser.codecomp;

import com.brarovia.tad.tools.qml.parser.ast.ASTComment;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTList;
import com.brarovia.tad.tools.qml.parser.ast.ASTMethodInvocation;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLProperty;
import com.brarovia.tad.tools.qml.parser.ast.ASTQualifiedName;
import com.brarovia.tad.tools.qml.parser.ast.ASTUtils;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.io.IOException;
import java.util.List;

abstract class CodeCompletionPattern {

    /**
     * Read only by getDescription and toString, so it has no effect on matching.
     */
    private final String descr;

    protected ASTQML qml;
    protected ASTElement elem;
    protected int index;
    protected CodeCompletion.CompletionClue clue;

    /**
     * Set by collect; every proposal helper adds to this list, so none of them work before collect
     * has run.
     */
    private List<ICodeCompletionProposal> proposals;

    protected CodeCompletionPattern(String descr) {
        this.descr = descr;
    }

    /**
     * Must be called before isEOL, getLastLeaf or any helper, because all of them read these
     * fields.
     */
    final void init(ASTQML qml, ASTElement elem, int index, CodeCompletion.CompletionClue clue) {
        this.qml = qml;
        this.elem = elem;
        this.index = index;
        this.clue = clue;
    }

    final void collect(List<ICodeCompletionProposal> proposals) {
        this.proposals = proposals;
        if (elem instanceof ASTComment) {
            int start = elem.getStartCharIndex();
            // A block comment's stop index is pulled back by one; a line comment keeps its full
            // stop. Example: block comment start 10, stop 20 gives stop 19, so carets 11 to 19
            // produce no proposals, while carets 10 and 20 still reach add.
            int stop  = elem.getStopCharIndex() - (((ASTComment)elem).isLineComment() ? 0 : 1);
            if (index > start && index <= stop) {
                return;
            }
        }
        add();
    }

    final String getDescription() {
        return descr;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder(128);
        sb.append(CodeCompletionPattern.class.getSimpleName()).append(" [ ").append(descr).append("]");
        return sb.toString();
    }

    protected final boolean isEOL() {
        final String txt = qml.getContext().getText();
        final int len = txt.length();
        for (int i = index; i < len; ++i) {
            int ch = txt.charAt(i);
            if (ch == '\n') {
                return true;
            }
            if (ch > ' ') {
                final ASTElement astElem = ASTUtils.getElementAtIndex(qml, i);
                int stop;
                // Any non-blank character outside a comment ends the line test with false. The
                // stop <= i check also stops the scan when a comment would not move i forward.
                if (!ASTElement.isComment(astElem) || (stop = astElem.getStopCharIndex()) <= i) {
                    return false;
                }
                // Set to stop - 1 because the loop's ++i then resumes at the comment's stop index.
                i = stop - 1;
            }
        }
        return true;
    }

    abstract boolean isMatching();

    abstract void add();

    /**
     * Takes the name parts from the element, or from its parent if that is a name. Otherwise the
     * Import proposal gets null parts.
     */
    protected final void importPath() {
        String[] parts = null;
        boolean isName;
        if ((isName = ASTElement.isName(this.elem)) || ASTElement.isName(this.elem.getParent())) {
            final ASTName name = isName ? (ASTName)this.elem : (ASTName)this.elem.getParent();
            parts = new String[name.getPartNum()];
            for (int i = 0; i < parts.length; ++i) {
                parts[i] = name.getPart(i);
            }
        }
        this.proposals.add(new CodeCompletionProposal.Import(parts, this.elem));
    }

    protected final void keyword(final String keyword) {
        this.proposals.add(new CodeCompletionProposal.Keyword( keyword, this.elem, null, null ));
    }

    /**
     * Looks the keyword text up in the parser's symbol table. If reading the table fails, the
     * trace is printed and no proposal is added.
     */
    protected final void keyword(final int index) {
        try {
            keyword(QMLParser.getSymbols()[index]);
        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }

    protected final void keywords(final int[] indexes) {
        keywords(indexes, null);
    }

    protected final void keywords(final String[] keywords) {
        keywords(keywords, null);
    }

    /**
     * Maps each index to its symbol string. A failure while reading the table drops the whole
     * batch.
     */
    protected final void keywords(final int[] indexes, ASTQMLNamedValue nv) {
        try {
            final String[] symbols = QMLParser.getSymbols();
            final String[] keywords = new String[indexes.length];
            for (int i = 0; i < indexes.length; ++i) {
                keywords[i] = symbols[indexes[i]];
            }
            keywords(keywords, nv);
        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * When nv is given, each keyword is tagged with the id of the object enclosing this.elem (not
     * nv) and with nv's name. contains relies on Keyword.equals, which compares only the keyword
     * text, so a keyword already in the list is not added again.
     */
    protected final void keywords(final String[] keywords, ASTQMLNamedValue nv) {
        String objName = nv == null ? null : getParentObject().getObjectID().getID();
        String propName = nv == null ? null : nv.getName().getID();
        for (String keyword : keywords) {
            final CodeCompletionProposal.Keyword kw = new CodeCompletionProposal.Keyword( keyword, this.elem, objName, propName );
            if (!this.proposals.contains(kw)) {
                this.proposals.add(kw);
            }
        }
    }

    /**
     * Requires this.elem to have an enclosing QML object. The proposal also carries the names that
     * object already has, as seen from this.elem.
     */
    protected final void valueName(final String[] parts, final boolean isPlainName) {
        final ASTQMLObject pObj = getParentObject();
        this.proposals.add(new CodeCompletionProposal.NamedValueName(
                ICodeCompletionProposal.Kind.QML_NAMED_VALUE_NAME,
                pObj.getObjectID().getID(),
                parts,
                pObj.getObjectNamedValues(elem),
                isPlainName,
                this.elem
        ));
    }

    protected final void valueValue(final ASTQMLNamedValue nv, final String[] parts, final boolean isNameOnly) {
        final ASTQMLObject pObj = getParentObject();
        // Uses an object-value proposal with no property name when there is no named value, when
        // it is the default value, or when the enclosing object lies inside nv's value. Otherwise
        // it uses a non-object proposal named after nv.
        if (nv == null || nv.isDefault() || isParentOf(nv, pObj)) {
            this.proposals.add(new CodeCompletionProposal.NamedValueObjectValue(pObj.getObjectID().getID(),
                    null, parts, isNameOnly, nv));
        }
        else {
            this.proposals.add(new CodeCompletionProposal.NamedValueValue(pObj.getObjectID().getID(),
                    nv.getName().getID(), parts, nv));
        }
    }

    protected final void propertyInitValue(final ASTQMLProperty prop, final String[] parts, final boolean isNameOnly) {
        final ASTQMLObject pObj = getParentObject();
        this.proposals.add(new CodeCompletionProposal.NamedValueValue(pObj.getObjectID().getID(),
                prop.getPropertyName().getID(), parts, prop));
    }

    protected final void qualifiedName(final ASTQualifiedName name, final String[] parts, boolean isNameOnly) {
        final ASTQMLObject pObj = getParentObject();
        // Unlike the other helpers, this one works without an enclosing object and then passes
        // null for the existing names.
        this.proposals.add(new CodeCompletionProposal.QualifiedName(parts, pObj != null ? pObj.getObjectNamedValues(this.elem) : null, isNameOnly, name));
    }

    protected final void fieldAccess(final ASTExpression expr) {
        // The parts array holds one null entry, and the expression itself becomes the proposal's
        // element.
        this.proposals.add(new CodeCompletionProposal.QualifiedName(new String[1], null, true, expr));
    }

    protected final void valueObjectValue(final ASTQMLNamedValue namedValue, final String[] parts, final boolean isPlainName) {
        // Finds the object from namedValue rather than from this.elem. A missing property name is
        // passed on as null.
        final ASTQMLObject pObj = getParentObject(namedValue);
        final ASTName propName = namedValue.getName();
        this.proposals.add(new CodeCompletionProposal.NamedValueObjectValue(pObj.getObjectID().getID(),
                propName != null ? propName.getID() : null, parts, isPlainName, this.elem));
    }

    protected final void propertyType() {
        this.proposals.add(new CodeCompletionProposal.PropertyType(this.elem));
    }

    protected final void root(final boolean isNameOnly) {
        this.proposals.add(new CodeCompletionProposal.Root(isNameOnly, this.elem));
    }

    protected final void javascript(final ASTQMLObject pObj, final ASTQMLNamedValue namedValue) {
        String name = null;
        // A default named value adds no name, so the proposal carries only the object id.
        if (namedValue != null && !namedValue.isDefault()) {
            name = namedValue.getName().getID();
        }
        this.proposals.add(new CodeCompletionProposal.Javascript(pObj.getObjectID().getID(), name, pObj.getObjectNamedValues(this.elem), this.elem));
    }

    protected final boolean is(final int type) {
        return is(this.elem, type);
    }

    protected final boolean is(final ASTElement e, final int type) {
        if (e != null && e.getType() == type) {
            return true;
        }
        return false;
    }

    protected final boolean parentIs(final int type) {
        return parentIs(this.elem, type);
    }

    protected static final boolean parentIs(final ASTElement e, final int type) {
        if (e != null && e.getParent() != null && e.getParent().getType() == type) {
            return true;
        }
        return false;
    }

    protected final boolean lastLeafIs(final int type) {
        final ASTElement leaf = getLastLeaf();
        if (leaf != null && leaf.getType() == type) {
            return true;
        }
        return false;
    }

    protected final boolean isName() {
        return ASTElement.isName(this.elem);
    }

    protected final boolean parentIsName() {
        if (this.elem != null && ASTElement.isName(this.elem.getParent())) {
            return true;
        }
        return false;
    }

    protected final ASTElement getParent(final int type) {
        return ASTElement.getParent(this.elem, type);
    }

    protected final ASTElement getTypeOrParent(final int type) {
        return is(type) ? this.elem : ASTElement.getParent(this.elem, type);
    }

    /**
     * Walks this.elem's subtree and skips comments and any element that starts at or after the
     * caret. Among the elements that end at or before the caret, it keeps the one with the largest
     * stop; on a tie the later visit wins. Example: with the caret at 8, elements [0,3] and [4,8]
     * give [4,8].
     */
    protected final ASTElement getLastLeaf() {
        final ASTElement[] last = { null };
        this.elem.accept(new ASTVisitor.Adapter() {
            @Override
            public ASTVisitor.State visit(final ASTElement child) {
                if (ASTElement.isComment(child)) {
                    return ASTVisitor.State.SKIP;
                }
                // Only elements that start before the caret are descended into, so later siblings
                // and their children are never visited.
                if (child.getStartCharIndex() < CodeCompletionPattern.this.index) {
                    final int stop = child.getStopCharIndex();
                    if (stop <= CodeCompletionPattern.this.index && (last[0] == null || last[0].getStopCharIndex() <= stop)) {
                        last[0] = child;
                    }
                    return ASTVisitor.State.CONTINUE;
                }
                return ASTVisitor.State.SKIP;
            }
        });
        return last[0];
    }

    /**
     * Checks only the ancestors strictly above child, so an element is not its own parent; a null
     * child gives false.
     */
    protected static final boolean isParentOf(final ASTElement parent, final ASTElement child) {
        if (child != null) {
            for (ASTElement p = child.getParent(); p != null; p = p.getParent()) {
                if (p == parent) return true;
            }
            return false;
        }
        return false;
    }

    protected final ASTQMLObject getParentObject() {
        return (ASTQMLObject)getParent(QMLParser.QML_OBJECT);
    }

    protected static final ASTQMLObject getParentObject(final ASTElement e) {
        return (ASTQMLObject)ASTElement.getParent(e, QMLParser.QML_OBJECT);
    }

    /**
     * Falls back to the nearest default-value ancestor when no named-value ancestor exists.
     */
    protected final ASTQMLNamedValue getParentNamedValue() {
        ASTQMLNamedValue p = (ASTQMLNamedValue)getParent(QMLParser.QML_NAMED_VALUE);
        if (p == null) {
            p = (ASTQMLNamedValue)getParent(QMLParser.QML_DEFAULT_VALUE);
        }
        return p;
    }

    /**
     * True when the element is the argument list of a method call, or a name directly inside such
     * a list.
     */
    protected boolean isInMethodInvokeParamsList() {
        if ((this.elem instanceof ASTList && this.elem.getParent() instanceof ASTMethodInvocation) ||
            (this.elem instanceof ASTName && this.elem.getParent() instanceof ASTList && this.elem.getParent().getParent() instanceof ASTMethodInvocation))
        {
            return true;
        }
        return false;
    }
}
