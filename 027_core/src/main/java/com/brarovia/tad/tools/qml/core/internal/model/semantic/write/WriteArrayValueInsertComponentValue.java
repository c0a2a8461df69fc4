package com.brarovia.tad.tools.qml.core.internal.model.semantic.write;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.SemanticModel;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ArrayValue;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ComponentValue;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.SemanticModelUtils;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;

/**
 * Writing operations for {@link ArrayValue} that insert a single {@link ComponentValue} element on a specified
 * position.
 * 
 */
public class WriteArrayValueInsertComponentValue {

   /**
    * Adds a new {@link ComponentValue} containing an {@link IComponent} of type <code>componentInfo</code> to
    * the given {@link ArrayValue} at <code>index</code>. The QML name of <code>componentInfo</code> in the current
    * model info is used for the created component.
    * 
    * @param arrayValue
    *        the {@link ArrayValue} to add the new {@link IComponent} to
    * @param index
    *        the index of the new {@link IComponentValue} inside the {@link ArrayValue}
    * @param componentInfo
    *        the {@link IComponentInfo} of what exact class it should be created
    * @param preferInsertionToProperty
    *        whether the new AST object should preferably be inserted into the property
    * @return the newly created {@link IComponent} contained in the new {@link IComponentValue}
    * @throws RuntimeException
    *        if write access is denied for the super owner {@link IComponent} of this {@link IComponentValue} or if the
    *         given
    *         <code>componentInfo</code> is not part of the {@link ModelInfo} of this
    *         {@link ISemanticModel}
    */
   public static IComponent perform(ArrayValue arrayValue, int index, IComponentInfo componentInfo,
      boolean preferInsertionToProperty) {
      // the component info is valid if it is part of the current model info
      SemanticModel sModel = arrayValue.getModel();
      // Rejects component infos outside the current model info before any AST or model state is
      // touched.
      WriteUtil.checkVisibleComponentInfo(sModel.getContext(), componentInfo);

      // the base component info is the componentInfo if it is directly allowed in this ArrayValue,
      // or the first matching hierarchy parent that is allowed in this ArrayValue
      IComponentInfo baseComponentInfo =
         arrayValue.getAllowedValueType().getFirstMatchingBaseComponentInfo(componentInfo);
      // The array may only allow a supertype of componentInfo; the matching allowed supertype
      // becomes the base of the new value.
      if (baseComponentInfo == null) {
         throw QMLCorePlugin.error("ArrayValue does not allow component: ArrayValue: " + arrayValue + ", ComponentInfo: " + componentInfo);
      }

      // Abstract types are checked after the allowance check, so an abstract but disallowed type
      // reports the allowance error.
      if (componentInfo.isAbstract()) {
         throw QMLCorePlugin.error("Cannot create abstract component: " + componentInfo);
      }

      // The name is resolved against the current model info so the AST object uses the name
      // visible in this model.
      String qmlName = componentInfo.getQMLName(sModel.getModelInfo());
      IComponent c = perform(arrayValue, index, baseComponentInfo, qmlName, preferInsertionToProperty);
      // Confirms the component built from the AST really resolved to the requested componentInfo
      // and not only to its base.
      WriteUtil.assertComponentToHaveComponentInfo(c, componentInfo);
      return c;
   }

   /**
    * Adds a new {@link ComponentValue} containing an {@link IComponent} of type <code>componentInfo</code> to
    * the given {@link ArrayValue} at <code>index</code> and returns this new {@link IComponent}.
    * 
    * @param arrayValue
    *        the {@link ArrayValue} to add the new {@link IComponent} to
    * @param index
    *        the index of the new {@link IComponentValue} inside the {@link ArrayValue}
    * @param componentInfo
    *        the type of {@link IComponent} that this {@link IComponentValue} should have
    * @return the newly created {@link IComponent} contained in the new {@link IComponentValue}
    * @throws RuntimeException
    *        if write access is denied for the super owner {@link IComponent} of this {@link IComponentValue} or if the
    *         given
    *         <code>componentInfo</code> is not part of the {@link ModelInfo} of this
    *         {@link ISemanticModel}
    */
   public static IComponent perform(ArrayValue arrayValue, int index, IComponentInfo componentInfo) {
      // Defaults to not preferring insertion into the property.
      return perform(arrayValue, index, componentInfo, false);
   }

