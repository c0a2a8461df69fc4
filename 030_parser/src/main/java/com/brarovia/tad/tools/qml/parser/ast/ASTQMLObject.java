package com.brarovia.tad.tools.qml.parser.ast;

import com.brarovia.tad.tools.qml.parser.IFormatterContext;
import com.brarovia.tad.tools.qml.parser.IQMLParserContext;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.ArrayList;
import java.util.List;

/**
 * ASTQMLObject represents the concrete object definition. Object is an entity of composite
 * structure including any number of members (properties, named values and nested objects).
 */
public final class ASTQMLObject extends ASTExpression {

    /**
     * Object id, meaning the QML type name like Component or Rectangle.
     */
    private ASTName id = null;

    /**
     * Members list.
     */
    private ASTList<ASTQMLMember> members = null;

    /**
     * @return object id, an instance of the type ASTName.
     */
    public ASTName getObjectID() {
        assertReadAccess();
        return id;
    }

    /*
     * --------------------------------------------------------------------------------------------
     * ASTQMLObject
     * --------------------------------------------------------------------------------------------
     */

    /**
     * @return list of members.
     */
    public ASTList<ASTQMLMember> getMembers() {
        assertReadAccess();
        return members;
    }

    /**
     * Returns the named value associated with this object. If a named value with a specified name
     * does not exist, null is returned.
     *
     * @param name the named value name
     * @return an instance of {@link ASTQMLNamedValue} or null
     */
    public ASTQMLNamedValue getNamedValue(String name) {
        assertReadAccess();
        // Assumes members is non-null. Objects built by the parser constructor may lack it until a
        // list child is appended.
        for (ASTQMLMember member : members) {
            // Only type 171 (named) is checked, so getName() is non-null here and default values
            // are skipped. The first match wins when names repeat.
            if (member.getType() == QMLParser.QML_NAMED_VALUE) {
                ASTQMLNamedValue nv = (ASTQMLNamedValue)member;
                if (name.equals(nv.getName().getValueAsString())) {
                    return nv;
                }
            }
        }
        return null;
    }

    /*
     * --------------------------------------------------------------------------------------------
     * ASTElement
     * --------------------------------------------------------------------------------------------
     */

    /**
     * Accepts the visitor. The visitor is passed to the object id, the members and the errors,
     * then leaves this element:
     * <p/>
     * <pre>
     *     visitor.visit(this)
     * elem.accept(visitor)
     *     visitor.leave(this);
     * </pre>
     * <p/>
     *
     * @param visitor the visitor to accept.
     * @return a 2-state value of the type boolean written as <i>isAborted</i>
     */
    public boolean accept(ASTVisitor visitor) {
        assertReadAccess();
        switch (visitor.visit(this)) {
            case SKIP:
                return false;
            case ABORT:
                return true;
        }
        int errorIndex = 0;

        // Same traversal as other elements: id errors, then id, then member errors, then members,
        // then trailing errors. Any negative index or true result aborts.
        if ((id != null && ((errorIndex = acceptErrors(visitor, id, errorIndex)) < 0 ||
                id.accept(visitor))) ||
                (members != null && ((errorIndex = acceptErrors(visitor, members, errorIndex)) < 0 ||
                        members.accept(visitor))) || acceptErrors(visitor, null, errorIndex) < 0) {
            return true;
        }
        if (visitor.leave(this) == ASTVisitor.State.ABORT) {
            return true;
        }
        return false;
    }

    /**
     * Duplicates the element and all children below.
     *
     * @return a duplicate.
     */
    public ASTQMLObject duplicate() {
        return new ASTQMLObject(this);
    }

    /*
     * --------------------------------------------------------------------------------------------
     * implementation
     * --------------------------------------------------------------------------------------------
     */

    /**
     * Constructs ASTQMLObject with a specified type name and an empty member list.
     *
     * @param typeName type name of the object.
     */
    public ASTQMLObject(String typeName) {
        super(null, 174);
        this.id = new ASTSimpleName(typeName);
        this.id.setParent(this);
        // The new object gets an empty member list of type 168 with an initial capacity of 4.
        this.members = new ASTList<ASTQMLMember>(null, 168, 4);
        this.members.setParent(this);
    }

    ASTQMLObject(IQMLParserContext context) {
        super(context, 174);
    }

    private ASTQMLObject(ASTQMLObject obj) {
        super(obj);
        if (obj.id != null) {
            this.id = obj.id.duplicate();
            this.id.setParent(this);
        }
        if (obj.members != null) {
            this.members = obj.members.duplicate();
            this.members.setParent(this);
        }
    }

    ASTElement appendChild(Object obj) {
        // A list child always replaces the members; any other child fills the id once.
        if (obj instanceof ASTList) {
            return members = (ASTList<ASTQMLMember>)ASTElement.processChild(obj, this);
        }
        if (id == null) {
            return id = (ASTName)ASTExpression.processExpressionChild(obj, this);
        }
        throw reportExtraChild(obj);
    }

    protected void integrityCheck(boolean isStrict) {
        super.integrityCheck(isStrict);
        if (isStrict) {
            check(id);
        }
        // members is checked even in non-strict mode, and every member is checked too.
        check(members);
        for (int i = members.size() - 1; i >= 0; i--) {
            check(members.get(i));
        }
    }

    protected final void toSource(IQMLParserContext ctx, SourceBuilder sb) {
        startToSource(ctx, sb);

        // Assumes id and members are both set. The output is "Id " followed by the member list
        // text.
        id.toSource(ctx, sb);
        sb.append(" ");
        members.toSource(ctx, sb);

        // trim() drops trailing whitespace and gives back the stop index.
        stopIndex = sb.trim();
    }

    protected final boolean matches(ASTElement element) {
        if (element instanceof ASTQMLObject) {
            ASTQMLObject oldObject = (ASTQMLObject)element;
            ASTName oldID = oldObject.getObjectID();

            // Objects match by type name only. Two objects without ids match each other; an object
            // with no id never matches one that has an id.
            if (this.id != null) {
                return id.matches(oldID);
            }
            if (oldID == null) { // having both IDs set to null is OK.
                return true;
            }
        }
        return false;
    }

    protected final void merge(ASTElement element) {
        ASTQMLObject old = matches(element) ? (ASTQMLObject)element : null;

        mergeIdentity(old);
        ASTUtils.mergeElement(id, old != null ? old.getObjectID() : null);
        ASTUtils.mergeElement(members, old != null ? old.getMembers() : null);
    }

    protected final void format(IFormatterContext fc) {
        ASTName objectID = getObjectID();
        ASTList<?> members = getMembers();

        fc.resolve(objectID);
        fc.resolve(objectID, members, IFormatterContext.Space.SINGLE_SPACE);
        fc.resolve(members);
    }

    public List<String> getObjectNamedValues(ASTElement nameToExlude) {
        ASTList<ASTQMLMember> members = getMembers();
        // Sized for the worst case where every member is a named value.
        List<String> names = new ArrayList<String>(members.size());

        for (ASTQMLMember m : members) {
            if (ASTQMLNamedValue.isNamedValue(m)) {
                ASTQMLNamedValue nv = (ASTQMLNamedValue)m;

                if (!nv.isDefault()) {
                    ASTName name = nv.getName();
                    if (name != null) {
                        // Compared by identity, so only that exact name node is left out; an equal
                        // name in another node is still listed. Passing null excludes nothing.
                        if (name != nameToExlude) {
                            names.add(name.getID());
                        }
                    }
                }
            }
        }
        return names;
    }
}
