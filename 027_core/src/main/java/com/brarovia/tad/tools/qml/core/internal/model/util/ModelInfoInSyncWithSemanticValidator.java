/*
 * Checks that every type descriptor the semantic model refers to belongs to the context's current
 * model info, throwing the plugin error on the first one that does not. The static validate method
 * runs the visitor over the context's model: components are checked against their component info,
 * component values against their allowed component info, enum values against their enum info,
 * reference values against each allowed component info, and array values against the base
 * component infos and enum infos of their allowed value type. Every other visit and leave hook
 * continues without a check.
 */
package com.brarovia.tad.tools.qml.core.internal.model.util;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.model.IArrayValue;
import com.brarovia.tad.tools.qml.core.model.IBlockValue;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentValue;
import com.brarovia.tad.tools.qml.core.model.IEnumInfo;
import com.brarovia.tad.tools.qml.core.model.IEnumValue;
import com.brarovia.tad.tools.qml.core.model.IModel;
import com.brarovia.tad.tools.qml.core.model.IModelVisitor;
import com.brarovia.tad.tools.qml.core.model.IProperty;
import com.brarovia.tad.tools.qml.core.model.IReferenceValue;
import com.brarovia.tad.tools.qml.core.model.ISignal;
import com.brarovia.tad.tools.qml.core.model.ISimpleValue;
import com.brarovia.tad.tools.qml.core.model.IValueType;

public final class ModelInfoInSyncWithSemanticValidator implements IModelVisitor {
  private final IQMLModelContext context;

  private ModelInfoInSyncWithSemanticValidator(IQMLModelContext context) {
    this.context = context;
  }

  @Override
  public boolean optionVisitDefaultPropertyAsLastOne() {
    // Visiting order does not change whether validation fails, since any failing atom throws
    // wherever it is met; it only changes which failure is reported first.
    return false;
  }

  @Override
  public State visit(IModel model) {
    return State.CONTINUE;
  }

  @Override
  public State visit(IComponent component) {
    final IComponentInfo componentInfo = component.getComponentInfo();

    // Membership is decided by the model info's hasComponentInfo; a miss aborts the whole walk
    // with an exception naming both the info and the atom.
    if (!context.getModelInfo().hasComponentInfo(componentInfo)) {
      throw QMLCorePlugin.error("Component has ComponentInfo that is not held in actual ModelInfo: ComponentInfo: " + componentInfo +
          " Component: " + component);
    }

    return State.CONTINUE;
  }

  @Override
  public State visit(IProperty property) {
    return State.CONTINUE;
  }

  @Override
  public State visit(ISignal signal) {
    return State.CONTINUE;
  }

  @Override
  public State visit(IArrayValue arrayValue) {
    checkIsValidValueType(context, arrayValue.getAllowedValueType());
    return State.CONTINUE;
  }

  @Override
  public State visit(IBlockValue blockValue) {
    return State.CONTINUE;
  }

  @Override
  public State visit(IComponentValue componentValue) {
    final IComponentInfo componentInfo = componentValue.getAllowedComponentInfo();

    if (!context.getModelInfo().hasComponentInfo(componentInfo)) {
      throw QMLCorePlugin.error("ComponentValue has ComponentInfo that is not held in actual ModelInfo: ComponentInfo: " + componentInfo +
          " ComponentValue: " + componentValue);
    }

    return State.CONTINUE;
  }

  @Override
  public State visit(IEnumValue enumValue) {
    final IEnumInfo eInfo = enumValue.getEnumInfo();

    if (!isValidEnumInfo(context, eInfo)) {
      throw QMLCorePlugin.error("EnumValue has EnumInfo that is not held in actual ModelInfo: " + eInfo);
    }

    return State.CONTINUE;
  }

  @Override
  public State visit(IReferenceValue referenceValue) {
    // An empty allowed list passes with no check; otherwise the first info missing from the model
    // info throws.
    for (final IComponentInfo componentInfo : referenceValue.getAllowedComponentInfoList()) {
      if (!context.getModelInfo().hasComponentInfo(componentInfo)) {
        throw QMLCorePlugin.error("ReferenceValue has ComponentInfo that is not held in actual ModelInfo: ComponentInfo: " + componentInfo +
          " ReferenceValue: " + referenceValue);
      }
    }

    return State.CONTINUE;
  }

  @Override
  public State visit(ISimpleValue simpleValue) {
    return State.CONTINUE;
  }

  @Override
  public State leave(IModel model) {
    return State.CONTINUE;
  }

  @Override
  public State leave(IComponent component) {
    return State.CONTINUE;
  }

  @Override
  public State leave(IProperty property) {
    return State.CONTINUE;
  }

  @Override
  public State leave(ISignal signal) {
    return State.CONTINUE;
  }

  @Override
  public State leave(IArrayValue arrayValue) {
    return State.CONTINUE;
  }

  @Override
  public State leave(IComponentValue componentValue) {
    return State.CONTINUE;
  }

  /**
   * Uses List.contains, so membership follows the enum info's equals; checkIsValidValueType and
   * visit(IEnumValue) both rely on this test.
   */
  public static boolean isValidEnumInfo(IQMLModelContext context, IEnumInfo enumInfo) {
    return context.getModelInfo().getEnumInfoList().contains(enumInfo);
  }

  /**
   * Returns normally only when no visited atom refers to an info missing from the context's model
   * info.
   */
  public static void validate(IQMLModelContext context) {
    context.getModel().accept(new ModelInfoInSyncWithSemanticValidator(context));
  }

  /**
   * Component infos are all checked before any enum info, so when both kinds are missing the error
   * names a component info; an empty list on either side checks nothing.
   */
  private static void checkIsValidValueType(IQMLModelContext context, IValueType valueType) {
    for (final IComponentInfo componentInfo : valueType.getBaseComponentInfoList()) {
      if (!context.getModelInfo().hasComponentInfo(componentInfo)) {
        throw QMLCorePlugin.error("ValueType has ComponentInfo that is not held in actual ModelInfo: " + componentInfo + " ValueType: " + valueType);
      }
    }

    for (final IEnumInfo enumInfo : valueType.getEnumInfoList()) {
      if (!isValidEnumInfo(context, enumInfo)) {
        throw QMLCorePlugin.error("EnumInfo is not held in actual ModelInfo: " + enumInfo);
      }
    }
  }
}
