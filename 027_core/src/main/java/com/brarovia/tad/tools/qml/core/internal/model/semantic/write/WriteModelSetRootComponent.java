package com.brarovia.tad.tools.qml.core.internal.model.semantic.write;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.MasterModel;
import com.brarovia.tad.tools.qml.core.internal.model.SemanticModel;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.Component;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;

/**
 * Changes the root instance to another instance of root component (or no root - when removed).
 * 
 */
public class WriteModelSetRootComponent {

	/**
	 * Sets selectedComponentInfo as the root component of the model. The selected ComponentInfo must be derived from
	 * "RootBaseComponentInfo" of this model's
	 * ModelInfo.
	 * 
	 * @param selectedComponentInfo
	 *            ComponentInfo visible from the context of the model and has to be derived from
	 *            "RootBaseComponentInfo" of this model's
	 *            ModelInfo. Abstract ComponentInfos not allowed.
	 */
	public static IComponent performSet(SemanticModel model, IComponentInfo selectedComponentInfo) {
		WriteUtil.checkVisibleComponentInfo(model.getContext(), selectedComponentInfo);
		// The checks run before any AST change, so a rejected component info leaves the model
		// untouched.
		if (!selectedComponentInfo.isOrIsDerivedFrom(model.getModelInfo().getRootBaseComponentInfo())) {
			throw QMLCorePlugin.error("Model root does not allow component: Model: " + model + ", ComponentInfo: " + selectedComponentInfo);
		}
		if (selectedComponentInfo.isAbstract()) {
			throw QMLCorePlugin.error("Cannot create abstract component: " + selectedComponentInfo);
		}
		IComponent component = perform(model, selectedComponentInfo, null);
		WriteUtil.assertComponentToHaveComponentInfo(component, selectedComponentInfo);
		return component;
	}

	/**
	 * Sets customComponentQMLName as the root component of the model. The component is created with the
	 * "RootBaseComponentInfo" of this model's ModelInfo and the given custom component name.
	 * 
	 * @param customComponentQMLName
	 *            the full custom component name
	 */
	public static IComponent performSet(SemanticModel model, String customComponentQMLName) {
		// This overload skips the visibility, derivation and abstract checks; the root base info
		// is used with the given custom name.
		IComponentInfo rootBaseComponentInfo = model.getModelInfo().getRootBaseComponentInfo();
		IComponent component = perform(model, rootBaseComponentInfo, customComponentQMLName);
		return component;
	}

	/**
	 * Removes the current root instance.
	 * 
	 */
	public static void performRemove(SemanticModel model) {
		perform(model, null, null);
	}

	/**
	 * A null selectedComponentInfo removes the root; a null customComponentQMLName takes the QML
	 * name from the component info.
	 */
	private static IComponent perform(SemanticModel model, IComponentInfo selectedComponentInfo, String customComponentQMLName) {
		WriteUtil.assertWriteAllowed(model);

		MasterModel context = model.getContext();

		// update AST
		ASTQML astQML = context.getCompilationUnit();

		// For example, a null info gives a null root object, so the compilation unit is left with
		// no root.
		ASTQMLObject astObject = (selectedComponentInfo != null) ? new ASTQMLObject(customComponentQMLName != null ? customComponentQMLName
			: selectedComponentInfo.getQMLName(model.getModelInfo())) : null;
		// The AST root is replaced before the old component is de-initialized, so the old
		// component's AST is already detached when it is reset.
		astQML.setRootObject(astObject);

		// de-initialize old root
		Component oldRootComponent = model.getRootComponent();
		if (oldRootComponent != null) {
			UpdateComponent.updateFromAST(oldRootComponent, false, null, null);
		}

		// The new component takes the unique id of the freshly created AST object, which ties it
		// to that element.
		Component newRootComponent = (selectedComponentInfo != null) ? new Component(model, selectedComponentInfo, customComponentQMLName, astObject
			.getUniqueID()) : null;

		// initialize new root
		if (newRootComponent != null) {
			UpdateComponent.updateFromAST(newRootComponent, true, model, astObject);
		}

		// The model's root reference is changed only after the old root is de-initialized and the
		// new one is initialized.
		model.internalSet(true, model.getASTIdentity(), newRootComponent);

		WriteUtil.markDirtyHierachyFlagsUpToRoot(model);

		return newRootComponent;
	}

}
