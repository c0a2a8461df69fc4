/*
 * Chooses code completion proposals for a cursor offset in a parsed QML document.
 * resolveCodeCompletion finds the AST element just before the offset, adjusts it for a few
 * boundary cases, then tries the patterns of PATTERNS in order. For each pattern, init receives
 * the document, element, offset and clue, and isMatching tests the tree shape around the cursor
 * and may move elem to a nearby element. Only the first pattern that matches collects proposals,
 * and its add chooses which helper calls supply them. The patterns are shared static instances, so
 * the state set during one call stays in them until the next call.
 */
package com.brarovia.tad.tools.qml.parser.codecomp;

import com.brarovia.tad.tools.qml.parser.ast.ASTAssignment;
import com.brarovia.tad.tools.qml.parser.ast.ASTBlock;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTError;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTFieldAccess;
import com.brarovia.tad.tools.qml.parser.ast.ASTList;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTNewExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTParameter;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLImport;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLProperty;
import com.brarovia.tad.tools.qml.parser.ast.ASTQualifiedName;
import com.brarovia.tad.tools.qml.parser.ast.ASTSimpleName;
import com.brarovia.tad.tools.qml.parser.ast.ASTStatement;
import com.brarovia.tad.tools.qml.parser.ast.ASTStatementExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTUtils;
import com.brarovia.tad.tools.qml.parser.ast.ASTVarDeclarationFragment;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

/**
 * Collection of utility methods for range focused code completion.
 * 
 */
public class CodeCompletion
{
    /**
     * Simple hint regarding given completion clue.
     * 
     */
    public static enum CompletionClue
    {
        /**
         * No clue, everything is possible.
         */
        NO_CLUE,

        /**
         * Looking for and object/instance.
         */
        NEEDS_OBJECT,

        /**
         * Looking for an code block.
         */
        NEEDS_BLOCK
    }

    /**
     * The double curly brackets string used to complete empty block statement.
     */
    public static final String JS_BLOCK = "{}"; //$NON-NLS-1$

