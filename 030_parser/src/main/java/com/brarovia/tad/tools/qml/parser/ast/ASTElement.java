package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IIdentity;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.IShiftContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.List;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.RecognitionException;

/**
 * The abstract element in abstract syntax tree. The child has the parent and the parent
 * knows all of its children. In addition the element knows its position in the presented source code.
 */
public abstract class ASTElement {
    public static final String TOKEN_SPACE = " ";
    
    protected static final int FLAG_HAS_ERROR = 0x1;

    protected static final int FLAG_HAS_SUBTREE_ERROR = 0x2;

    protected static final int FLAG_CHILD1_SET = 0x4;
    
    protected final int type;

    protected IQMLParserContext ctx;

    protected ASTElement parent = null;

    private IIdentity uniqueID = null;
    
    private int stopTokenIndex = -1;

    protected int startIndex = -1;

    protected int stopIndex = -1;

    protected ReadIterable<ASTExtra> extras = null;

    protected byte flags = 0;

    private byte childIndex = -1;

    public final int getType () {
        assertReadAccess();
        return type;
    }

    public final ASTElement getParent () {
        assertReadAccess();
        return parent;
    }

    public boolean hasError () {
        assertReadAccess();
        return isFlagSet(FLAG_HAS_ERROR);
    }

    public boolean hasSubtreeError () {
        assertReadAccess();
        return isFlagSet(FLAG_HAS_SUBTREE_ERROR);
    }

    public boolean hasAnyError () {
        assertReadAccess();
        return isFlagSet(FLAG_HAS_ERROR | FLAG_HAS_SUBTREE_ERROR);
    }

    /**
     * The identity gives possibility to keep unique identifier to be able to compare element after removing.
     * 
     * @see ASTElement#mergeIdentity(ASTElement)
     * @return Returns the unique identity of the element.
     */
    public final IIdentity getUniqueID () {
        assertReadAccess();
        return uniqueID;
    }

    /**
     * Duplicates the element.
     * @return new instance of duplicated AST element without parent.
     */
    public abstract ASTElement duplicate();

