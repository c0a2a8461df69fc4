/*
 * Base for value types that accept nothing by default: each list getter returns a shared empty
 * list, each lookup returns null and each check returns false, so a subclass overrides only the
 * cases it permits.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import com.brarovia.tad.tools.qml.core.model.IBaseComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IEnumInfo;
import com.brarovia.tad.tools.qml.core.model.IValueType;
import com.brarovia.tad.tools.qml.core.model.SimpleValueKind;

import java.util.ArrayList;
import java.util.List;

abstract class AbstractValueType implements IValueType
{
  /**
   * These lists are static, so every instance of every subclass returns the same three list
   * objects.
   */
  private static final List<IComponentInfo> EMPTY_COMPONENT_LIST = new ArrayList<>(0);
  private static final List<IEnumInfo> EMPTY_ENUM_LIST = new ArrayList<>(0);
  private static final List<SimpleValueKind> EMPTY_KIND_LIST = new ArrayList<>(0);

  public List<IComponentInfo> getBaseComponentInfoList() {
    return EMPTY_COMPONENT_LIST;
  }

  public List<IEnumInfo> getEnumInfoList() {
    return EMPTY_ENUM_LIST;
  }

  public List<SimpleValueKind> getSimpleValueKindList() {
    return EMPTY_KIND_LIST;
  }

  public IComponentInfo getFirstBaseComponentInfo() {
    return null;
  }

  /**
   * The default answers reject every component, enum, reference and simple value kind.
   */
  public IComponentInfo getFirstMatchingBaseComponentInfo(IBaseComponentInfo componentInfo) {
    return null;
  }

  public boolean isComponentInfoAllowed(IBaseComponentInfo componentInfo) {
    return false;
  }

  public boolean isEnumInfoAllowed(IEnumInfo enumInfo) {
    return false;
  }

  public boolean isReferenceAllowed() {
    return false;
  }

  public boolean isSimpleValueAllowed(SimpleValueKind simpleValueKind) {
    return false;
  }

  /**
   * By default no kind name is recognized.
   */
  public SimpleValueKind getSimpleValueKind(String kind) {
    return null;
  }
}
