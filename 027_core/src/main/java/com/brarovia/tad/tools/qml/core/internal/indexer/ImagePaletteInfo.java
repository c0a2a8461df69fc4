/*
 * Palette entry for one workspace image file, acting as its own display descriptor, icon
 * descriptor and asset location by returning itself from those getters. The palette id comes from
 * the file and the display name is the file name. Inserting the entry sets the new component's
 * imageSource property to the asset URI as a URL value. No code template or object name is
 * offered, and the icons are the generic unknown-component images in three sizes; COMPARATOR
 * orders palette entries by display name, ignoring case.
 */
package com.brarovia.tad.tools.qml.core.internal.indexer;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.model.IAssetLocation;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IDisplayDesc;
import com.brarovia.tad.tools.qml.core.model.IDisplayIconDesc;
import com.brarovia.tad.tools.qml.core.model.IModelInfo;
import com.brarovia.tad.tools.qml.core.model.IPaletteItemInfo;
import com.brarovia.tad.tools.qml.core.model.IProperty;
import com.brarovia.tad.tools.qml.core.model.PaletteItemID;
import com.brarovia.tad.tools.qml.core.model.SimpleValueKind;

import java.net.URI;
import java.util.Comparator;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.graphics.Image;

final class ImagePaletteInfo implements IPaletteItemInfo, IDisplayDesc, IDisplayIconDesc, IAssetLocation {
	private final PaletteItemID	paletteItemID;
	private final IFile			file;
	private final IComponentInfo	info;
	private final URI			assetURI;

	ImagePaletteInfo(IFile file, IComponentInfo info, URI assetURI) {
		this.file = file;
		// The id is derived from the workspace file once, at construction.
		this.paletteItemID = PaletteItemID.createFromWorkspaceFile(file);
		this.info = info;
		this.assetURI = assetURI;
	}

	@Override
	public PaletteItemID getPaletteItemID() {
		return paletteItemID;
	}

	@Override
	public IDisplayDesc getDisplayDesc() {
		return this;
	}

	@Override
	public IDisplayIconDesc getDisplayIconDesc() {
		return this;
	}

	@Override
	public String getCodeTemplate(IModelInfo mInfo) {
		// No template text is given, whatever model info is passed.
		return null;
	}
	
	@Override
	public String getCodeTemplateObjectName(IModelInfo mInfo) {
		return null;
	}
	
	@Override
	public IComponentInfo getRootComponentInfo() {
		return info;
	}

	@Override
	public Image getImage(boolean large) {
		// large selects the -64 icon and otherwise the -16 one; the -32 icon is reached only
		// through getMediumImage.
		return large ? getLargeImage() : getSmallImage();
	}

	@Override
	public Image getSmallImage() {
		return QMLCorePlugin.getImage("icons/component-unknown-16.png"); //$NON-NLS-1$
	}

	@Override
	public Image getMediumImage() {
		return QMLCorePlugin.getImage("icons/component-unknown-32.png"); //$NON-NLS-1$
	}

	@Override
	public Image getLargeImage() {
		return QMLCorePlugin.getImage("icons/component-unknown-64.png"); //$NON-NLS-1$
	}

	@Override
	public String getDisplayName() {
		return file.getName();
	}

	@Override
	public String getShortDesc() {
		return "Image located at " + assetURI;
	}

	@Override
	public String getLongDesc() {
		// The long description is always empty.
		return "";
	}

	@Override
	public void createBody(IComponent component) {
		// The asset URI's string form becomes the URL value of the component's imageSource
		// property.
		IProperty property = component.getPropertyFor("imageSource"); //$NON-NLS-1$
		property.setSimpleValue(SimpleValueKind.URL, assetURI.toString());
	}
	
    static final Comparator<IPaletteItemInfo> COMPARATOR = new Comparator<IPaletteItemInfo>()
    {
        @Override
        public int compare(IPaletteItemInfo i1, IPaletteItemInfo i2)
        {
            // If either entry lacks an item, descriptor or name, the pair compares equal, e.g. a
            // nameless entry against "a.png" gives 0; otherwise "B.png" sorts after "a.png"
            // because case is ignored.
            String n1 = getSafeDisplayName(i1);
            String n2 = getSafeDisplayName(i2);

            if (n1 != null && n2 != null)
            {
                return i1.getDisplayDesc().getDisplayName().compareToIgnoreCase(i2.getDisplayDesc().getDisplayName());
            }
            return 0;
        }
    };
    
    /**
     * Follows item, descriptor and name in turn, returning null at the first missing link.
     */
    private static String getSafeDisplayName(IPaletteItemInfo pii)
    {
        if (pii == null)
        {
            return null;
        }
        IDisplayDesc dd = pii.getDisplayDesc();
        if (dd == null)
        {
            return null;
        }
        String s = dd.getDisplayName();
        if (s == null)
        {
            return null;
        }
        return s;       
    }
	

    // IAssetLocation support -------------------------------------------------

	@Override
	public URI getAssetURI() {
		// The location reports the same URI and file as the entry and is always typed IMAGE.
		return this.assetURI;
	}

	@Override
	public IAssetLocation getAssetLocation() {
		return this;
	}

	@Override
	public IAssetLocation.Type getAssetType() {
		return IAssetLocation.Type.IMAGE;
	}		

	@Override
	public IFile getFile() {
		return this.file;
	}
}
