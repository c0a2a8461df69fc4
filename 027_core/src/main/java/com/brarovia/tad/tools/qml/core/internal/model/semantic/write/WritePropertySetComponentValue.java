package com.brarovia.tad.tools.qml.core.internal.model.semantic.write;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.SemanticModel;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.Property;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentValue;
import com.brarovia.tad.tools.qml.core.model.IValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;

/**
 * Creates a new empty component instance in the specific property. If the property already contains any value, then it
 * is removed. The PropertyInfo of this Property must allow new components {@link IValueType#isComponentInfoAllowed(IComponentInfo)}.
 * 
 */
public class WritePropertySetComponentValue {

	/**
	 * Creates an empty component instance in the specific property. If the property already contains any value, then it
	 * is removed.
	 * 
	 * @param selectedComponentInfo
	 *            ComponentInfo visible from the context of the model and allowed by the property's value type
	 *            {@link IValueType#isComponentInfoAllowed(IComponentInfo)}. Abstract ComponentInfos not allowed.
	 */
	public static IComponent perform(Property property, IComponentInfo selectedComponentInfo) {
		SemanticModel sModel = property.getModel();
		WriteUtil.checkVisibleComponentInfo(sModel.getContext(), selectedComponentInfo);
		if (!property.getPropertyInfo().getValueType().isComponentInfoAllowed(selectedComponentInfo)) {
			throw QMLCorePlugin.error("Property does not allow component: Property: " + property + ", ComponentInfo: " + selectedComponentInfo);
		}
		if (selectedComponentInfo.isAbstract()) {
			throw QMLCorePlugin.error("Cannot create abstract component: " + selectedComponentInfo);
		}
		// The component info's QML name in this model is passed as the custom name; the result is
		// then checked against the selected info.
		String customComponentQMLName = selectedComponentInfo.getQMLName(sModel.getModelInfo());
		IComponent component = perform(property, customComponentQMLName);
		WriteUtil.assertComponentToHaveComponentInfo(component, selectedComponentInfo);
		return component;
	}

	/**
	 * Creates an empty component instance in the specific property. If the property already contains any value, then it
	 * is removed.
	 * 
	 * @param customComponentQMLName
	 *            the full custom component name
	 */
	public static IComponent perform(Property property, String customComponentQMLName) {
		// This overload performs no component info checks; it only rejects array-based properties.
		WriteUtil.assertWriteAllowed(property.getOwner());
		if (property.isArrayValueBased()) {
			throw QMLCorePlugin.error("Unsupported operation for array properties: " + property);
		}

		ASTExpression newASTExpression = new ASTQMLObject(customComponentQMLName);
		// Any existing value is replaced by the new object expression; the semantic value is read
		// back to confirm the result.
		WriteUtil.writePropertyValue(property, newASTExpression);

		// look for the updated value and test the result
		IValue value = property.getValue();
		// The written object must resolve to a component value; anything else means the name could
		// not be turned into a component.
		if (!(value instanceof IComponentValue)) {
			throw QMLCorePlugin.error("Cannot properly resolve newly created component value: " + value);
		}
		IComponentValue componentValue = (IComponentValue) value;
		IComponent component = componentValue.getComponent();
		if (component == null) {
			throw QMLCorePlugin.error("New component has not been properly created: " + componentValue);
		}
		return component;
	}

}
