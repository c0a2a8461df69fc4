package com.brarovia.tad.tools.qml.core.model;

import com.brarovia.tad.tools.qml.core.internal.model.semantic.ValueTypeDesc;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;

/**
 * Info has to be set up before the model is set up.
 */
public interface IModelInfo {

	/**
	 * Maps each module name to its imported version string.
	 */
	Map<String, String> getRevisionMap();
	
    Set<ILibraryInfo> getLibraryInfoSet();

    List<IComponentInfo> getComponentInfoList();

	/**
	 * @param componentInfo {@link IComponentInfo} instance, must not be null
	 * @return <code>true</code> if the {@link IComponentInfo} instance is known to the model.
	 */
	boolean hasComponentInfo(IComponentInfo componentInfo);

	/**
	 * The method can be used to determine if an {@link IComponentInfo} instance should be
	 * shown as regular component in the user interface or if it is an internal component
	 * that should be hidden. See also {@link #hasComponentInfo(IComponentInfo)}.
	 *
	 * @return <code>true</code> if the component info should be shown to the user, <code>false</code> means it shall be considered being an internal component
	 */
	boolean isVisibleComponentInfo(IComponentInfo componentInfo);

    /**
     * All enums known to this model info.
     */
    List<IEnumInfo> getEnumInfoList();

    /**
     * @return A list of all attached (grouped) properties or an empty list
     */
    List<IPropertyInfo> getAttachedPropertyInfoList();

    /**
     * @return A list of all context properties or an empty list
     */
    List<IPropertyInfo> getContextPropertyInfoList();

    /**
     * @return A list of all context invokables or an empty list
     */
    List<IInvokableInfo> getContextInvokableInfoList();

    /**
     * The OrNull variants return null when nothing matches; the plain variants do not document a
     * null result.
     */
    IEnumInfo getEnumInfoForEnumID(String enumID);
    IEnumInfo getEnumInfoOrNullForEnumID(String enumID);

    /**
     * Component lookup by id; prefer the OrNull variant when a miss is expected.
     */
    IComponentInfo getComponentInfoForComponentID(String componentID);
	IComponentInfo getComponentInfoOrNullForComponentID(String componentID);

	/**
	 * Looks a component info up by its QML name; returns null on a miss.
	 */
	IComponentInfo getComponentInfoOrNullForQMLName(String qmlName);

	/**
	 * Returns the component info backed by the given QML file, or null.
	 */
	IComponentInfo getComponentInfoOrNullForFile(IFile file);
	
	/**
	 * The returned QML name is the complete qualified type including full module version such as "TimePicker 1.0"
     */
    String getQMLNameForComponentInfo(IComponentInfo componentInfo);

    /**
     * The palette categories for the current project.
     *
     */
    List<? extends IPaletteCategoryInfo> getPaletteCategoryList();

    /**
     * Gives access to the available palette items of a category.
     */
    List<? extends IPaletteItemInfo> getPaletteItemList(IPaletteCategoryInfo category);

	/**
	 * Including custom palette items
	 *
	 * @return the info or <code>null</code> if no such paletteItemID is available
	 */
	IPaletteItemInfo getPaletteItemOrNullFor(PaletteItemID paletteItemID);

    /**
     * @return the IComponentInfo object that represents Qt's QObject class.
     */
    IComponentInfo getQObjectComponentInfo();

	/**
	 * Base info used as the type of root components.
	 */
	IComponentInfo getRootBaseComponentInfo();

	/**
	 * Builds the value type for a parsed type description.
	 */
	IValueType getValueType(ValueTypeDesc typeDesc);

	/**
	 * Resolves a type name written in QML to a value type.
	 */
	IValueType resolveType(String type);

	/**
	 * Lists the components that may be assigned to a value of the given type.
	 */
	List<IComponentInfo> getPossibleComponentInfoList(IValueType valueType);

	/**
	 * @return A collection of all asset locations
	 */
	Collection<IAssetLocation> getAllAssetLocations();

	/**
	 * The parameter name shows that an empty string is an accepted argument.
	 */
	boolean isWhitelisted(String qmlNameOrEmptyString);

	/**
	 * Registry that turns value types and component infos into ITypeInfo objects.
	 */
	ITypeInfoRegistry getTypeRegistry();

}
