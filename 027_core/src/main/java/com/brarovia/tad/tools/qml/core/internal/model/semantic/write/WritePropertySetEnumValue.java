package com.brarovia.tad.tools.qml.core.internal.model.semantic.write;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.Property;
import com.brarovia.tad.tools.qml.core.internal.model.util.ModelInfoInSyncWithSemanticValidator;
import com.brarovia.tad.tools.qml.core.model.IEnumInfo;
import com.brarovia.tad.tools.qml.core.model.IEnumValueInfo;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTQualifiedName;

/**
 * Creates a new enum-value assignment to a specific property or replaces the existing value. The property has to allow
 * the specified enum {@link IValueType#isEnumInfoAllowed(IEnumInfo)}.
 * 
 */
public class WritePropertySetEnumValue {

	/**
	 * Creates a new enum-value assignment to a specific property or replaces the existing value. The enumInfo has to be
	 * held by the actual ModelInfo and the enum-value-info must be present in enumInfo's
	 * list ({@link IEnumInfo#getEnumValueInfoList()}).
	 */
	public static void perform(Property property, IEnumInfo enumInfo, IEnumValueInfo enumValueInfo) {
		WriteUtil.assertWriteAllowed(property.getOwner());
		if (property.isArrayValueBased()) {
			throw QMLCorePlugin.error("Unsupported operation for array properties: " + property);
		}
		// The enum info must belong to the model info in this context, not merely match by name.
		if (!ModelInfoInSyncWithSemanticValidator.isValidEnumInfo(property.getModel().getContext(), enumInfo)) {
			throw QMLCorePlugin.error("EnumInfo is not held by actual ModelInfo: " + enumInfo);
		}
		if (!property.getPropertyInfo().getValueType().isEnumInfoAllowed(enumInfo)) {
			throw QMLCorePlugin.error("Property does not allow enum: Property: " + property + ", Enum: " + enumInfo);
		}
		// verify that enum-value-info belongs to the specified enum-info
		if (!enumInfo.getEnumValueInfoList().contains(enumValueInfo)) {
			throw QMLCorePlugin.error("Incompatible enum with enum value: Enum: " + enumInfo + ", Enum Value: " + enumValueInfo);
		}

		// The written form is a qualified name of enum name and value, for example the two parts E
		// and V give E.V.
		ASTExpression newASTExpression = new ASTQualifiedName(new String[] { enumInfo.getQMLName(), enumValueInfo.getEnumValue() });
		WriteUtil.writePropertyValue(property, newASTExpression);
	}

}
