/*
 * Sets, changes or removes a component's instance id by editing the "id" member of its QML object
 * in the AST. It then copies the new id into the semantic component and marks the owner hierarchy
 * dirty. The AST is edited first, and the semantic model is updated afterwards.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.write;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.MasterModel;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.Component;
import com.brarovia.tad.tools.qml.parser.ast.ASTList;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLMember;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTSimpleName;

/**
 * Changes or sets new or removes a reference id.
 * 
 * @see IComponent#getInstanceID()
 * 
 */
public class WriteComponentSetInstanceID {

	/**
	 * @param newInstanceID
	 *            null, or must satisfy {@link WriteUtil#isValidInstanceID(String)}
	 */
	public static void perform(Component component, String newInstanceID) {
		WriteUtil.assertWriteAllowed(component);
		// Null means removal, so only a non-null id is validated.
		if (newInstanceID != null && !WriteUtil.isValidInstanceID(newInstanceID)) {
			throw QMLCorePlugin.error("Invalid instanceID: " + newInstanceID);
		}

		MasterModel context = component.getModel().getContext();
		ASTQMLObject astObject = (ASTQMLObject) context.getASTElementFor(component);
		ASTList<ASTQMLMember> astMembers = astObject.getMembers();
		ASTQMLNamedValue idNamedValue = WriteUtil.findNamedValueByName(astMembers, "id");

		if (newInstanceID != null) {
			if (idNamedValue != null) {
				// change the existing identifier
				idNamedValue.setValue(new ASTSimpleName(newInstanceID));
			} else {
				// create new member
				ASTQMLNamedValue newIDNamedValue = new ASTQMLNamedValue("id", new ASTSimpleName(newInstanceID));
				// A new id member is inserted at index 0, which puts it first among the object's
				// members.
				astMembers.add(0, new ASTQMLMember[] { newIDNamedValue });
			}
		} else {
			// Removing an id that does not exist leaves the AST as it is, but the semantic id is
			// still set to null below.
			if (idNamedValue != null) {
				// remove existing identifier
				WriteUtil.removeFromParentASTList(idNamedValue);
			}
		}

		// update semantic model
		component.internalSet(false, component.isConnectedToModel(), component.getOwner(), newInstanceID);

		WriteUtil.markDirtyHierachyFlagsUpToRoot(component.getOwner());
	}

}
