/*
 * Models a QML object that declares its own properties, signals or functions as a component
 * derived from one super component. The analyzer builds it, adds custom members with
 * createProperty, createSignal and createInvokable, then calls complete() once, and any create
 * call after that throws. Most queries delegate to the super component, while member lists combine
 * the custom members, placed first, with the inherited ones. Lookups by name prefer inherited
 * members, whereas index lookups count the custom members first.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.AbstractInvokableInfo;
import com.brarovia.tad.tools.qml.core.internal.model.AbstractSignalInfo;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.DisplayDesc;
import com.brarovia.tad.tools.qml.core.model.IAssetLocation;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IBaseComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IDisplayDesc;
import com.brarovia.tad.tools.qml.core.model.IDisplayIconDesc;
import com.brarovia.tad.tools.qml.core.model.IInvokableInfo;
import com.brarovia.tad.tools.qml.core.model.IModelInfo;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.ISignalInfo;
import com.brarovia.tad.tools.qml.core.model.ISlotInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfo;
import com.brarovia.tad.tools.qml.core.model.IValueType;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;
import com.brarovia.tad.tools.qml.parser.ast.ASTList;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTParameter;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLFunction;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLProperty;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLSignal;
import com.brarovia.tad.tools.qml.parser.ast.ASTSimpleName;
import com.brarovia.tad.tools.qml.parser.ast.ASTUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;

public final class AnonymousComponentInfo implements IBaseComponentInfo
{
  private final String compID;
  private final IComponentInfo superComponent;
  private final IDisplayDesc displayDesc;
  /**
   * Before complete() these hold only custom members, or null when none were added; afterwards
   * they hold the custom members followed by the super component's.
   */
  private List<IPropertyInfo> properties = null;
  /**
   * Counts of custom entries, used to limit name searches and to offset inherited indexes; each
   * property adds one entry to both counts.
   */
  private int customPropNum = 0;
  private List<ISignalInfo> signals = null;
  private int customSignalNum = 0;
  private List<IInvokableInfo> invokables = null;
  private boolean isCompleted = false;

  /**
   * The ID is stored as given; qmlObj is read only for its object ID and block comment, which form
   * the description.
   */
  AnonymousComponentInfo(String compID, ASTQMLObject qmlObj, IComponentInfo superComponent)
  {
    this.compID = compID;
    this.superComponent = superComponent;

    // Use the object's block comment as description, if there is one
    final String comment = ASTUtils.getResolvedBlockCommentForElement(qmlObj);
    // An empty comment leaves displayDesc null, so getDisplayDesc falls back to the super
    // component's description.
    displayDesc = comment.isEmpty() ? null : new DisplayDesc(qmlObj.getObjectID().getID(), "", comment);
  }

  //
  // IAtomInfo
  //
  public Kind getKind()
  {
    return IAtomInfo.Kind.ANONYMOUS_COMP_INFO;
  }

  //
  // IBaseComponentInfo
  //
  public String getComponentID()
  {
    return compID;
  }

  public IDisplayDesc getDisplayDesc()
  {
    return (displayDesc != null) ? displayDesc : superComponent.getDisplayDesc();
  }

  public String getDeprecatedDescription()
  {
    return null;
  }

  public IDisplayIconDesc getDisplayIconDesc()
  {
    return superComponent.getDisplayIconDesc();
  }

  public List<IComponentInfo> getSuperComponentInfoList()
  {
    // Always a one-element list, because an anonymous component has exactly one super component.
    return Collections.singletonList(superComponent);
  }

  public boolean isAbstract()
  {
    return false;
  }

  public String getQMLName(IModelInfo modelInfo)
  {
    return superComponent.getQMLName(modelInfo);
  }

  public String getCPPClassName()
  {
    return null;
  }

  public IPropertyInfo getDefaultPropertyInfo()
  {
    return superComponent.getDefaultPropertyInfo();
  }

  /**
   * Returns null if read before complete() when no custom property was added, and the custom-only
   * list until complete() runs; signals and invokables behave the same.
   */
  public List<IPropertyInfo> getPropertyInfoList()
  {
    return properties;
  }

  public List<ISignalInfo> getSignalInfoList()
  {
    return signals;
  }

  public List<ISlotInfo> getSlotInfoList()
  {
    return superComponent.getSlotInfoList();
  }

  public List<IInvokableInfo> getInvokableInfoList()
  {
    return invokables;
  }

  public IPropertyInfo getPropertyInfoOrNullFor(String propertyID)
  {
    // Inherited properties are looked up first; custom properties are
    // only consulted when the super component has no property of that name.
    IPropertyInfo pInfo;
    if ((pInfo = superComponent.getPropertyInfoOrNullFor(propertyID)) == null)
    {
      // Only the first customPropNum entries are scanned, which are the custom ones both before
      // and after complete(); without a break, the last duplicate name wins.
      for (int i = 0; i < customPropNum; i++) {
        if (properties.get(i).getPropertyID().equals(propertyID)) {
          pInfo = properties.get(i);
        }
      }
    }
    return pInfo;
  }

  public ISignalInfo getSignalInfoOrNullFor(String signalID)
  {
    // As with properties, inherited signals are looked up before custom ones
    ISignalInfo sInfo;
    if ((sInfo = superComponent.getSignalInfoOrNullFor(signalID)) == null)
    {
      // Here the first custom signal with the name wins.
      for (int i = 0; i < customSignalNum; i++) {
        if (signals.get(i).getSignalID().equals(signalID)) {
          sInfo = signals.get(i);
          break;
        }
      }
    }
    return sInfo;
  }

  /**
   * Custom properties occupy indexes 0 to customPropNum-1, so an inherited index is shifted: with
   * two custom properties and an inherited index of 3, the result is 5.
   */
  public int getPropertyIndexForPropertyID(String propertyID)
  {
    for (int i = 0; i < customPropNum; i++) {
      if (properties.get(i).getPropertyID().equals(propertyID)) {
        return i;
      }
    }
    // We put custom properties first in the list
    return superComponent.getPropertyIndexForPropertyID(propertyID) + customPropNum;
  }

  public int getSignalIndexForSignalID(String signalID)
  {
    for (int i = 0; i < customSignalNum; i++) {
      if (signals.get(i).getSignalID().equals(signalID)) {
        return i;
      }
    }
    // We put custom signals first in the list
    return superComponent.getSignalIndexForSignalID(signalID) + customSignalNum;
  }

  public boolean isOrIsDerivedFrom(IComponentInfo baseComponentInfo)
  {
    return superComponent.isOrIsDerivedFrom(baseComponentInfo);
  }

  public boolean isOrIsDerivedFrom(List<? extends IComponentInfo> baseComponentInfoList)
  {
    return superComponent.isOrIsDerivedFrom(baseComponentInfoList);
  }

  public <T> T adapt(Class<T> clazz)
  {
    return superComponent.adapt(clazz);
  }

  //
  // Model editing
  //
  void createProperty(IFile file, QMLSemantics semantics, ASTQMLProperty qmlProp)
  {
    // Adding members is only valid before complete(), which freezes the lists.
    if (isCompleted) {
      throw QMLCorePlugin.error("Anonymous component info is already finalized");
    }
    // Properties lacking a type or a name are skipped silently, adding neither a property nor its
    // signal.
    if ((qmlProp != null) && (qmlProp.getPropertyType() != null) && (qmlProp.getPropertyName() != null))
    {
      if (properties == null)
        properties = new ArrayList<>(4);
      properties.add(
        new CustomProperty(file, semantics, qmlProp, new DisplayDesc(qmlProp.getPropertyName().getID(), "", ASTUtils.getResolvedBlockCommentForElement(qmlProp))));
      customPropNum++;

      // For every property, a <property-name>Changed signal is automatically generated
      if (signals == null)
        signals = new ArrayList<>(4);
      final ASTName sigElem = qmlProp.getPropertyName();
      // For a property named count this yields the signal ID countChanged, with no parameters and
      // no description.
      final String signalID = sigElem.getID() + "Changed";
      signals.add(new CustomSignal(sigElem, signalID, TypeUtil.immutableList(new String[0]), null));
      customSignalNum++;
    }
  }

  /**
   * Appends a declared signal with its parameter names and block comment; a signal without a name
   * is ignored.
   */
  void createSignal(QMLSemantics semantics, ASTQMLSignal qmlSignal)
  {
    if (isCompleted) {
      throw QMLCorePlugin.error("Anonymous component info is already finalized");
    }
    if ((qmlSignal != null) && (qmlSignal.getName() != null))
    {
      if (signals == null)
        signals = new ArrayList<>(4);
      final ASTName sigNameElem = qmlSignal.getName();
      final String sigID = sigNameElem.getID();
      signals.add(new CustomSignal(sigNameElem, sigID, buildParams(qmlSignal), new DisplayDesc(sigID, "", ASTUtils.getResolvedBlockCommentForElement(qmlSignal))));
      customSignalNum++;
    }
  }

  /**
   * Unlike properties and signals, invokables keep no count, since no lookup scans them by name or
   * index.
   */
  void createInvokable(QMLSemantics semantics, ASTQMLFunction qmlFunction)
  {
    if (isCompleted) {
      throw QMLCorePlugin.error("Anonymous component info is already finalized");
    }
    if ((qmlFunction != null) && (qmlFunction.getName() != null))
    {
      if (invokables == null)
        invokables = new ArrayList<>(4);
      invokables.add(new CustomInvokable(qmlFunction, new DisplayDesc(qmlFunction.getName().getID(), "", ASTUtils.getResolvedBlockCommentForElement(qmlFunction))));
    }
  }

  /**
   * Merges custom and inherited members and freezes the object; it must be called exactly once,
   * after all create calls.
   */
  void complete()
  {
    if (isCompleted) {
      throw QMLCorePlugin.error("The anonymous component info has been finalized already");
    }

    // With no custom entries the super component's list is reused directly; otherwise an immutable
    // list holds the custom entries followed by the inherited ones, matching the index offsets
    // above.
    properties = (properties == null) ? superComponent.getPropertyInfoList() : TypeUtil.immutableList(properties, superComponent.getPropertyInfoList(), IPropertyInfo.class);
    signals = (signals == null) ? superComponent.getSignalInfoList() : TypeUtil.immutableList(signals, superComponent.getSignalInfoList(), ISignalInfo.class);
    invokables = (invokables == null) ? superComponent.getInvokableInfoList() : TypeUtil.immutableList(invokables, superComponent.getInvokableInfoList(), IInvokableInfo.class);

    isCompleted = true;
  }

  //
  // Helper classes
  //
  private final class CustomProperty implements IPropertyInfo, IDisplayDesc
  {
    /**
     * Describes a property declared on the anonymous object; it serves as its own display
     * description, taking the name from the property and the texts from the comment-based
     * description.
     */
    private final String propName;
    private final IValueType valueType;
    private final ITypeInfo typeInfo;
    private final IFile file;
    private final int offset;
    private final IDisplayDesc propertyDisplayDesc;

    CustomProperty(IFile file, QMLSemantics semantics, ASTQMLProperty qmlProp, IDisplayDesc displayDec)
    {
      final ASTName astPropName = qmlProp.getPropertyName();
      propName = astPropName.getID();

      final ASTSimpleName typeElem = qmlProp.getPropertyType();
      if (typeElem != null) {
        final String typeID = typeElem.getID();
        // The value type comes from the model info and the type info from the repository's QML
        // domain, both looked up by the declared type name.
        valueType = semantics.getModelInfo().resolveType(typeID);
        typeInfo = semantics.getTypeRepository().getType(ITypeInfo.Domain.QML, typeID);
      } else {
        valueType = null;
        typeInfo = null;
      }
      this.file = file;
      // The declaration link starts at the property name and spans its length, as built in
      // getDeclaration.
      this.offset = astPropName.getStartCharIndex();
      this.propertyDisplayDesc = displayDec;
    }

    //
    // IAtomInfo
    //
    public IAtomInfo.Kind getKind()
    {
      return IAtomInfo.Kind.PROPERTY_INFO;
    }

    //
    // IPropertyInfo
    //
    public String getPropertyID()
    {
      return propName;
    }

    public IDisplayDesc getDisplayDesc()
    {
      // Returning itself makes getDisplayName report the property name while the short and long
      // texts come from propertyDisplayDesc.
      return this;
    }

    public String getDeprecatedDescription()
    {
      return null;
    }

    public String getQMLName()
    {
      return propName;
    }

    public boolean isGroupedProperty()
    {
      return false;
    }

    public IPropertyInfo getGroupedPropertyInfo()
    {
      return null;
    }

    public IBaseComponentInfo getDeclaringComponent()
    {
      return AnonymousComponentInfo.this;
    }

    public boolean isArray()
    {
      return false;
    }

    public IValueType getValueType()
    {
      return valueType;
    }

    public ITypeInfo getTypeInfo()
    {
      // Unknown types are treated like primitive types and yield a null type info
      return ((typeInfo != null) && !typeInfo.isUnknown()) ? typeInfo : null;
    }

    public boolean isReadable()
    {
      return true;
    }

    public Writable isWritable()
    {
      // Assume all properties are writable.
      return Writable.YES;
    }

    //
    // IDisplayDesc
    //
    public String getDisplayName()
    {
      return propName;
    }

    public String getShortDesc()
    {
      // propertyDisplayDesc is never null when built by createProperty, which always passes a
      // DisplayDesc.
      return propertyDisplayDesc.getShortDesc();
    }

    public String getLongDesc()
    {
      return propertyDisplayDesc.getLongDesc();
    }

    public boolean isFinal()
    {
      return false;
    }

    public IAtomInfo.ILink getDeclaration()
    {
      return new QMLElementLink(file, offset, propName.length());
    }
  }

  /**
   * Collects parameter names in declaration order; an unnamed parameter becomes an empty string so
   * positions stay aligned, and a missing list gives an empty result.
   */
  protected static List<String> buildParams(ASTQMLSignal qmlSignal)
  {
    final ASTList<ASTParameter> paramList = qmlSignal.getParameters();
    final String[] params = new String[(paramList != null) ? paramList.size() : 0];
    for (int i = 0; i < params.length; i++) {
      final ASTSimpleName pName = paramList.get(i).getParamName();
      params[i] = (pName != null) ? pName.getID() : "";
    }
    return TypeUtil.immutableList(params);
  }

  /**
   * Same as above for functions, whose parameter list entries are the names themselves.
   */
  protected static List<String> buildParams(ASTQMLFunction qmlFunction)
  {
    final ASTList<ASTSimpleName> paramList = qmlFunction.getParameterList();
    final String[] params = new String[(paramList != null) ? paramList.size() : 0];
    for (int i = 0; i < params.length; i++) {
      params[i] = paramList.get(i).getID();
    }
    return TypeUtil.immutableList(params);
  }

  /**
   * Signal belonging to this component; its handler name is derived from the signal ID by Utils.
   */
  private final class CustomSignal extends AbstractSignalInfo
  {
    CustomSignal(ASTName signalElem,
                 String signalID,
                 List<String> params,
                 IDisplayDesc displayDesc)
    {
      super(signalID,
            displayDesc,
            null,
            Utils.getSignalHandlerName(signalID),
            signalID,
            params,
            signalID,
            null,
            null,
            null);
      setComponentInfo(AnonymousComponentInfo.this);

      // The link has no file and its length is stop minus start: a name starting at 10 and
      // stopping at 15 gives length 5.
      location = new QMLElementLink(null,
                                    (int)signalElem.getStartCharIndex(),
                                    (int)signalElem.getStopCharIndex() - (int)signalElem.getStartCharIndex());
    }
  }

  /**
   * Function declared on the anonymous object, linked to this component and located at the
   * function name like CustomSignal.
   */
  private final class CustomInvokable extends AbstractInvokableInfo
  {
    CustomInvokable(ASTQMLFunction qmlFunction, IDisplayDesc displayDec)
    {
      super(qmlFunction.getName().getID(),
            displayDec,
            null,
            AnonymousComponentInfo.buildParams(qmlFunction),
            false);
      setComponentInfo(AnonymousComponentInfo.this);
      final ASTSimpleName name = qmlFunction.getName();
      location = new QMLElementLink(null,
                                    (int)name.getStartCharIndex(),
                                    (int)name.getStopCharIndex() - (int)name.getStartCharIndex());
    }

  }

  @Override
  public IAssetLocation getAssetLocation() {
    // Asset location and declaration are those of the super component, not of the anonymous
    // object.
    return superComponent.getAssetLocation();
  }

  @Override
  public ILink getDeclaration() {
    return superComponent.getDeclaration();
  }


}
