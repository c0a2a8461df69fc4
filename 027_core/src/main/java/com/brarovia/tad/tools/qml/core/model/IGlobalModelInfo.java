package com.brarovia.tad.tools.qml.core.model;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Type information gathered across libraries. Each query can be narrowed by a Context.
 */
public interface IGlobalModelInfo {


	/**
	 * @return A map of module names to version string such as "QtQuick" -> "2.1"
	 */
	Map<String, String> getRevisionMap();

	/**
	 * @return The info objects for each imported library
	 */
	Set<ILibraryInfo> getLibraryInfoSet();


	/**
	 * @param context The context can restrict (but does not need to) which components should be included
	 * @return A list of component infos
	 */
	List<IComponentInfo> getComponentInfoList(Context context);

	/**
	 * @param context The context can restrict (but does not need to) which components should be included
	 * @return A list of all minimal infos for all known enums (see {@link IEnumInfo} for details) or empty
	 */
	List<IEnumInfo> getEnumInfoList(Context context);


	/**
	 * @param context The context can restrict (but does not need to) which enums should be included
	 * @return An IEnumInfo object or <code>null</code> if not found
	 */
	IEnumInfo getEnumInfoOrNullForEnumID(Context context, String enumID);

	/**
	 * @param context The context can restrict (but does not need to) which component should be included
	 * @return An IComponentInfo object or <code>null</code> if not found
	 */
	IComponentInfo getComponentInfoOrNullForComponentID(Context context, String componentID);


	/**
	 * Info for the QObject base type.
	 */
	IComponentInfo getQObjectComponentInfo();

	/**
	 * Marker type; implementations decide how far a context narrows the results.
	 */
	interface Context {
	}

}
