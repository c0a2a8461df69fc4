/*
 * Palette entry that binds a PaletteItemID to one non-abstract component info and takes its
 * display description, icon and template object name from that component. The code template is
 * "QML." followed by the component's QML name in the given model, so the same item can give
 * different templates under different models. It carries no asset: getAssetLocation always returns
 * the shared NO_ASSET location.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.model.IAssetLocation;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IDisplayDesc;
import com.brarovia.tad.tools.qml.core.model.IDisplayIconDesc;
import com.brarovia.tad.tools.qml.core.model.IModelInfo;
import com.brarovia.tad.tools.qml.core.model.IPaletteItemInfo;
import com.brarovia.tad.tools.qml.core.model.PaletteItemID;

import java.net.URI;

import org.eclipse.core.resources.IFile;

public class PaletteItemInfo implements IPaletteItemInfo {
	
	private final PaletteItemID paletteItemID;
	private final IComponentInfo componentInfo;
	
	/**
	 * Shared placeholder whose file and URI accessors throw, so callers must check getAssetType
	 * for NO_ASSET before asking for either.
	 */
	static final IAssetLocation NO_ASSET = new IAssetLocation() {

		@Override
		public Type getAssetType() {
			return Type.NO_ASSET;
		}

		@Override
		public IFile getFile() {
			throw QMLCorePlugin.error("No asset");
		}

		@Override
		public URI getAssetURI() {
			throw QMLCorePlugin.error("No asset");
		}
	};
	
	/**
	 * Fields are assigned before the check, which throws for abstract components; a null
	 * componentInfo fails at the isAbstract call.
	 */
	public PaletteItemInfo(final PaletteItemID paletteItemID, final IComponentInfo componentInfo) {
		this.paletteItemID = paletteItemID;
		this.componentInfo = componentInfo;
		if (componentInfo.isAbstract()) {
			throw QMLCorePlugin.error("Cannot create PaletteItemInfo for abstract ComponentInfo: " + componentInfo);
		}
	}
	
	@Override
	public PaletteItemID getPaletteItemID() {
		return paletteItemID;
	}
	
	@Override
	public IDisplayDesc getDisplayDesc() {
		return componentInfo.getDisplayDesc();
	}
	
	@Override
	public IDisplayIconDesc getDisplayIconDesc() {
		return componentInfo.getDisplayIconDesc();
	}
	
	@Override
	public void createBody(final IComponent component) {
	}

	@Override
	public String getCodeTemplate(IModelInfo mInfo) {
		// E.g. a component whose QML name in mInfo is "Button" yields "QML.Button".
		return "QML." + getCodeTemplateObjectName(mInfo);
	}

	@Override
	public String getCodeTemplateObjectName(IModelInfo mInfo) {
		return componentInfo.getQMLName(mInfo);
	}
	
	@Override
	public IComponentInfo getRootComponentInfo() {
		return componentInfo;
	}
	
	@Override
	public String toString() {
		return componentInfo.toString();
	}
	
	@Override
	public IAssetLocation getAssetLocation() {
		// ModelInfo.getAllAssetLocations collects this placeholder once for every such item it
		// lists.
		return NO_ASSET;
	}
}
