/*
 * Static helpers that edit the QML AST behind the semantic model and keep the two in step. Write
 * methods use the model context's getASTElementFor to find a component's ASTQMLObject and change
 * its member list. Where a model atom's value changes, they then re-read the new AST node into the
 * atom through UpdateProperty or UpdateSignal and mark dirty flags up the owner chain. Newly
 * created named values go after the last non-default named value, so default-property objects stay
 * behind them. assertWriteAllowed rejects atoms that are detached or whose context reports an
 * unrecoverable error.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.write;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.ISemanticAnalyzes;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.MasterModel;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ArrayValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.Component;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.Property;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.Signal;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.Value;
import com.brarovia.tad.tools.qml.core.internal.model.util.MarkDirtyHierarchySelector;
import com.brarovia.tad.tools.qml.core.model.IArrayValue;
import com.brarovia.tad.tools.qml.core.model.IAtom;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IProperty;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.IValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTArray;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTList;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLMember;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTUtils;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds no fields; every member is static.
 */
public class WriteUtil {
   
    /**
     * Matches by reference identity (==), not equals, so a distinct but equal node is never found.
     * A missing element raises an error instead of returning -1.
     */
    public static int indexOf(ASTList<?> astList, Object astElement) {
        for (int i = 0; i < astList.size(); i++) {
            if (astList.get(i) == astElement) {
                return i;
            }
        }
        throw QMLCorePlugin.error("Cannot find element in ASTList: " + astElement);
    }
    
    /**
     * Same identity-based lookup as the ASTList overload, applied to an ASTArray; an absent
     * element also raises an error.
     */
    public static int indexOf(ASTArray astArray, Object astElement) {
        for (int i = 0; i < astArray.size(); i++) {
            if (astArray.get(i) == astElement) {
                return i;
            }
        }
        throw QMLCorePlugin.error("Cannot find element in ASTList: " + astElement);
    }

    /**
     * The element's parent must be an ASTList, otherwise the cast fails. Removing by the index
     * found through identity removes exactly this node, even if an equal node sits earlier in the
     * list.
     */
    public static void removeFromParentASTList(ASTElement astElement) {
        ASTList<?> astList = (ASTList<?>) astElement.getParent();
        int index = indexOf(astList, astElement);
        astList.remove(index);
    }
    