   /**
    * Adds a new {@link ComponentValue} containing an {@link IComponent} with the QML name
    * <code>customComponentQMLName</code> to the given {@link ArrayValue} at <code>index</code> and returns this new
    * {@link IComponent}.
    * 
    * @param arrayValue
    *        the {@link ArrayValue} to add the new {@link IComponent} to
    * @param index
    *        the index of the new {@link IComponentValue} inside the {@link ArrayValue}
    * @param customComponentQMLName
    *        the QML name of the created component
    * @return the newly created {@link IComponent} contained in the new {@link IComponentValue}
    * @throws RuntimeException
    *        if write access is denied for the super owner {@link IComponent} of this {@link IComponentValue} or if the
    *         {@link ArrayValue} does not allow components
    */
   public static IComponent perform(ArrayValue arrayValue, int index, String customComponentQMLName) {
      // the first base component info allowed in this ArrayValue is used as the base for the new component
      IComponentInfo componentInfoToUseAsBase = arrayValue.getAllowedValueType().getFirstBaseComponentInfo();
      // Without any allowed base component the array cannot hold a component of a custom name.
      if (componentInfoToUseAsBase == null) {
         throw QMLCorePlugin.error("ArrayValue does not allow component: ArrayValue: " + arrayValue);
      }

      return perform(arrayValue, index, componentInfoToUseAsBase, customComponentQMLName, false);
   }

   /**
    * Adds a new {@link ComponentValue} containing an {@link IComponent} with the QML name
    * <code>customComponentQMLName</code> to the given {@link ArrayValue} at <code>index</code> and returns this new
    * {@link IComponent}.
    * 
    * @param arrayValue
    *        the {@link ArrayValue} to add the new {@link IComponent} to
    * @param index
    *        the index of the new {@link IComponentValue} inside the {@link ArrayValue} (thereby increasing the current
    *        size of items inside the {@link ArrayValue} and moving the current {@link IValue} that has this index to
    *        the next index
    * @param componentInfoToUseAsBase
    *        the type of {@link IComponent} that this {@link IComponentValue} should have
    * @param customComponentQMLName
    *        the custom qml name of the created component
    * @param insertToProperty
    *        whether the new AST object should preferably be inserted into the property
    * @return the newly created {@link IComponent} contained in the new {@link IComponentValue}
    * @throws RuntimeException
    *        if write access is denied for the super owner {@link IComponent} of this {@link IComponentValue} or if the
    *         new component has not been created
    */
   private static IComponent perform(ArrayValue arrayValue, int index, IComponentInfo componentInfoToUseAsBase,
      String customComponentQMLName, boolean insertToProperty) {
      // Checks run before any mutation, so a rejected call leaves both the AST and the model
      // unchanged.
      WriteUtil.assertWriteAllowed(SemanticModelUtils.resolveComponentFor(arrayValue));
      WriteUtil.assertIndexInArrayValueCount(arrayValue, index);

      SemanticModel model = arrayValue.getModel();

      // The anchor must be looked up before the insertion, while index still refers to the element
      // that will follow the new one.
      ASTElement beforeElement = WriteUtil.findASTElementForValueAt(arrayValue, index);
      ASTQMLObject createdASTObject = new ASTQMLObject(customComponentQMLName);
      // The AST is changed first so the new object has a unique id that the semantic value can be
      // keyed on.
      WriteUtil.insertIntoArrayValueBeforeASTElement(arrayValue, beforeElement, createdASTObject, insertToProperty);

      ComponentValue newComponentValue =
         new ComponentValue(model, createdASTObject.getUniqueID(), componentInfoToUseAsBase);

      // The new value inherits the array's connection state and is owned by the array itself.
      UpdateComponentValue.updateFromAST(newComponentValue, arrayValue.isConnectedToModel(), arrayValue,
         createdASTObject);

      // Added to the semantic list only after it is fully built from the AST, so the list never
      // holds a half-initialised value.
      WriteUtil.insertToArrayValue(arrayValue, index, newComponentValue);
      WriteUtil.markDirtyHierachyFlagsUpToRoot(arrayValue.getOwner());
      IComponent newComponent = newComponentValue.getComponent();
      // Checked after insertion, so on this error the array already contains the new value.
      if (newComponent == null) {
         throw QMLCorePlugin.error("New component has not been properly created: " + newComponent);
      }
      return newComponent;
   }
}
