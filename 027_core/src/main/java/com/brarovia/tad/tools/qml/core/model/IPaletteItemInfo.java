package com.brarovia.tad.tools.qml.core.model;

/**
 * One entry in the palette that can be inserted into a model.
 */
public interface IPaletteItemInfo {

	PaletteItemID getPaletteItemID();

	IDisplayDesc getDisplayDesc();

	IDisplayIconDesc getDisplayIconDesc();

	/**
	 * The qml code template for this palette item. This is optional, may be null.
	 */
	String getCodeTemplate(IModelInfo modelInfo);

	/**
	 * @return the id that marks the place to insert the object name in the code template. Or empty
	 */
	String getCodeTemplateObjectName(IModelInfo modelInfo);

	/**
	 * @return {@link IComponentInfo} or <code>null</code> for template palette items
	 */
	IComponentInfo getRootComponentInfo();

	/**
	 * Fills a newly created component with this item's content.
	 */
	void createBody(IComponent component);

	/**
	 * Asset location this palette item comes from.
	 */
	IAssetLocation getAssetLocation();
}