    /**
     * ASTArray counterpart of removeFromParentASTList; the parent must be an ASTArray.
     */
    public static void removeFromParentASTArray(ASTElement astElement) {
        ASTArray astArray = (ASTArray) astElement.getParent();
        int index = indexOf(astArray, astElement);
        astArray.remove(index);
    }
    
    
    /**
     * Returns the first member matching the name, in member order, or null. A dotted name can also
     * reach into a nested object held by a default named value: for "font.size" and a nested
     * object with id "font", the search recurses into that object's members with "size".
     */
    public static ASTQMLNamedValue findNamedValueByName(ASTList<ASTQMLMember> astMembers, String namedValueName) {
        for (ASTQMLMember astMember : astMembers) {
            ASTQMLNamedValue astNamedValue = ASTUtils.isNamedValueMatchingName(astMember, namedValueName);
            if (astNamedValue != null) {
                return astNamedValue;
            }
            
            // Support for groupProperty or defaultProperty (ASTQMLObject as a ASTExpression (not ASTQMLNamedValue) inside defaultNamedValue)
            ASTQMLObject astObject = ASTUtils.isASTQMLObjectValueInDefaultNamedValue(astMember);
            if (astObject != null) {
                ASTName name = astObject.getObjectID();
                String id = UpdateUtil.getID(name); 
                // The id must be a whole leading segment. With id "font": "fontx.size" fails
                // because charAt(4) is 'x', and "font" alone fails the length check, so only
                // "font." followed by something descends.
                if (id != null && namedValueName.startsWith(id) && id.length() < namedValueName.length() && 
                        namedValueName.charAt(id.length()) == '.') {
                    // recursive call
                    ASTQMLNamedValue result = findNamedValueByName(astObject.getMembers(), namedValueName.substring(id.length() + 1));
                    // A failed nested search does not end the scan; later members are still tried.
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        return null;
    }
    

    /**
     * Write guard: the atom must be attached to a model, and that model's context must have no
     * unrecoverable AST error; either failure raises an error.
     */
    public static void assertWriteAllowed(IAtom atom) {
        if (!atom.isConnectedToModel()) {
            throw QMLCorePlugin.error("Atom has to be connected to model: " + atom);
        }
        if (atom.getModel().getContext().hasAnyUnrecoverableError()) {
            throw QMLCorePlugin.error("Write access is not allowed when there is an error in AST: " + atom);
        }
    }
    
    
    /**
     * Applies the dirty-hierarchy selector to the given atom and then to each owner in turn,
     * stopping after the atom whose owner is null. A null argument does nothing.
     */
    public static void markDirtyHierachyFlagsUpToRoot(IAtom atom) {
        while (atom != null) {
            atom.accept(MarkDirtyHierarchySelector.getDefault());
            atom = atom.getOwner();
        }
        
    }
    
    
    /**
     * Accepts only non-empty ASCII ids whose first character is a lowercase letter and whose other
     * characters are letters or digits. For example, "item2" passes, while "Item", "2a" and
     * "my_id" fail. A null argument throws on length().
     */
    public static boolean isValidInstanceID(String instanceID) {
        final int length = instanceID.length();
        if (length <= 0) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            char c = instanceID.charAt(i);
            if (c < 0 || c >= 128) {
                return false;
            }
            if (i == 0) {
                if (!Character.isLowerCase(c)) {
                    return false;
                }
            } else {
                if (!Character.isLetterOrDigit(c)) {
                    return false;
                }
            }
                
        }
        // Checks keywords after the character rules. An IOException from the parser's symbol
        // lookup is wrapped by QMLCorePlugin.error and thrown, not treated as a valid id.
        try {
            // Must not have collision with QML and JavaScript keywords 
            if (QMLParser.isSymbol(instanceID, new int[][] {QMLParser.JS_KEYWORDS, QMLParser.JS_START_KEYWORDS, 
                    QMLParser.QML_KEYWORDS, QMLParser.QML_TYPES, QMLParser.RESERVED_WORDS, QMLParser.FUTURE_RESERVED_WORDS})) {
                return false;
            }
            // Extra QML type names are compared by exact, case-sensitive equality.
            for (String addType : QMLParser.ADDITIONAL_QML_TYPES) {
                if (instanceID.equals(addType)) {
                    return false;
                }
            }
        } catch (IOException e) {
            throw QMLCorePlugin.error(e);
        }
    
        return true;
    }
    
    /**
     * Order matters: the AST is changed first, and the returned named value is then re-read into
     * the property. Dirty marking starts at the owning component, not at the property itself.
     */
    public static void writePropertyValue(Property property, ASTExpression newASTExpression) {
        ASTQMLNamedValue newASTNamedValue = writeMemberValue(property, property.getPropertyInfo().getQMLName(), newASTExpression);
        
        UpdateProperty.updateFromASTNamedProperty(property, true, newASTNamedValue);
        
        markDirtyHierachyFlagsUpToRoot(property.getOwner());
    }
    

    
    /**
     * Same three steps as writePropertyValue: write the AST, re-read the named value into the
     * signal, then mark the owner chain dirty.
     */
    public static void writeSignalValue(Signal signal, ASTExpression newASTExpression) {
        ASTQMLNamedValue newASTNamedValue = writeMemberValue(signal, signal.getSignalInfo().getQMLName(), newASTExpression);
        
        UpdateSignal.updateFromAST(signal, true, newASTNamedValue);
        
        markDirtyHierachyFlagsUpToRoot(signal.getOwner());
    }
    

    /**
     * The member's owner must be a Component mapped to an ASTQMLObject. An existing named value
     * with the same QML name is reused, and its expression is replaced in place so its position is
     * kept. Otherwise a new named value is inserted after the last non-default named value.
     */
    private static ASTQMLNamedValue writeMemberValue(IAtom member, String memberQMLName, ASTExpression newASTExpression) {
        IQMLModelContext context = member.getModel().getContext();

        Component component = (Component) member.getOwner();
        ASTQMLObject astObject = (ASTQMLObject) context.getASTElementFor(component);
        ASTList<ASTQMLMember> astMembers = astObject.getMembers();
        
        ASTQMLNamedValue oldASTNamedValue = (ASTQMLNamedValue) context.getASTElementFor(member);  // might be null 
        ASTQMLNamedValue existingASTNamedValue = findNamedValueByName(astMembers, memberQMLName);  // might be null
        
        // Raises an error only when the context already maps the member to a node and the name
        // search finds a different node (or none). With no mapping, a named value found by name is
        // simply reused.
        if (oldASTNamedValue != null && existingASTNamedValue != oldASTNamedValue) {
            throw QMLCorePlugin.error("Not matching ASTQMLNamedValue for : " + member + ", Expected: " + oldASTNamedValue
                    + ", Found: " + existingASTNamedValue);
        }
        
        final ASTQMLNamedValue result;
        if (existingASTNamedValue != null) {
            existingASTNamedValue.setValue(newASTExpression);
            result = existingASTNamedValue;
        } else {
            ASTQMLNamedValue newASTNamedValue = new ASTQMLNamedValue(memberQMLName, newASTExpression);
            int indexAfter = findIndexAfterLastNamedNamedValueOrZero(astMembers);
            astMembers.add(indexAfter, newASTNamedValue);
            result = newASTNamedValue;
        }
        
        return result;
    }
    
    /**
     * Example: for members [a: 1, Rect {} as default, b: 2, Text {} as default], the last
     * non-default named value is b at index 2, so 3 is returned. With no non-default named value,
     * 0 places the new one at the head.
     */
    private static int findIndexAfterLastNamedNamedValueOrZero(ASTList<ASTQMLMember> astMembers) {
        
        ASTQMLMember lastNamedValue = null;
        int lastNamedValueIndex = -1;
        for (int i = 0; i < astMembers.size(); i++) {
            ASTQMLMember member = astMembers.get(i);
            if (member instanceof ASTQMLNamedValue && !((ASTQMLNamedValue) member).isDefault()) {
                lastNamedValue = member;
                lastNamedValueIndex = i;
            }
        }
        return lastNamedValue != null ? lastNamedValueIndex + 1 : 0;
    }
    
    /**
     * A null element means "at the end" and yields members.size(). Otherwise this finds the named
     * value whose value is that exact node and raises an error if there is none.
     */
    public static int getIndexOfASTNamedValueWithValue(ASTList<ASTQMLMember> astMembers, ASTElement astElement) {
        if (astElement == null) {
            return astMembers.size();
        }
        for (int i = 0; i < astMembers.size(); i++) {
            ASTQMLMember astMember = astMembers.get(i);
            if (astMember instanceof ASTQMLNamedValue) {
                ASTQMLNamedValue astNamedValue = (ASTQMLNamedValue) astMember; 
                if (astNamedValue.getValue() == astElement) {    // identity comparison
                    return i;
                }
            }
        }
        throw QMLCorePlugin.error("Internal error: cannot find named value by ASTExpression: " + astElement);
    }
    
    
    
    /**
     * Compares the infos by identity, not equals.
     */
    public static void assertComponentToHaveComponentInfo(IComponent component, IComponentInfo componentInfo) {
        if (component.getComponentInfo() != componentInfo) {
            throw QMLCorePlugin.error("Cannot properly resolve type of created component: ComponentInfo: " + componentInfo +
                    "Component: " + component);
        }
    }
    
   
    /**
     * Changes only the model side. The value list is copied, the new value is inserted into the
     * copy, and the copy is handed to internalSet. An index outside 0..size makes ArrayList.add
     * throw.
     */
    public static void insertToArrayValue(ArrayValue arrayValue, int index, Value newValue) {
        List<Value> newValueList = new ArrayList<Value>(arrayValue.getValueList());
        newValueList.add(index, newValue);
        arrayValue.internalSet(true, arrayValue.isConnectedToModel(), arrayValue.getOwnerProperty(), newValueList);
    }


    
    /**
     * A default named value is refused. An existing ASTArray value is returned as is. Otherwise a
     * new array replaces the single value, and that former value is added as the array's only
     * element, e.g. one object becomes a one-element list.
     */
    private static ASTArray convertQMLNamedNamedValueValueToASTArray(ASTQMLNamedValue astNamedValue) {
        if (astNamedValue.isDefault()) {
            throw QMLCorePlugin.error("Default QMLNamedValue cannot be converted to ASTArray: " + astNamedValue);
        }
        ASTExpression astExpression = astNamedValue.getValue();
        if (astExpression instanceof ASTArray) {
            return (ASTArray) astExpression;
        } else {
            ASTArray newASTArrayValue = new ASTArray();
            astNamedValue.setValue(newASTArrayValue);
            newASTArrayValue.add(astExpression);
            return newASTArrayValue;
        }
    }


    
    
    /**
     * With an existing named value for the property, its value is turned into an ASTArray.
     * Otherwise an empty array inside a new named value is inserted after the last non-default
     * named value, and the property is re-read from it. Dirty marking then starts at the property
     * itself, unlike writePropertyValue.
     */
    public static ASTArray convertNamedArrayValueToASTArray(ArrayValue arrayValue) {
        IQMLModelContext context = arrayValue.getModel().getContext();
        Property property = arrayValue.getOwnerProperty();

        ASTQMLNamedValue astNamedValue = (ASTQMLNamedValue) context.getASTElementFor(property);  // might be null
        if (astNamedValue != null) {
            return convertQMLNamedNamedValueValueToASTArray(astNamedValue);
        } else {
            ASTQMLObject astObject = (ASTQMLObject) context.getASTElementFor(property.getOwner());
            ASTList<ASTQMLMember> astMembers = astObject.getMembers();
            
            ASTArray newASTArrayValue = new ASTArray();
            ASTQMLNamedValue newASTNamedValue = new ASTQMLNamedValue(property.getPropertyInfo().getQMLName(), newASTArrayValue);

            int indexAfter = findIndexAfterLastNamedNamedValueOrZero(astMembers);
            astMembers.add(indexAfter, newASTNamedValue);
            
            UpdateProperty.updateFromASTNamedProperty(property, true, newASTNamedValue);
            
            markDirtyHierachyFlagsUpToRoot(property);
            return newASTArrayValue;
        }
    }


    
    /**
     * A null beforeElement appends. Otherwise the new expression takes beforeElement's position,
     * which must be in this array by identity or an error is raised.
     */
    public static void insertIntoASTArrayBefore(ASTArray astArray, ASTExpression newASTElementToAdd, ASTElement beforeElement) {
        int beforeIndexInASTArray = beforeElement != null ? indexOf(astArray, beforeElement) : astArray.size(); 
        astArray.add(beforeIndexInASTArray, newASTElementToAdd);
    }
   
    
    /**
     * An index equal to or past the value count yields null, which callers treat as "append".
     * Otherwise the value at that index must have an AST node, or an error is raised. A negative
     * index throws from List.get.
     */
    public static ASTElement findASTElementForValueAt(ArrayValue arrayValue, int index) {
        final IValue beforeValue = index >= arrayValue.getValueCount() ? null : arrayValue.getValueList().get(index);
        final ASTElement beforeElement;
        if (beforeValue != null) {
            MasterModel context = arrayValue.getModel().getContext();
            
            beforeElement = context.getASTElementFor(beforeValue);
            
            if (beforeElement == null) {
                throw QMLCorePlugin.error("Internal error: cannot find element for: " + beforeValue);
            }
        } else {
            beforeElement = null;
        }
        return beforeElement;
        
    }

    
    /**
     * The upper bound is inclusive because the count itself is the append position. For a count of
     * 3, indexes 0 to 3 pass and 4 fails.
     */
    public static void assertIndexInArrayValueCount(ArrayValue arrayValue, int index) {
        int valueListCount = arrayValue.getValueCount();
        if (index < 0 || index > valueListCount) {
            throw QMLCorePlugin.error("Index out-of-bounds of array value: 0 <= " + index + " <= " + valueListCount);
        }
    }
    
    /**
     * @param expression the AST element representing (nested) value in ArrayValue
     * @param keepNamedNamedValue when true, required in case of default named value is represented by ASTExpression
     * @return true if also associated named value is removed
     */
    public static boolean removeASTElementRepresentingValueInArrayValue(ASTExpression expression, boolean keepNamedNamedValue) {
        // An ASTArray parent loses the expression. The enclosing named value is removed and true
        // returned only when the array becomes empty and keepNamedNamedValue is false. A non-empty
        // array falls through to return false.
        final ASTElement parent = expression.getParent();
        if (parent instanceof ASTArray) {
            ASTArray parentArray = (ASTArray) parent;
            parentArray.remove(expression);
            // The empty array's parent is cast to ASTQMLNamedValue, so an ASTArray here must sit
            // directly in a named value.
            if (parentArray.isEmpty()) {
                if (!keepNamedNamedValue) {
                    removeASTQMLNamedValueFromParent((ASTQMLNamedValue) parentArray.getParent());
                    return true;
                } 
                return false;
            }
        } else

        if (parent instanceof ASTQMLNamedValue) {
            // case of single value in named property definition
            ASTQMLNamedValue parentNamedValue = (ASTQMLNamedValue) parent;
            // A default named value exists only to carry this one expression, so it is removed
            // regardless of keepNamedNamedValue and true is returned.
            if (parentNamedValue.isDefault()) {
                removeASTQMLNamedValueFromParent(parentNamedValue);
                parentNamedValue.removeValue();
                return true;
            } else {
                // A non-default named value is kept when requested, and its value is cleared
                // either way. The return value reports whether the named value was removed.
                if (!keepNamedNamedValue) {
                    removeASTQMLNamedValueFromParent(parentNamedValue);
                }
                parentNamedValue.removeValue();
                return !keepNamedNamedValue;
            }
        } else {
            // Any parent other than an ASTArray or an ASTQMLNamedValue is an error.
            throw QMLCorePlugin.error("Unrecognized AST parent for ASTExpression to remove from: " + parent);
        }
        return false;
    }
    
    
    /**
     * The named value's parent is assumed to be the member list; the cast is unchecked.
     */
    private static void removeASTQMLNamedValueFromParent(ASTQMLNamedValue namedValue) {
        @SuppressWarnings("unchecked")
        ASTList<ASTQMLNamedValue> parentMembers = (ASTList<ASTQMLNamedValue>) namedValue.getParent();
        parentMembers.remove(namedValue);
    }


    /**
     * @param beforeASTElement where to insert. Can be null at the end of an array. Always there is only one insertion point
     */
    public static void insertIntoArrayValueBeforeASTElement(ArrayValue arrayValue, ASTElement beforeASTElement, 
            ASTQMLObject newASTExpression, boolean preferInsertionToProperty) {

        // Default-property array values are spread over member entries and possibly arrays. Other
        // properties are handled at the end by converting their single named value to an ASTArray.
        if (arrayValue.isValueOfDefaultProperty()) {
            // With no element to insert before, the new object either goes into the property's own
            // array or is appended to the component's members.
            if (beforeASTElement == null) {
                // Insertion at the end of defaultProperties or groupProperties is handled by properties own list.
                // We need to find defaultProperty's or groupProperty's owner ASTQMLObject's member list
                // and insert the object at the end.
                IProperty property = (IProperty) arrayValue.getOwner();
                IComponent component = property.getOwner();
                ASTQMLObject astObject = (ASTQMLObject) arrayValue.getModel().getContext().getASTElementFor(component);
                ASTList<ASTQMLMember> astMembers = astObject.getMembers();
                
                // Appending into the property's array succeeds only if its named value already
                // holds an ASTArray; otherwise the member-level append below runs.
                if (preferInsertionToProperty) {
                    ASTQMLMember defaultAstMember = getASTMember(astMembers, property);
                    // TODO with duplicated named value we may get wrong one
                    if (insertInTODefaultProperty(defaultAstMember, newASTExpression)) {
                        return;
                    }
                }
                
                // beforeASTElement is null here, so this index is members.size() and the object is
                // appended as a new default named value.
                int beforeIndexInMembers = getIndexOfASTNamedValueWithValue(astMembers, beforeASTElement);
                astMembers.add(beforeIndexInMembers, new ASTQMLNamedValue(newASTExpression));
            } else {
                // beforeASTElement != null
                final ASTElement beforeASTElementParent = beforeASTElement.getParent();
                // beforeASTElement is an element inside an array value.
                if (beforeASTElementParent instanceof ASTArray) {
                    // there are multiple items (ASTQMLObjects or ASTExpressions) in the array value
                    ASTArray astArray = (ASTArray) beforeASTElementParent;
                    int beforeIndex = indexOf(astArray, beforeASTElement);    
                    
                    // inserting before the head of the array puts the new object before the property's named value
                    if (!preferInsertionToProperty && beforeASTElement.equals(astArray.get(0))) {
                        // The nearest ASTList ancestor is the member list that holds the
                        // property's named value. The new object is placed just before that named
                        // value instead of inside its array.
                        ASTList<ASTQMLMember> parentAstList = getParentASTList(beforeASTElementParent);
                        if (parentAstList != null) {
                            ASTQMLMember defaultAstMember = getASTMember(parentAstList, (IProperty) arrayValue.getOwner());
                            int index = parentAstList.indexOf(defaultAstMember);
    
                            parentAstList.add(index, new ASTQMLNamedValue(newASTExpression));
                            return;
                        }
                    } 
                    // The new object takes beforeASTElement's position inside the array.
                    astArray.add(beforeIndex, (ASTExpression)newASTExpression);
                } else {
                    // beforeASTElementParent - ASTElement where we want insert a new one before
                    // beforeASTElement.getParent().getParent() - such an ASTElement is ASTQMLNamedValue
                    // there is only one item in array value, but this item is not inside ASTArray
                    
                    ASTList<ASTQMLMember> astMembers = (ASTList<ASTQMLMember>) beforeASTElementParent.getParent();

                    // beforeASTElementParent is a named value that sits directly in the
                    // component's member list. nextMember is the entry that follows the property's
                    // own named value, or null if that named value is last.
                    ASTQMLMember defaultAstMember = getASTMember(astMembers, (IProperty) arrayValue.getOwner());
                    int index = astMembers.indexOf(defaultAstMember);
                    ASTQMLMember nextMember = astMembers.size() > index + 1 ? astMembers.get(index + 1) : null;
                                       
                    // if preferred to insert to property (not one before) and the property's member is directly
                    // followed by the element to insert before, try to insert into the property's array.
                    if (preferInsertionToProperty && defaultAstMember != null && 
                                beforeASTElementParent.equals(nextMember)) {
                        if (insertInTODefaultProperty(defaultAstMember, newASTExpression)) {
                            return;
                        }
                        // if property value is not an array, resume to default code
                    } 
                    
                    // Fallback: the new default named value goes directly in front of the named
                    // value that holds beforeASTElement.
                    int beforeIndex = indexOf(astMembers, beforeASTElementParent);
                    
                    // TODO may need to also promote groupProperty to a defaultProperty?
                    
                    astMembers.add(beforeIndex, new ASTQMLNamedValue(newASTExpression));
                }
            }
        } else {
            // TODO here may be also multiple items in the array value ?
            ASTArray astArray = convertNamedArrayValueToASTArray(arrayValue);
            // A non-default property's value is first made an ASTArray, by conversion or by
            // creating a new named value. The object then goes before beforeASTElement, or at the
            // end when it is null.
            insertIntoASTArrayBefore(astArray, newASTExpression, beforeASTElement);
        }
    }

    /**
     * Walks up parents and returns the first ASTList found, or null if there is none. The cast to
     * a member list is unchecked.
     */
    private static ASTList<ASTQMLMember> getParentASTList(ASTElement element) {
        ASTElement parent = element.getParent();
        while (parent != null) {
            if (parent instanceof ASTList<?>) {
                return (ASTList<ASTQMLMember>) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * Appends only when the given member exists and its value is already an ASTArray. It returns
     * false for a null member or a non-array value, so callers use another insertion path.
     */
    private static boolean insertInTODefaultProperty(ASTQMLMember defaultASTMember, ASTQMLObject newASTExpression) {
        if (defaultASTMember != null) {
            ASTQMLNamedValue namedValue = (ASTQMLNamedValue) defaultASTMember;
            
            ASTExpression value = namedValue.getValue();
            if (value instanceof ASTArray) {
                ASTArray astArray = (ASTArray) value;
                astArray.add(astArray.size(), newASTExpression);
                return true;
            }
        }
        return false;
    }


    /**
     * Matches by semantic meaning, not by text. It returns the first named value whose analysed
     * element info is a PROPERTY_INFO equal to the property's info, or null. Unlike
     * findNamedValueByName, it does not descend into nested objects.
     */
    public static ASTQMLMember getASTMember(ASTList<ASTQMLMember> astMembers, IProperty property) {
        final IQMLModelContext context = property.getModel().getContext();
        final ISemanticAnalyzes semanticAnalyzes = context.getSemanticAnalyzes();
        
        IPropertyInfo propertyInfo = property.getPropertyInfo();
        
        for (int i = 0; i < astMembers.size(); i++) {
            ASTQMLMember astMember = astMembers.get(i);
            if (astMember instanceof ASTQMLNamedValue) {
                ISemanticAnalyzes.IElementSemantics elementSemantics = semanticAnalyzes.getElementSemantics(astMember);
                if (elementSemantics != null && elementSemantics.getModelElementInfo() != null && elementSemantics.getModelElementInfo().getKind()
                        .equals(IAtomInfo.Kind.PROPERTY_INFO)) {
                    
                    IPropertyInfo currentPropertyInfo = (IPropertyInfo) elementSemantics.getModelElementInfo();
                    if (propertyInfo.equals(currentPropertyInfo)) {
                        return astMember;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Reuses the named value found by QML name, converting its value to an ASTArray, which raises
     * an error for a default named value. Otherwise it appends a new named value with an empty
     * array at the very end of the members. Here the model is not re-read and nothing is marked
     * dirty.
     */
    public static ASTArray findOrCreateASTArrayForDefaultArrayValue(IArrayValue arrayValue) {
        final IProperty property = arrayValue.getOwnerProperty();
        final IComponent component = property.getOwner();
        final IQMLModelContext context = component.getModel().getContext();
        
        final ASTQMLObject astObject = (ASTQMLObject) context.getASTElementFor(component);
        final ASTList<ASTQMLMember> astMembers = astObject.getMembers();
        
        final String qmlName = property.getPropertyInfo().getQMLName();
        
        ASTQMLNamedValue astNamedValue = findNamedValueByName(astMembers, qmlName);
        if (astNamedValue != null) {
            return convertQMLNamedNamedValueValueToASTArray(astNamedValue);  
        }
        
        ASTArray astArray = new ASTArray();
        astNamedValue = new ASTQMLNamedValue(qmlName, astArray);
        astMembers.add(astNamedValue);
        
        return astArray;
    }
        
    /**
     * Raises an error when the component info is not visible in the context's model info.
     */
    public static void checkVisibleComponentInfo(MasterModel context, IComponentInfo componentInfo) {
        if (!context.getModelInfo().isVisibleComponentInfo(componentInfo)) {
            throw QMLCorePlugin.error("IComponentInfo is not visible in actual ModelInfo: " + componentInfo);
        }
    }
    
    /**
     * Repeatedly finds the next named value with this name, including dotted names inside nested
     * objects, and removes it. Group objects left empty by a removal are then removed too, walking
     * upward. The outer loop ends only when the name search returns null.
     */
    public static void removeAllMembersWithName(Component component, String memberName) {
        MasterModel context = component.getModel().getContext();

        ASTQMLObject astObject = (ASTQMLObject) context.getASTElementFor(component);
        ASTList<ASTQMLMember> astMembers = astObject.getMembers();
        
        ASTQMLNamedValue astNamedValue;
        loop:
        // remove one by one possible duplicated values
        while ((astNamedValue = findNamedValueByName(astMembers, memberName)) != null) {
            // The parent list is captured before removal, so the clean-up starts at the list that
            // was just shortened.
            ASTElement parent = astNamedValue.getParent();
            
            removeFromParentASTList(astNamedValue);
            
            
            // A non-empty list, or an empty one belonging to the component's own object or to an
            // object that is not a group-property candidate, ends the clean-up and restarts the
            // search.
            while (parent instanceof ASTList<?>) {
                if (!((ASTList<?>) parent).isEmpty()) {
                    continue loop;
                } else {
                    ASTQMLObject parentParent = (ASTQMLObject) parent.getParent();
                    if (parentParent == astObject || !UpdateUtil.isCandidateForASTObjectOfGroupProperty(parentParent)) {
                        continue loop;
                    } else {
                        ASTQMLNamedValue parentParentParent = (ASTQMLNamedValue) parentParent.getParent();
                        // The next list to inspect is recorded before the empty group object's
                        // named value is removed. For example, removing the last entry of a nested
                        // group then also removes that group's named value from the list above it.
                        parent = parentParentParent.getParent();
                        // continue cleaning
                        removeFromParentASTList(parentParentParent);
                    }
                } 
            }
        }
    }

}