    public abstract boolean accept (ASTVisitor visitor);

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder(this.getClass().getSimpleName());
        sb.append('[');
        sb.append(getStartCharIndex());
        sb.append(',');
        sb.append(getStopCharIndex());
        sb.append("]");
        final String str = getValueAsString();
        if (str != null) {
            sb.append(" (");
            sb.append(str);
            sb.append(')');
        }
        return sb.toString();
    }

    public int getStartCharIndex () {
        assertReadAccess();
        return startIndex;
    }

    public int getStopCharIndex () {
        assertReadAccess();
        return stopIndex;
    }

    /**
     * Returns the extras: semicolons, commas, errors, and others.
     * 
     * @return The iterable object of AST elements.
     */
    public final ReadIterable<ASTExtra> getExtras () {
        assertReadAccess();
        return extras;
    }

    /**
     * Returns the current context.
     * 
     * @return The object IQMLParserContext which keeps parsing results.
     */
    public final IQMLParserContext getContext () {
        return ctx;
    }

    /**
     * The constructor initializes the type and parser context of the element.
     * 
     * @param ctx The current parser context.
     * @param type The unique type of the element.
     */
    ASTElement (IQMLParserContext ctx, int type) {
        this.ctx = ctx;
        this.type = type;
    }

    /**
     * A copy starts with no context, so setContext can assign one later. It takes only the type
     * and copies no positions or flags.
     */
    protected ASTElement (ASTElement elem) {
        elem.assertReadAccess();
        this.ctx = null;
        this.type = elem.getType();
    }

    /**
     * The context may be assigned only once, so a node cannot silently move between contexts.
     */
    protected void setContext (IQMLParserContext ctx) {
        if (this.ctx != null) {
            throw new IllegalStateException("The context is already set.");
        }
        this.ctx = ctx;
    }
    
    /**
     * Detaching clears the context of the whole subtree before the parent, so the detached nodes
     * skip access checks.
     */
    final void detach () {
        assertWriteAccess();
        if (parent == null) {
            throw new IllegalStateException("The element is not attached: " + this);
        }
        resetContext();
        resetParent();
    }
    
    /**
     * The visitor clears ctx on every node it visits, this element included.
     */
    final void resetContext () {
        accept(new ASTVisitor.Adapter() {
            @Override
            public State visit (ASTElement elem) {
                elem.ctx = null;
                return State.CONTINUE;
            }
        });
    }

    /**
     * Appends the child to current element. It is supposed that the method does not set the parent.
     * 
     * @param child The child of unknown type the depends on the current element type.
     * @return The new created sub child element created from the children.
     */
    abstract ASTElement appendChild (Object child);

    final void setStartCharIndex (int index) {
        if (index < 0) {
            throw new IllegalArgumentException("Char index must not be less than 0 " + index);
        }
        startIndex = index;
    }
    
    final void setStopCharIndex (int index) {
        if (index < 0) {
            throw new IllegalArgumentException("Char index must not be less than 0 " + index);
        }
        this.stopIndex = index;
    }

    void setParent (ASTElement newParent) {
        // A new parent may replace only a missing or nil parent.
        if (parent != null && !parent.isNil()) {
            throw new IllegalStateException("The element parent is already set: " + toString());
        }
        parent = newParent;

        // Walks backwards so that removing an entry by index does not skip the next one.
        if (extras != null) {
            for (int i = extras.size() - 1;  i >= 0;  --i) {
                ASTExtra extra = extras.get(i);
                // errors ending at this element's end bubble up to the new parent
                if (extra.getType() == QMLParser.ERROR) {
                    ASTError err = (ASTError)extra;
                    if (err.isBubbling) {
                        // An error moves to the new parent only if it ends exactly where this
                        // element stops. Otherwise it stops bubbling and stays here for good.
                        if (getStopCharIndex() == err.getStopCharIndex()) {
                            // The error is removed here and its parent cleared before it is added
                            // to the new parent, because setParent refuses a parent that is
                            // already set and is not nil.
                            extras.implRemove(i);
                            err.resetParent();
                            newParent.implAddExtra(err);
                        } else {
                            err.isBubbling = false;
                        }
                    }
                }
            }
        }
    }
    
    final void resetParent () {
        parent = null;
    }

    /**
     * Used to determine the element order even if AST is not ready yet.
     */
    protected int getRelativeChildIndex () {
        return -1;
    }

    /**
     * Setting the flag only once stops the walk up the parents as soon as an ancestor already
     * knows of the error, so repeated errors cost little.
     */
    protected final void setHasError () {
        if (!isFlagSet(FLAG_HAS_ERROR)) {
            setFlag(FLAG_HAS_ERROR);
            if (parent != null) {
                parent.setHasSubtreeError();
            }
        }
    }

    private final void setHasSubtreeError () {
        if (!isFlagSet(FLAG_HAS_SUBTREE_ERROR)) {
            setFlag(FLAG_HAS_SUBTREE_ERROR);
            if (parent != null) {
                parent.setHasSubtreeError();
            }
        }
    }

    final void setUniqueID (IIdentity uniqueID) {
        this.uniqueID = uniqueID;
    }

    boolean isNil() {
        return false;
    }

    // the static text of the element, or null if it has none
    String getValueAsString () {
        return null;
    }

    /**
     * Used if the element has static text. It prepends comments, set the start, value, and stop offsets.
     * @param sb The builder which accumulates text.
     */
    void toSource (IQMLParserContext ctx, SourceBuilder sb) {
        // Only elements with static text can use this default. The others must override it.
        String value = getValueAsString();
        if (value == null) {
            throw new IllegalStateException();
        }
        startToSource(ctx, sb);
        sb.append(value);
        // The stop index is taken after the value is appended, so the span covers the text that
        // was produced.
        stopIndex = sb.getIndex();
    }
    
    /**
     * Comments are written before the start index is recorded, so the comments stay outside the
     * element's span.
     */
    protected final void startToSource (IQMLParserContext ctx, SourceBuilder sb) {
        setContext(ctx);
        sb.appendComments(this);
        startIndex = sb.getIndex();
    }

    /**
     * The method is used to check if the element is supposed to have a terminate symbol.
     * @return True if the element includes terminate symbols to its representation.
     */
    boolean isSemicolonIncluded () {
        return false;
    }

    /**
     * The child index grows for every item, extras included. Its byte type limits it to 127.
     */
    final void addChildOrExtra (Object obj, boolean directly) {
        ++childIndex;
        if (obj instanceof ASTExtra) {
            addExtra((ASTExtra)obj, directly);
        } else {
            ASTElement child;
            if ((child = appendChild(obj)) != null) {
                expand(child);
            }
        }
    }
    
    /**
     * Errors, unless added directly, go to the deepest child found for their range. All other
     * extras stay on this element.
     */
    void addExtra (ASTExtra child, boolean directly) {
        if (child.getType() == QMLParser.ERROR) {
            int childStart = child.getStartCharIndex();
            if (!directly) {
                ASTElement subElem = ASTUtils.findChild(this, childStart, child.getStopCharIndex());
                if (subElem != null) {
                    subElem.implAddExtra(child);
                    return;
                }
            }
        }
        implAddExtra(child);
    }

    protected final void expand (ASTElement child) {
        boolean expand = false;
        int start;
        // Grows this element's span to cover the child, and if it grew, the parent is expanded
        // too, so every ancestor's range covers its descendants. A negative start means no span
        // has been set yet.
        if ((start = getStartCharIndex()) < 0 || start > child.startIndex) {
            startIndex = child.startIndex;
            expand = true;
        }
        if (getStopCharIndex() < child.stopIndex) {
            stopIndex = child.stopIndex;
            expand = true;
        }
        if (expand && parent != null) {
            parent.expand(this);
        }
    }

    /**
     * The list is created lazily. The extra is attached and then this element expands to cover it.
     */
    protected void implAddExtra (ASTExtra child) {
        if (extras == null) {
            extras = new ReadIterable<ASTExtra>(ctx, 1);
        }
        extras.implInsert(child);
        child.setParent(this);
        expand(child);
    }

    // TODO it may be used for resolver method
    protected void integrityCheck (boolean strict) {
        check(parent != null);
        checkBounds();
    }
    
    protected void checkBounds () {
        // Children must come one after another: each start must be at or after the previous
        // child's stop, beginning at this element's start. Deeper levels are skipped with SKIP.
        final int[] index = new int[] { getStartCharIndex() };
        accept(new ASTVisitor.Adapter() {
            @Override
            public State visit (ASTElement elem) {
                if (elem.getParent() == ASTElement.this) {
                    if (index[0] > elem.getStartCharIndex()) {
                        throw new IllegalStateException("Invalid child bounds in " + elem
                                + " within " + ASTElement.this +  "; the start should not be less than " + index[0]);
                    }
                    index[0] = elem.getStopCharIndex();
                    return State.SKIP;
                }
                return State.CONTINUE;
            }
        });

        // The last child must not end after this element.
        if (index[0] > getStopCharIndex()) {
            throw new IllegalStateException("Invalid bounds in " + this);
        }
    }

    protected final int acceptErrors (ASTVisitor visitor, ASTElement elem, int errorIndex) {
        if (extras != null) {
            int errNum = extras.size();
            while (errorIndex < errNum) {
                if (elem != null) {
                    int s1 = elem.getStartCharIndex();
                    int s2 = extras.get(errorIndex).getStartCharIndex();
                    // Stops before the first extra that lies after the element, so the extras and
                    // the child are visited in text order. At an equal start, an empty element, or
                    // one ending at that point, goes first.
                    if (s1 < s2 || (s1 == s2 && elem.getStopCharIndex() <= s2)) {
                        break;
                    }
                }
                // A true result from the visitor ends the walk, and -1 tells the caller to stop.
                // The returned index lets the next call resume from the following extra.
                if (extras.get(errorIndex).accept(visitor)) {
                    return -1;
                }
                ++errorIndex;
            }
            return errorIndex;
        }
        // With no extras the index goes back to 0 whatever was passed in.
        return 0;
    }

    protected final IllegalStateException reportExtraChild (Object child) {
        return new IllegalStateException("Cannot add the child " + child + " to the element " + toString());
    }
    
    ASTElement postProcessing () {
        return this;
    }

    /**
     * It is used to set the unique identity to preserve the identity between different versions: If the old element
     * has a non-null unique identity it is set to this element. Otherwise an exception is thrown.
     * Else if old element is null and self identity is not set the identity is instantiated.
     * 
     * @param oldElement The instance of the element that was removed from the tree and new element is placed instead.
     */
    protected final void mergeIdentity (ASTElement oldElement) {
        // An old element without an identity is treated as an error, because its identity would be
        // lost. A new element gets a fresh identity only if it has none yet.
        if (oldElement != null) {
            IIdentity oldIdentity = oldElement.getUniqueID(); 
            if (oldIdentity != null) {
                setUniqueID(oldIdentity);
            } else {
                throw new IllegalStateException("Null identity of old element: " + oldElement);
            }
        } else if (getUniqueID() == null) {
            setUniqueID(ctx.createIdentity());
        }
        // The extras are merged even when there is no old element, and null is passed in that
        // case.
        ReadIterable.merge(extras, oldElement != null ? oldElement.getExtras() : null);
    }

    /**
     * Compares two elements. It could be that according to the identity the elements are different but their containment properties are the same.
     * 
     * @param elem The instance of the element that to be compared with.
     * @return True if both elements represent the same property.
     */
    protected abstract boolean matches (ASTElement elem);

    /**
     * Applies the element with the same properties to self instance without changing of the identity.
     */
    protected abstract void merge (ASTElement elem);

    protected abstract void format (IFormatterContext fc);

    void shiftPositions (IShiftContext sc) {
        ASTElement p;
        int i;
        // Positions are shifted only when this element is not a sibling placed before the child
        // index held by the shift context under the same parent. A relative child index of -1
        // always shifts.
        if ((p = sc.getParent()) == null || getParent() != p || (i = getRelativeChildIndex()) == -1 || i >= sc.getChildIndex()) {
            int length = stopIndex - startIndex;
            startIndex = sc.resolveStartIndex(startIndex, this);

            // An empty element that is not the shift parent stays empty at its new start instead
            // of being stretched by the stop rule. For example [10,10] shifted to a start of 15
            // becomes [15,15].
            if (length == 0 && sc.getParent() != this) {
                stopIndex = startIndex;
            } else {
                stopIndex = sc.resolveStopIndex(stopIndex, this);
            }
            shiftRestPositions(sc);
        }
    }
    
    // TODO make it abstract
    protected void shiftRestPositions (IShiftContext sc) {
    };

    boolean appendDumpTokens (ASTVisitor visitor, List<String> tokens) {
        String str;
        if ((str = getValueAsString()) != null && str.length() > 0) {
            tokens.add(str);
        }
        return false;
    }

    protected final int getStopTokenIndex() {
        return stopTokenIndex;
    }

    protected final void setTokenStopIndex(int stopTokenIndex) {
        this.stopTokenIndex = stopTokenIndex;
    }
    
    protected final boolean isFlagSet (int flag) {
        return (flags & flag) != 0;
    }

    protected final void setFlag (int flag) {
        flags |= flag;
    }

    protected final void clearFlag (int flag) {
        // The mask is limited to 0xff to fit the byte flags, so only the given bits are cleared.
        flags &= 0xff ^ flag;
    }

    /**
     * @param cond The condition that is false if the element is corrupted.
     */
    protected final void check (boolean cond) {
        if (!cond) {
            throw new IllegalStateException("Not initialized: " + toString());
        }
    }

    protected final void checkEquals (Object a, Object b) {
        // Two nulls count as equal. Otherwise a must be non-null and equal to b.
        if (a != null || b != null) {
            if (a == null || !a.equals(b)) {
                throw new IllegalStateException("Object corrupted, expected: " + a + " but found " + b);
            }
        }
    }
    
    /**
     * @param obj The AST element that should be checked for initialization.
     */
    protected final void check (Object obj) {
        if (obj == null) {
            throw new IllegalStateException("Not initialized: " + toString());
        }
    }

    /**
     * @param list The list that should be checked for initialization.
     * @param mustNotBeEmpty If true, it will check for non-empty list. Otherwise for null-references only.
     */
    protected final void checkList (List<?> list, boolean mustNotBeEmpty) {
        if (list == null || (mustNotBeEmpty && list.isEmpty())) {
            throw new IllegalStateException("Not initialized: " + toString());
        }
        for (Object i : list) {
            if (i == null) {
                throw new IllegalStateException("List item not initialized: " + toString());
            }
        }
    }

    /**
     * Checks that the token with given index starts with required string regarding to missing tokens.
     * @param token The context index of the token.
     * @param str The required characters.
     * @param required The token must exists. The missing tokens are not allowed.
     */
    protected final void checkToken (int token, String str, boolean required) {
        // -1 marks a missing token. Other negative values, such as the -2 used for recovery
        // tokens, are rejected here.
        if (token == -1) {
            if (required) {
                throw new IllegalStateException("The token: '" + str + "' is not found");
            }
        } else {
            if (token < 0) {
                throw new IllegalStateException("The index of the token '" + str + "' is invalid");
            }
            // The token must occur in the context text exactly at the given index.
            if (!ctx.getText().startsWith(str, token)) {
                throw new IllegalStateException("The substring at index does not match the token '" + str + "'.");
            }
        }
    }

    /**
     * Elements without a context, such as detached nodes or fresh copies, skip the access checks.
     */
    protected final void assertReadAccess () {
        if (ctx != null) {
            ctx.assertReadAccess();
        }
    }

    protected final void assertWriteAccess() {
        if (ctx != null) {
            ctx.assertWriteAccess();
        }
    }

    protected final void assertUpdateAccess() {
        if (ctx != null) {
            ctx.assertUpdateAccess();
        }
    }

    protected static StringBuilder toString(StringBuilder sb, List<?> list, String separator) {
        String sep = "";
        for (Object o : list) {
            sb.append(sep);
            sb.append(o != null ? o.toString() : "null");
            sep = separator;
        }
        return sb;
    }

    public static boolean isName(ASTElement e) {
        if (e != null && (e.getType() == QMLParser.QML_ID || e.getType() == QMLParser.QML_QUALIFIED_NAME)) {
            return true;
        }
        return false;
    }

    public static boolean isSimpleName(ASTElement e) {
        if (e != null && e.getType() == QMLParser.QML_ID) {
            return true;
        }
        return false;
    }

    public static boolean isQualifiedName(ASTElement e) {
        if (e != null && e.getType() == QMLParser.QML_QUALIFIED_NAME) {
            return true;
        }
        return false;
    }

    public static boolean isArray(ASTElement e) {
        if (e != null && e.getType() == QMLParser.JS_ARRAY) {
            return true;
        }
        return false;
    }

    public static boolean isComment(ASTElement e) {
        int t;
        if (e != null && ((t = e.getType()) == QMLParser.SingleLineComment || t == QMLParser.MultiLineComment)) {
            return true;
        }
        return false;
    }

    public static boolean isQMLObject(ASTElement e) {
        if (e != null && e.getType() == QMLParser.QML_OBJECT) {
            return true;
        }
        return false;
    }

    public static boolean isRootObject(ASTElement e) {
        ASTElement p;
        // the root object is a QML object placed directly in the QML file element
        if (isQMLObject(e) && (p = e.getParent()) != null && p.getType() == QMLParser.QML_DOCUMENT) {
            return true;
        }
        return false;
    }

    public static boolean isQMLFunction(ASTElement e) {
        if (e != null && e.getType() == QMLParser.QML_FUNCTION) {
            return true;
        }
        return false;
    }

    public static boolean isNamedValue(ASTElement e) {
        if (e != null && e.getType() == QMLParser.QML_NAMED_VALUE) {
            return true;
        }
        return false;
    }

    public static boolean isDefaultNamedValue(ASTElement e) {
        if (e != null && e.getType() == QMLParser.QML_DEFAULT_VALUE) {
            return true;
        }
        return false;
    }

    public static ASTQMLObject getParentQMLObject(ASTElement e) {
        return (ASTQMLObject)getParent(e, QMLParser.QML_OBJECT);
    }

    public static ASTName getParentQMLObjectName(ASTElement e) {
        final ASTQMLObject o;
        o = (ASTQMLObject)getParent(e, QMLParser.QML_OBJECT);
        return o != null ? o.getObjectID() : null;
    }

    public static ASTQMLNamedValue getParentNamedValueObject(ASTElement e) {
        return (ASTQMLNamedValue)getParent(e, QMLParser.QML_NAMED_VALUE);
    }

    public static final ASTElement getParent(ASTElement e, int type) {
        if (e != null) {
            e = e.getParent();
            while (e != null && e.getType() != type) {
                e = e.getParent();
            }
            return e;
        }
        return null;
    }

    public static final ASTElement getParentByIndex(ASTElement e, int index) {
        int i = 0;
        while (e != null && i < index) {
            e = e.getParent();
            ++i;
        }
        return e;
    }

    public static final boolean hasParent(ASTElement e, int type) {
        if (getParent(e, type) != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns the JS root: expression, function declaration, or QML function.
     * If the element is located outside the scope, it returns null.
     * 
     * @param e The element for which should be the JS root.
     * @return The element which is the JS root for given or null if it is outside of JS scope.
     */
    public static final ASTElement getJavascriptRoot(ASTElement e) {
        ASTElement p = e.getParent();
        while (p != null) {
            switch (p.getType()) {
                case QMLParser.QML_FUNCTION:
                case QMLParser.BLOCK:
                    return p;

                case QMLParser.QML_NAMED_VALUE:
                case QMLParser.QML_DEFAULT_VALUE:
                    ASTQMLNamedValue nv = (ASTQMLNamedValue)p;
                    // Inside a named value, this returns the element only if it is that value's
                    // value and the named value has a name. A name or a nameless value gives null.
                    e = (nv.getName() != null && e == nv.getValue() ? e : null);
                    return e;
            }
            e = p;
            p = e.getParent();
        }
        return null;
    }

    /**
     * Returns the named value element for given. The element could be named value, default value, or its name.
     * If the element is not within named value, it returns null;
     * 
     * @param e The element, for which to find a parent.
     * @return The instance of ASTQMLNamedValue in given path from given element to its parents.
     */
    public static final ASTQMLNamedValue getNamedValue(ASTElement e) {
        while (e != null) {
            switch (e.getType()) {
                case QMLParser.QML_NAMED_VALUE:
                case QMLParser.QML_DEFAULT_VALUE:
                    return (ASTQMLNamedValue)e;
            }
            e = e.getParent();
        }
        return null;
    }

    /**
     * Finds out if the element is a name of a named value.
     * 
     * @param e The element to be checked.
     * @return True if the element is a name of the named value declaration. Otherwise false.
     */
    public static final boolean isNamedValueName(ASTElement e) {
        final ASTElement p;
        if (e != null && isNamedValue((p = e.getParent()))) {
            if (((ASTQMLNamedValue)p).getName() == e) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static final String getText(ASTElement e) {
        if (e != null) {
            final IQMLParserContext ctx = e.getContext();
            if (ctx != null) {
                final String txt = ctx.getText();
                final int start = e.getStartCharIndex(), stop = e.getStopCharIndex();
                // An unset or reversed range gives null. A stop at or past the end of the text is
                // clipped to the text's length.
                if (start >= 0 && stop >= start) {
                    if (stop >= txt.length()) {
                        return txt.substring(start);
                    }
                    return txt.substring(start, stop);
                }
            }
        }
        return null;
    }

    /**
     * Returns AST name from an AST element, which can be a name, member, default or named
     * value, QML object, new expression, or a call of a function. Otherwise, null is returned.
     * 
     * @param e The parameter to be checked for name.
     * @return The instance of ASTName if instance is a name, a member,
     *         named value, or function call. Otherwise, null.
     */
    public static final ASTName getSymbolName(ASTElement e) {
        if (e != null) {
            switch (e.getType()) {
                case QMLParser.QML_DEFAULT_VALUE:
                case QMLParser.QML_NAMED_VALUE:
                    return ((ASTQMLNamedValue)e).getName();

                case QMLParser.QML_QUALIFIED_NAME:
                case QMLParser.QML_ID:
                    return (ASTName)e;

                case QMLParser.QML_OBJECT:
                    return ((ASTQMLObject)e).getObjectID();

                case QMLParser.CALL:
                    return getSymbolName(((ASTMethodInvocation)e).getMethod());

                case QMLParser.BYFIELD:
                    return ((ASTFieldAccess)e).getFieldName();

                case QMLParser.JS_NEW:
                    return getSymbolName(((ASTNewExpression)e).getExpression());
            }
        }
        return null;
    }

    public final ASTQML getQML() {
        ASTElement e = this;
        // Assumes a QML file element is an ancestor. Without one, the walk reaches null and throws
        // NullPointerException.
        while (e.getType() != QMLParser.QML_DOCUMENT) {
            e = e.getParent();
        }
        return (ASTQML)e;
    }
    
    protected final byte getChildIndex () {
        return childIndex;
    }

    protected char getSeparator () {
        return 0;
    }

    protected final int getIndexFromToken (Object obj, int type) {
        if (obj instanceof CommonToken) {
            CommonToken ct;
            // a token inserted by error recovery has no position in the text
            if (obj instanceof QMLParser.RecoveryToken) {
                // The -2 result is kept apart from -1, which stands for a missing token.
                return -2;
            }
            ct = (CommonToken) obj;
            // A type of -1 accepts a token of any type. Anything else that does not match throws.
            if (type == -1 || ct.getType() == type) {
                return ct.getStartIndex();
            }
        }
        throw new IllegalStateException("Found " + obj + " expected " + type);
    }
    /**
     * Gives -1 when the token is not at that index, the same value used for a missing token.
     */
    protected final int getSafeIndex (int index, String token) {
        return ctx.getText().startsWith(token, index) ? index : -1;
    }

    protected final int getTokenStartIndex (String token, int start, int stop) {
        // The range searched must lie within this element's span.
        if (getStartCharIndex() > start || getStopCharIndex() < stop) {
            throw new IllegalArgumentException();
        }
        final String text = getContext().getText();
        if (extras == null) {
            return ASTUtils.indexOf(text, token, start, stop);
        }
        int extraNum = extras.size(), ei = 0;
        // Skips the extras that end before start. If the first overlapping extra began before
        // start, the search starts at its stop, so the token is never matched inside it.
        for (; ei < extraNum; ++ei) {
            ASTExtra extra = extras.get(ei);
            int i;
            if ((i = extra.getStopCharIndex()) >= start) {
                final int index = extra.getStartCharIndex();
                if (index >= start) {
                    break;
                }
                start = i;
                ++ei;
                break;
            }
        }
        // search only in the gaps between extras
        while (ei < extraNum && extras.get(ei).getStartCharIndex() < stop) {
            final int index;
            if ((index = ASTUtils.indexOf(text, token, start, extras.get(ei).getStartCharIndex())) != -1) {
                return index;
            }
            start = extras.get(ei++).getStopCharIndex();
        }
        return ASTUtils.indexOf(text, token, start, stop);
    }

    /**
     * A token becomes a string element if its type is 211 and a simple name otherwise. Post
     * processing may replace the element, and the parent is set on the result.
     */
    static ASTElement processChild (Object child, ASTElement parent) {
        if (child == null) {
            throw new IllegalArgumentException();
        }

        if (child instanceof CommonToken) {
            CommonToken ct = (CommonToken)child;
            if (ct.getType() == QMLParser.StringLiteral) {
                child = new ASTString(parent.getContext(), ct);
            } else {
                child = new ASTSimpleName(parent.getContext(), ct);
            }
        }

        child = ((ASTElement)child).postProcessing();

        ((ASTElement)child).setParent(parent);

        return (ASTElement)child;
    }
    
    /**
     * Objects that are not elements, such as tokens, are passed back as they are, shared and not
     * copied.
     */
    static Object duplicate(Object child, ASTElement parent) {
        if (child instanceof ASTElement) {
            child = ((ASTElement)child).duplicate();
            ((ASTElement)child).setParent(parent);
        }
        return child;
    }

    protected final int getElementSize() {
        int stop, start;
        // Returns 0 if either bound is unset.
        if ((stop = getStopCharIndex()) >= 0 && (start = getStartCharIndex()) >= 0) {
            return stop - start;
        }
        return 0;
    }
    
    void checkWriteAccessIntegrity() {
    }
    
    final float getCoverage() {
        int size;
        if ((size = getElementSize()) > 0) {
            final int errorSize[] = {0};
            accept(new ASTVisitor.Adapter() {
                @Override
                public State visit(ASTError elem) {
                    RecognitionException re = elem.getError();
                    // Counts every error except recovery errors whose isErrorCoverage is not set.
                    // The result is the share of text free of errors, for example size 100 with 25
                    // in errors gives 0.75. An empty element gives 0.
                    if (!(re instanceof QMLParser.ErrorRecoveryException) || ((QMLParser.ErrorRecoveryException) re).isErrorCoverage) {
                        errorSize[0] += elem.getElementSize();
                    }
                    return State.CONTINUE;
                }
            });
            return ((float) (size - errorSize[0])) / size;
        }
        return 0;
    }
    
    final boolean removeExtra(ASTExtra extra) {
        if (extras != null) {
            return extras.implRemove(extra);
        }
        return false;
    }
    
    public static ASTQMLNamedValue getExpressionParentNamedValue(ASTExpression expr) {
        // The walk goes up only through JS expressions. The first named value found counts only if
        // the chain reached its value.
        for (ASTElement parent, elem = expr; (elem != null); elem = parent) {
            parent = elem.getParent();
            if (ASTElement.isNamedValue(parent)) {
                ASTQMLNamedValue nv = (ASTQMLNamedValue)parent;
                return (nv.getValue() == elem ? nv : null);
            }
            if (!ASTExpression.isJSExpression(parent)) {
                parent = null;
            }
        }
        return null;
    }

    /**
     * Returns the nearest statement, starting with the element itself, or null.
     */
    public static ASTStatement getStatementOrParent(ASTElement el) {
        if (el instanceof ASTStatement) {
            return (ASTStatement) el;
        }
        if (el != null) {
            return getStatementOrParent(el.getParent());
        }
        return null;
    }
}