    /**
     * Order matters because resolveCodeCompletion stops at the first match; file-beginning, for
     * example, matches whenever there is no document or no root object, so no later pattern is
     * tried then.
     */
    private static final CodeCompletionPattern[] PATTERNS = new CodeCompletionPattern[] {

    new CodeCompletionPattern("uncomplete-import")
    {

        // Matches when the offset lies inside an import, from its start to its stop inclusive, and
        // the element is an error, the import itself, a name or a version. An error past its own
        // start, with no import or an import without a path, rejects the match unless its text is
        // only whitespace.
        @Override
        public boolean isMatching()
        {

            ASTQMLImport impel = (ASTQMLImport) getTypeOrParent(QMLParser.QML_IMPORT);

            if (elem instanceof ASTError && index > elem.getStartCharIndex()
                    && (impel == null || impel.getPath() == null))
            {

                String errtxt = ASTElement.getText(elem);
                if (!ASTUtils.onlyWhiteSpaces(errtxt))
                {
                    return false;
                }
            }

            if (impel != null && (index >= impel.getStartCharIndex()) && (index <= impel.getStopCharIndex()))
            {

                if (is(QMLParser.ERROR) || is(QMLParser.QML_IMPORT) || isName()
                        || is(QMLParser.QML_VERSION))
                {
                    return true;
                }
            }

            return false;
        }

        @Override
        public void add()
        {
            importPath();
        }
    },

    new CodeCompletionPattern("array")
    {

        // Matches the array itself, an error or name whose parent is an array (but not a qualified
        // name), or a last leaf that is an error inside an array; in that last case elem is moved
        // to the leaf so add works from it.
        @Override
        public boolean isMatching()
        {

                if (is(QMLParser.JS_ARRAY)) {
                    return true;
                }

            if ((is(QMLParser.ERROR) && parentIs(QMLParser.JS_ARRAY) && !parentIs(QMLParser.QML_QUALIFIED_NAME))
                    || (ASTElement.isName(elem))) {

                if (parentIs(QMLParser.JS_ARRAY) && !is(QMLParser.QML_QUALIFIED_NAME)) {
                    return true;
                }
            }

            ASTElement leaf = getLastLeaf();
            if (is(leaf, QMLParser.ERROR) && parentIs(leaf, QMLParser.JS_ARRAY)) {

                elem = leaf;
                return true;
            }

            return false;
        }

        // Offers nothing outside a named value. For attachedObjects only object values are
        // proposed; a named value with a name gets values and object values, one without a name
        // gets JavaScript completion for the enclosing object, and both of these also get reserved
        // words.
        @Override
        public void add()
        {
            ASTQMLNamedValue pnv = getParentNamedValue();
            if (pnv != null)
            {
                if (pnv.getName() != null && "attachedObjects".equals(pnv.getName().getID())) //$NON-NLS-1$
                {
                    // QML with attachedObjects, code completion for QtObject
                    valueObjectValue(pnv, null, false);

                } else
                {

                    if (pnv.getName() != null)
                    {
                        valueValue(pnv, null, true);
                        valueObjectValue(pnv, null, false);
                    } else
                    {

                        javascript(getParentObject(), (ASTQMLNamedValue) getParent(QMLParser.QML_NAMED_VALUE));
                    }
                    keywords(QMLParser.RESERVED_WORDS);
                }
            }
        }
    },

    new CodeCompletionPattern("field-access")
    {

        // Matches only when the parent is a field access and the element is either its field name
        // or an error.
        @Override
        public boolean isMatching()
        {
            if (parentIs(QMLParser.BYFIELD))
            {
                ASTFieldAccess fld = (ASTFieldAccess) elem.getParent();
                if (fld.getFieldName() == elem)
                {
                    return true;
                }
                else if (is(QMLParser.ERROR)) {
                    return true;
                }
            }
            return false;
        }

        // Proposes members of the object side of the field access; isMatching has already checked
        // that the parent is one.
        @Override
        public void add()
        {
            ASTFieldAccess fld = (ASTFieldAccess) elem.getParent();
            fieldAccess(fld.getObject());
        }
    },

    new CodeCompletionPattern("file-beginning")
    {
        // Matches when there is no document, when there is no root object, or when the offset is
        // at or before the root's start, or at or before the end of its object id when it has one;
        // with an id ending at 9, offsets up to 9 match.
        @Override
        public boolean isMatching()
        {

            if (qml != null)
            {

                ASTQMLObject root = qml.getRootObject();
                if (root != null)
                {

                    ASTName name;
                    int start;

                    if ((name = root.getObjectID()) == null)
                    {
                        start = root.getStartCharIndex();
                    } else
                    {
                        start = name.getStopCharIndex();
                    }

                    if (index <= start)
                    {
                        return true;
                    }

                    return false;
                }
            }

            return true;
        }

        @Override
        public void add()
        {
            root(false);
            keyword(78);
        }
    },

    new CodeCompletionPattern("signal-parameter-type")
    {

        // Matches the parameter list itself, an error anywhere below one, or a name that is a
        // parameter's type; a parameter's own name does not match.
        @Override
        public boolean isMatching()
        {

            if (is(QMLParser.QML_PARAMETERS))
            {
                return true;
            }

            if (ASTElement.hasParent(elem, QMLParser.QML_PARAMETERS))
            {

                if (is(QMLParser.ERROR))
                {
                    return true;
                }

                if (isName() && parentIs(QMLParser.QML_PARAMETER))
                {

                    ASTParameter param = (ASTParameter) elem.getParent();
                    if (param.getParamType() == elem)
                    {
                        return true;
                    }
                }
            }

            return false;
        }

        // Parameter types get the same proposals as property types.
        @Override
        public void add()
        {
            propertyType();
            keywords(QMLParser.QML_TYPES);
            keywords(QMLParser.ADDITIONAL_QML_TYPES);
        }
    },

    new CodeCompletionPattern("qml-named-value-value")
    {

        // Named value found by isMatching and used by add; some branches set it even when the
        // match then fails, but add runs only after a successful match.
        private ASTQMLNamedValue nv;

        // Matches four shapes: an error directly in a named value that has no value yet; a
        // JavaScript expression belonging to a named value when it is an id or the offset is at
        // its start; a member list whose last leaf is such an error, with elem moved to that leaf;
        // or a named value at end of line whose value is an object or a function statement.
        @Override
        public boolean isMatching()
        {
            if (is(QMLParser.ERROR) && parentIs(QMLParser.QML_NAMED_VALUE))
            {
                nv = (ASTQMLNamedValue) elem.getParent();
                if (nv.getValue() == null)
                {
                    return true;
                }

                return false;
            }

            if (ASTExpression.isJSExpression(elem)
                    && (nv = ASTElement.getExpressionParentNamedValue((ASTExpression) elem)) != null)
            {

                if (is(QMLParser.QML_ID) || ((elem instanceof ASTExpression) && index == elem.getStartCharIndex()))
                {
                    return true;
                }

            } else if (is(QMLParser.QML_MEMBERS))
            {
                ASTElement leaf = getLastLeaf();
                if (is(leaf, QMLParser.ERROR) && parentIs(leaf, QMLParser.QML_NAMED_VALUE))
                {
                    elem = leaf;
                    nv = (ASTQMLNamedValue) elem.getParent();
                    return true;
                }

            } else if (is(QMLParser.QML_NAMED_VALUE))
            {
                nv = (ASTQMLNamedValue) elem;
                ASTExpression value = nv.getValue();
                if (value != null && isEOL())
                {

                    if (is(value, QMLParser.QML_OBJECT))
                    {
                        return true;
                    }

                    if (is(value, QMLParser.STATEMENT_EXPR)
                            && is(((ASTStatementExpression) value).getStatement(), QMLParser.JS_FUNCTION))
                    {
                        return true;
                    }
                }
            }

            return false;
        }

        // A NEEDS_OBJECT clue proposes only object values and NEEDS_BLOCK only the empty block;
        // otherwise values, object values and reserved words are offered, except for the id
        // property.
        @Override
        public void add()
        {

            if (clue == CompletionClue.NEEDS_OBJECT)
            {

                valueObjectValue(nv, null, false);

            } else if (clue == CompletionClue.NEEDS_BLOCK)
            {

                keyword(JS_BLOCK);

            } else
            {
                if (nv != null)
                {

                    if (nv.getName() != null && "id".equals(nv.getName().getID())) //$NON-NLS-1$
                    {
                        // no completion for the value of the id property
                        return;
                    }

                    ASTElement vE = nv.getValue();
                    int cidx, vsidx;
                    // Between the colon and the value start, nothing is proposed if the first
                    // newline after the colon comes after the value start, that is, when the value
                    // is on the same line: in "w:  1\n", with the colon at 1 and the value at 4,
                    // the newline at 5 stops completion. A value on the next line, or no newline
                    // at all (-1), lets completion continue.
                    if (vE != null && index > (cidx = nv.getColonTokenIndex()) && index < (vsidx = vE.getStartCharIndex()))
                    {

                        // typing colon followed by white spaces
                        int nlidx = ASTElement.getText(qml).indexOf('\n', cidx);
                        if (nlidx > vsidx)
                        {
                            return;
                        }
                    }
                }

                valueValue(nv, null, true);
                valueObjectValue(nv, null, false);
                keywords(QMLParser.RESERVED_WORDS, nv);
            }
        }
    },

    new CodeCompletionPattern("qml-named-value-name")
    {
        // The first check rejects whitespace typed after an object's id: the element is the
        // object's member list and the offset is either at the list's start and beyond the id
        // length from the object's start, or past the object's end. After that, a named value's
        // name without a colon matches with elem moved to the named value, and so does an error in
        // a member list or the member list itself.
        @Override
        public boolean isMatching()
        {

            ASTElement parel = elem.getParent();

            if (parel instanceof ASTQMLObject && elem instanceof ASTList && (index == elem.getStartCharIndex()
                    && index > (parel.getStartCharIndex()
                            + ((ASTQMLObject) parel).getObjectID().getID().length())
                    || index > parel.getStopCharIndex()))
            {

                // typing white space after object id
                return false;
            }

            if (is(QMLParser.QML_ID))
            {

                if (parentIs(QMLParser.QML_NAMED_VALUE))
                {

                    ASTQMLNamedValue p = (ASTQMLNamedValue) parel;
                    if (p.getName() == elem)
                    {

                        int cidx = p.getColonTokenIndex();
                        if (cidx == -1)
                        {

                            elem = p;
                            return true;
                        }
                    }
                }
            }

            if (is(QMLParser.ERROR) && parentIs(QMLParser.QML_MEMBERS)
                    || is(QMLParser.QML_MEMBERS))
            {
                return true;
            }

            return false;
        }

        // Proposes value names, values of the enclosing named value and four fixed keywords; parts
        // stays null unless the element is an error.
        @Override
        public void add()
        {

            String[] parts = null;
            if (is(QMLParser.ERROR))
            {

                ASTElement leaf = elem;
                String txt;

                if ((txt = ASTElement.getText(leaf)) != null)
                {

                    int i;
                    // Only the text before the first dot becomes a part, so "anchors.le" yields
                    // the single part "anchors".
                    if ((i = txt.indexOf('.')) != -1)
                    {

                        parts = new String[] { txt.substring(0, i) };
                    }
                }
            }

            valueName(parts, false);
            valueValue(getParentNamedValue(), parts, false);
            keyword(68);
            keyword(198);
            keyword(154);
            keyword(37);
        }
    },

    new CodeCompletionPattern("qml-named-value-name-followed-by-colon")
    {

        // Matches a named value's name that is followed by a colon; the same name without a colon
        // is taken by qml-named-value-name, which is tried first.
        @Override
        public boolean isMatching()
        {
            if (is(QMLParser.QML_ID) && parentIs(QMLParser.QML_NAMED_VALUE))
            {

                ASTQMLNamedValue p = (ASTQMLNamedValue) elem.getParent();
                if (p.getName() == elem)
                {

                    int cidx = p.getColonTokenIndex();
                    if (cidx != -1)
                    {
                        return true;
                    }
                }
            }
            return false;
        }

        // Nothing is proposed for the id property's name; otherwise names are proposed with the
        // flag that qml-named-value-name leaves false.
        @Override
        public void add()
        {
            if (elem instanceof ASTName && ((ASTName) elem).getID() != null && "id".equals(((ASTName) elem).getID())) //$NON-NLS-1$
            {
                // no completion for the id property
                return;
            }
            valueName(null, true);
        }
    },

    new CodeCompletionPattern("simple-object-id")
    {

        // An offset past the end of a simple name under an object, and at least the id length past
        // the object's start, counts as whitespace after the id and is rejected; otherwise any id
        // directly under an object matches.
        @Override
        public boolean isMatching()
        {

            ASTElement parel = elem.getParent();

            if (parel instanceof ASTQMLObject && elem instanceof ASTSimpleName && index > elem.getStopCharIndex()
                    && index >= (parel.getStartCharIndex()
                            + ((ASTQMLObject) parel).getObjectID().getID().length())) {

                // typing white space after object id
                return false;
            }

            if (is(QMLParser.QML_ID) && parentIs(QMLParser.QML_OBJECT)) {
                return true;
            }
            return false;
        }

        // Without an enclosing named value, root proposals are offered; with one, object values of
        // that named value.
        @Override
        public void add()
        {
            ASTQMLNamedValue p = getParentNamedValue();
            if (p == null)
            {
                root(true);
            } else
            {
                valueObjectValue(p, null, true);
            }
        }
    },

    new CodeCompletionPattern("qml-qualified-id")
    {

        // An error is replaced by its parent, which must be a qualified name; the reassignment
        // affects only this pattern, since resolveCodeCompletion passes the original element to
        // init for every pattern. Offsets in the first part are left to qml-named-value-value.
        @Override
        public boolean isMatching()
        {

            if (is(QMLParser.ERROR)) {
                elem = elem.getParent();
            }

            if (!is(QMLParser.QML_QUALIFIED_NAME))
            {
                return false;
            }

            ASTQualifiedName qName = (ASTQualifiedName) elem;
            // Ignores the single id, even if it is a bad prefix id like "Box {myWidth: che}".
            // The code completion for such bad id is done in pattern "qml-named-value-value"
            if (qName.getPartIndex(index) == 0)
            {
                return false;
            }

            return true;
        }

        // parts holds the name parts before the offset; the branch then depends on whether the
        // name sits directly in an object and whether a line break follows the offset.
        @Override
        public void add()
        {

            ASTQualifiedName name = (ASTQualifiedName) elem;
            String parts[] = name.getPartsBeforeIndex(index);

            ASTQMLNamedValue nv = getParentNamedValue();
            if (parentIs(QMLParser.QML_OBJECT)) {

                if (nv == null)
                {
                    // empty value content QML file
                    root(true);
                } else if (name.containsEOLAfterIndex(index))
                { // special case, the id is not completed when the completion is invoked at the end of an
                  // incomplete id, e.g. "Box {myWidth: a." -> new line without id
                    qualifiedName(name, parts, false);
                } else
                {
                    // id in empty value as "Box { myWidth: a}"
                    valueObjectValue(nv, parts, true);
                }
            } else
            {

                // Only the name part is completed when no line break follows the offset and the
                // qualified name is the name of a named value that has a colon.
                boolean isNameOnly = !name.containsEOLAfterIndex(index) && nv != null && nv.getName() == name
                        && nv.getColonTokenIndex() != -1;
                qualifiedName(name, parts, isNameOnly);
            }
        }
    },

    new CodeCompletionPattern("qml-property-init-value")
    {

        // Matches a property, or a child of one, when the property has a colon and the offset lies
        // after it.
        @Override
        public boolean isMatching()
        {
            boolean isElProp = is(QMLParser.QML_PROPERTY);
            if (isElProp || elem.getParent() instanceof ASTQMLProperty)
            {
                ASTQMLProperty prop = (ASTQMLProperty) getTypeOrParent(QMLParser.QML_PROPERTY);
                if (prop.getColonTokenIndex() != -1 && index > prop.getColonTokenIndex())
                {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void add()
        {
            propertyInitValue((ASTQMLProperty) getTypeOrParent(QMLParser.QML_PROPERTY), null, true);
            keywords(QMLParser.RESERVED_WORDS);
        }
    },

    new CodeCompletionPattern("qml-property-type")
    {

        // Matches inside a property declaration further from its start than the length of
        // "property" when the type is missing or still after the offset, or on a name that is the
        // property's type.
        @Override
        public boolean isMatching()
        {

            if (is(QMLParser.QML_PROPERTY) && index > elem.getStartCharIndex() + "property".length())
            {

                ASTQMLProperty prop = (ASTQMLProperty) elem;
                ASTElement type;
                if ((type = prop.getPropertyType()) == null || index < type.getStartCharIndex())
                {
                    return true;
                }
            }

            if (isName() && parentIs(QMLParser.QML_PROPERTY)) {

                ASTQMLProperty prop = (ASTQMLProperty) elem.getParent();

                if (prop.getPropertyType() == elem) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public void add()
        {
            propertyType();
            keywords(QMLParser.QML_TYPES);
            keywords(QMLParser.ADDITIONAL_QML_TYPES);
        }
    },

    new CodeCompletionPattern("javascript-code")
    {

        // Matches inside a block strictly between its start and stop, anywhere below a block, or
        // in a method invocation's parameter list.
        @Override
        public boolean isMatching()
        {

            if (is(QMLParser.BLOCK) && index > elem.getStartCharIndex() && index < elem.getStopCharIndex() || ASTElement.hasParent(elem, QMLParser.BLOCK) || isInMethodInvokeParamsList()) {

                return true;
            }

            return false;
        }

        // Looks up an enclosing variable declaration and, only when there is none, an enclosing
        // assignment; condClue comes from the nearest statement and stays 0 when there is none.
        @Override
        public void add()
        {

            ASTVarDeclarationFragment vdf = (ASTVarDeclarationFragment) getTypeOrParent(QMLParser.JS_VARDECL);
            ASTAssignment asg = vdf != null ? null
                    : (ASTAssignment) getTypeOrParent(QMLParser.ASSIGN);
            int condClue = 0;

            ASTElement parel = elem.getParent();
            ASTStatement stmtel = ASTElement.getStatementOrParent(elem);

            // When the element is a block and the offset is on its first or last character, the
            // statement around its parent supplies the clue instead.
            if (stmtel == elem && stmtel instanceof ASTBlock
                    && (index == stmtel.getStartCharIndex() || index == stmtel.getStopCharIndex()))
            {

                stmtel = ASTElement.getStatementOrParent(parel);
            }

            if (stmtel != null)
            {

                condClue = stmtel.getCondClue(index);
                if (condClue == -1)
                {
                    // no code completion when the index is inside the conditional statement
                    return;
                }
            }

            // If no statement surrounds the element, the one around its parent is tried, with the
            // same -1 rule.
            if (stmtel == null) {

                if ((stmtel = ASTElement.getStatementOrParent(parel)) != null) {

                    condClue = stmtel.getCondClue(index);
                        if (condClue == -1) {
                            // no code completion when the index is inside the conditional statement
                            return;
                        }
                }
            }

            int eqidx;

            // Proposals are made only when there is no declaration or the offset is after its
            // assign token (an index of 0 or less counts as none), and when there is no assignment
            // or the offset is at or before its start or after its operator.
            if ((vdf == null || ((eqidx = vdf.getAssignTokenIndex()) > 0 && eqidx < index))
                    && (asg == null || index <= asg.getStartCharIndex()
                            || asg.getOperatorTokenIndex() < (index)))
            {

                javascript(getParentObject(), (ASTQMLNamedValue) getParent(QMLParser.QML_NAMED_VALUE));

                if (isInMethodInvokeParamsList() || elem instanceof ASTNewExpression) {
                    // no keywords inside method invocation parameters or a new expression
                    return;
                }
                // JavaScript keywords are added only outside declarations and with a zero clue;
                // reserved words are added for every clue except 3.
                if (vdf == null && condClue == 0)
                {
                    keywords(QMLParser.JS_KEYWORDS);
                }
                if (condClue != 3)
                {
                    keywords(QMLParser.RESERVED_WORDS);
                }
            }
        }
    } };

    /**
     * Same as the five-argument form with inTest set to false.
     */
    public static void resolveCodeCompletion(List<ICodeCompletionProposal> proposals, ASTQML qml, int offset,
            CompletionClue clue)
    {

        resolveCodeCompletion(proposals, qml, offset, false, clue);
    }

    public static void resolveCodeCompletion(List<ICodeCompletionProposal> proposals, ASTQML qml, int offset,
            boolean inTest, CompletionClue clue)
    {

        // The element before the offset is looked up first; when that finds nothing or only the
        // document root, the lookup that skips whitespace is used.
        ASTElement elem = ASTUtils.getElementBeforeIndex(qml, offset);

        if (elem == null || elem == qml) {
            elem = ASTUtils.getElementBeforeIndexIgnoreSpace(qml, offset);
        }

        if (elem != null) {

            if (elem.getType() == QMLParser.QML_MEMBERS) {

                // A member list ending exactly at the offset is replaced by the element before
                // offset + 1, so the character at the offset decides.
                if (elem.getStopCharIndex() == offset) {

                    elem = ASTUtils.getElementBeforeIndex(qml, offset + 1);
                }

            } else if (ASTElement.isComment(elem) && offset > 0 && offset == elem.getStartCharIndex()) {

                // A comment starting exactly at the offset lies after the cursor, so the element
                // before offset - 1 is taken instead; offset 0 is excluded to keep the index
                // non-negative.
                elem = ASTUtils.getElementBeforeIndex(qml, offset - 1);
            }
        }

        // With no element found, the patterns are matched against the whole document.
        if (elem == null) {
            elem = qml;
        }

        // At most one pattern adds proposals; when none matches, the list is left as it was.
        for (CodeCompletionPattern p: PATTERNS) {

                p.init(qml, elem, offset, clue);
                if (p.isMatching()) {

                    p.collect(proposals);
                    break;
                }
            }
    }
}
