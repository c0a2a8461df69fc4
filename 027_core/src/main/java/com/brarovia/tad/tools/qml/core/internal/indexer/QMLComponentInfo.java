/*
 * Describes a QML component declared in a workspace QML file, built from parsed file descriptors
 * and finished later by resolve. The constructor wraps each property, signal and function
 * descriptor in a member info owned by this object, and it picks the default property.
 * resolve(IndexerSnapshot) resolves property types and looks up the super component through the
 * import resolver. It then merges this component's own members ahead of the inherited ones into
 * immutable lists and drops the working lists. List and lookup methods call assertIsResolved. The
 * same instance also serves as its own display, icon, palette item and asset location descriptor.
 */
package com.brarovia.tad.tools.qml.core.internal.indexer;

import com.brarovia.tad.tools.qml.core.ISemanticAnnotation;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.QMLElementLink;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.validation.SemanticAnnotation;
import com.brarovia.tad.tools.qml.core.model.IAssetLocation;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.ICustomComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IDisplayDesc;
import com.brarovia.tad.tools.qml.core.model.IDisplayIconDesc;
import com.brarovia.tad.tools.qml.core.model.IInvokableInfo;
import com.brarovia.tad.tools.qml.core.model.IModelInfo;
import com.brarovia.tad.tools.qml.core.model.IPaletteItemInfo;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.ISignalInfo;
import com.brarovia.tad.tools.qml.core.model.ISlotInfo;
import com.brarovia.tad.tools.qml.core.model.PaletteItemID;
import com.brarovia.tad.tools.qml.core.uia.AssetResolver;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.graphics.Image;

/**
 * Component info for a QML component declared in a QML file.
 */
final class QMLComponentInfo implements ICustomComponentInfo, IDisplayDesc,
		IDisplayIconDesc, IPaletteItemInfo, IAssetLocation {

	protected final IFile file;
	private final PaletteItemID paletteItemID;
	private final String comment;
	protected final String componentID;
	protected final URI assetURI;
	protected final String qmlName;
	/**
	 * Null until resolution succeeds. After that it holds this component's own properties followed
	 * by the super component's properties. signals and functions follow the same pattern.
	 */
	protected List<IPropertyInfo> properties;
	protected List<ISignalInfo> signals;
	protected List<IInvokableInfo> functions;
	protected final String superComponentQMLName;
	protected final int superComponentNameOffset;
	protected final int[] superComponentNameCoords;
	protected final IPropertyInfo defaultProperty;
	protected List<QMLFileDescriptor.ImportDescriptor> imports;
	private final ImportResolver importResolver;
	/**
	 * Working lists filled by the constructor. They are set to null once a merge completes, so
	 * they are usable only before resolution.
	 */
	protected List<QMLPropertyInfo> customProperties;
	protected List<QMLSignalInfo> customSignals;
	protected List<QMLFunctionInfo> customFunctions;
	/**
	 * Null means resolve has not yet looked up the super component. An empty list means there is
	 * no super component, and a one-element list holds the one that was found. resolve uses the
	 * null check to run the lookup only once.
	 */
	protected List<IComponentInfo> superComponentInfoList = null;

	private boolean isResolved = false;

	QMLComponentInfo(final AssetResolver assetResolver, final IFile file,
			final String componentID, final URI assetURI,
			final String qmlName, final String superComponentQMLName,
			final int superComponentNameOffset,
			final int[] superComponentNameCoords,
			final List<QMLFileDescriptor.ImportDescriptor> imports,
			final List<QMLFileDescriptor.PropertyDescriptor> properties,
			final List<QMLFileDescriptor.SignalDescriptor> signals,
			final List<QMLFileDescriptor.FunctionDescriptor> functions, final String comment) {
		this.file = file;
		paletteItemID = PaletteItemID.createFromWorkspaceFile(file);
		this.componentID = componentID;
		this.assetURI = assetURI;
		this.qmlName = qmlName;
		this.superComponentQMLName = superComponentQMLName;
		this.superComponentNameOffset = superComponentNameOffset;
		this.superComponentNameCoords = superComponentNameCoords;
		this.imports = imports;
		importResolver = new ImportResolver(assetResolver, file, imports);
		this.comment = comment;
		customProperties = new ArrayList<QMLPropertyInfo>();
		customSignals = new ArrayList<QMLSignalInfo>();
		customFunctions = new ArrayList<QMLFunctionInfo>();
		// If several descriptors are marked default, the loop overwrites defProp each time, so the
		// last one is kept.
		IPropertyInfo defProp = null;
		for (final QMLFileDescriptor.PropertyDescriptor pd : properties) {
			final QMLPropertyInfo pInfo = new QMLPropertyInfo(pd, this);
			if (pInfo.isDefault()) {
				defProp = pInfo;
			}
			customProperties.add(pInfo);
			// Each property also contributes a signal named by its descriptor. As a result,
			// customSignals lists those property signals before the explicitly declared signals.
			customSignals.add(new QMLSignalInfo(pd.getSignalName(), null, this,
					pd.getDisplayDesc()));
		}
		defaultProperty = defProp;
		for (final QMLFileDescriptor.SignalDescriptor sd : signals) {
			customSignals.add(new QMLSignalInfo(sd, this, sd.getDisplayDesc()));
		}
		for (final QMLFileDescriptor.FunctionDescriptor fd : functions) {
			customFunctions.add(new QMLFunctionInfo(fd, this, fd
					.getDisplayDesc()));
		}
	}

	@Override
	public PaletteItemID getPaletteItemID() {
		return paletteItemID;
	}

	@Override
	public String getComponentID() {
		return componentID;
	}

	@Override
	public IDisplayDesc getDisplayDesc() {
		// This instance implements IDisplayDesc itself, so it returns itself instead of a separate
		// descriptor object.
		return this;
	}

	@Override
	public IDisplayIconDesc getDisplayIconDesc() {
		return this;
	}

	/**
	 * Returns the import resolver to resolve component and class imports from
	 * the qml file.
	 * 
	 * @return the import resolver of this component's qml file
	 */
	public ImportResolver getImportResolver() {
		return importResolver;
	}

	@Override
	public List<IComponentInfo> getSuperComponentInfoList() {
		assertIsResolved();
		return superComponentInfoList;
	}

	@Override
	public boolean isAbstract() {
		return false;
	}

	@Override
	public String getComponentName() {
		return qmlName;
	}

	@Override
	public String getQMLName(final IModelInfo modelInfo) {
		return qmlName;
	}

	@Override
	public String getCPPClassName() {
		return null;
	}

	@Override
	public IPropertyInfo getDefaultPropertyInfo() {
		// When there is no own default property, the search falls back to the first super
		// component. This needs superComponentInfoList to be non-null, which means resolve has
		// already performed its lookup.
		if (defaultProperty != null) {
			return defaultProperty;
		}
		return superComponentInfoList.isEmpty() ? null : superComponentInfoList
				.get(0).getDefaultPropertyInfo();
	}

	@Override
	public List<IPropertyInfo> getPropertyInfoList() {
		assertIsResolved();
		return properties;
	}

	@Override
	public List<ISignalInfo> getSignalInfoList() {
		assertIsResolved();
		return signals;
	}

	@Override
	public List<ISlotInfo> getSlotInfoList() {
		assertIsResolved();
		// The component declares no slots of its own, so its slots come only from the super
		// component.
		if (superComponentInfoList.isEmpty()) {
			return Collections.emptyList();
		}
		return superComponentInfoList.get(0).getSlotInfoList();
	}

	@Override
	public List<IInvokableInfo> getInvokableInfoList() {
		assertIsResolved();
		return functions;
	}

	@Override
	public IPropertyInfo getPropertyInfoOrNullFor(final String propertyID) {
		assertIsResolved();
		final int index;
		if ((index = findProperty(propertyID)) != -1) {
			return properties.get(index);
		}
		return null;
	}

	@Override
	public ISignalInfo getSignalInfoOrNullFor(final String signalID) {
		assertIsResolved();
		final int index;
		if ((index = findSignal(signalID)) != -1) {
			return signals.get(index);
		}
		return null;
	}

	@Override
	public int getPropertyIndexForPropertyID(final String propertyID) {
		assertIsResolved();
		return findProperty(propertyID);
	}

	@Override
	public int getSignalIndexForSignalID(final String signalID) {
		assertIsResolved();
		return findSignal(signalID);
	}

	@Override
	public boolean isOrIsDerivedFrom(final IComponentInfo baseComponentInfo) {
		assertIsResolved();
		if (this == baseComponentInfo) {
			return true;
		}
		for (final IComponentInfo superComponentInfo : superComponentInfoList) {
			if (superComponentInfo.isOrIsDerivedFrom(baseComponentInfo)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isOrIsDerivedFrom(
			final List<? extends IComponentInfo> baseComponentInfoList) {
		assertIsResolved();
		for (final IComponentInfo baseComponentInfo : baseComponentInfoList) {
			if (isOrIsDerivedFrom(baseComponentInfo)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getDisplayName() {
		return qmlName;
	}

	@Override
	public String getShortDesc() {
		return "QML component located at " + getAssetURI();
	}

	@Override
	public String getLongDesc() {
		return comment;
	}

	@Override
	public String getDeprecatedDescription() {
		return null;
	}

	@Override
	public <T> T adapt(final Class<T> clazz) {
		for (final IComponentInfo superComponentInfo : superComponentInfoList) {
			final T result = superComponentInfo.adapt(clazz);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	boolean isResolved() {
		return isResolved;
	}

	/**
	 * Resolution can take several calls. The first call resolves property types, looks up the
	 * super component and records it. If that super component is a QML component that is not yet
	 * resolved, resolveMembers leaves this component unresolved, and later calls take the else
	 * branch to retry only the merge. The return value tells the caller whether another attempt is
	 * needed. Synchronization keeps concurrent callers from resolving the same instance twice.
	 */
	synchronized boolean resolve(final IndexerSnapshot indexerSnapshot) {
		if (!isResolved) {
			if (superComponentInfoList == null) {
				/*
				 * Resolve property types
				 */
				for (int i = customProperties.size() - 1; i >= 0; i--) {
					final QMLPropertyInfo pInfo = customProperties.get(i);
					pInfo.resolveType(indexerSnapshot, importResolver);
				}
				IComponentInfo superInfo = null;
				if (superComponentQMLName != null) {
					superInfo = importResolver.resolveComponentInfo(
							indexerSnapshot.getGlobalModelInfo(),
							superComponentQMLName);
				}
				// This covers both a missing super name and a name the import resolver cannot
				// find. Either way, the component is finalized with only its own members.
				if (superInfo == null) {
					resolveWithoutSuperClass();
				} else {
					resolveMembers(superInfo);
					superComponentInfoList = TypeUtil
							.immutableList(new IComponentInfo[] { superInfo });
				}
				// Imports are not read again by this class after the lookup, so the field is
				// cleared.
				imports = null;
			} else {
				resolveMembers(superComponentInfoList.get(0));
			}
		}
		return isResolved;
	}

	/**
	 * Finalizes the component using only its own members. It records an empty super list so that
	 * later walks of the chain stop here, and it marks the component resolved.
	 */
	void resolveWithoutSuperClass() {
		properties = TypeUtil.immutableList(customProperties,
				IPropertyInfo.class);
		signals = TypeUtil.immutableList(customSignals, ISignalInfo.class);
		functions = TypeUtil.immutableList(customFunctions,
				IInvokableInfo.class);
		customProperties = null;
		customSignals = null;
		customFunctions = null;
		superComponentInfoList = Collections.emptyList();
		isResolved = true;
	}

	/**
	 * Builds an error annotation covering the super component name in the source. The end offset
	 * is the start offset plus the name's length; for example, offset 40 with the name "Rect"
	 * spans 40 to 44. This requires superComponentQMLName and superComponentNameCoords to be
	 * non-null.
	 */
	ISemanticAnnotation createCyclicDependencyAnnotation() {
		return new SemanticAnnotation(
				ISemanticAnnotation.Kind.ERROR,
				superComponentNameCoords[0],
				superComponentNameCoords[1],
				superComponentNameOffset,
				superComponentNameOffset + superComponentQMLName.length(),
				String.format(
						"Cyclic dependency is not allowed; the type '%s' is or is derived from '%s'.",
						superComponentQMLName, qmlName), null, 0);
	}

	// ---------------------------------------------------
	// Implementation
	// ---------------------------------------------------

	private void resolveMembers(final IComponentInfo superInfo) {
		// Merges only when the super component's member lists are final. If it is an unresolved
		// QML component, no state changes and isResolved stays false.
		if (!(superInfo instanceof QMLComponentInfo)
				|| ((QMLComponentInfo) superInfo).isResolved) {
			// Own members come first and inherited ones follow. The lookup methods scan from the
			// start, so for a duplicate ID the own entry wins.
			properties = TypeUtil.immutableList(customProperties,
					superInfo.getPropertyInfoList(), IPropertyInfo.class);
			signals = TypeUtil.immutableList(customSignals,
					superInfo.getSignalInfoList(), ISignalInfo.class);
			functions = TypeUtil.immutableList(customFunctions,
					superInfo.getInvokableInfoList(), IInvokableInfo.class);
			customProperties = null;
			customSignals = null;
			customFunctions = null;
			isResolved = true;
		}
	}

	private int findProperty(final String propertyID) {
		// Scans from the start so that, for duplicate IDs, the first merged entry is found. Returns
		// -1 when nothing matches.
		for (int i = 0; i < properties.size(); i++) {
			final IPropertyInfo pInfo = properties.get(i);
			if (propertyID.equals(pInfo.getPropertyID())) {
				return i;
			}
		}
		return -1;
	}

	private int findSignal(final String signalID) {
		// Uses a first-match scan like findProperty, comparing against getID(). It returns -1 when
		// no signal matches.
		for (int i = 0; i < signals.size(); i++) {
			final ISignalInfo sInfo = signals.get(i);
			if (signalID.equals(sInfo.getID())) {
				return i;
			}
		}
		return -1;
	}

	private void assertIsResolved() {
		// Guards every accessor that reads the merged lists or the super list, since those are
		// null before resolution.
		if (!isResolved) {
			throw QMLCorePlugin.error("The component info for " + componentID
					+ " has not been resolved yet.");
		}
	}

	@Override
	public Image getImage(final boolean large) {
		// true selects the 64-pixel icon and false selects the 16-pixel one. The 32-pixel icon is
		// never chosen through this method.
		return large ? getLargeImage() : getSmallImage();
	}

	@Override
	public Image getSmallImage() {
		return QMLCorePlugin.getImage("icons/component-unknown-16.png");
	}

	@Override
	public Image getMediumImage() {
		return QMLCorePlugin.getImage("icons/component-unknown-32.png");
	}

	@Override
	public Image getLargeImage() {
		return QMLCorePlugin.getImage("icons/component-unknown-64.png");
	}

	@Override
	public URI getAssetURI() {
		return assetURI;
	}

	@Override
	public IAtomInfo.Kind getKind() {
		return IAtomInfo.Kind.COMPONENT_INFO;
	}

	@Override
	public String getCodeTemplate(final IModelInfo mInfo) {
		// For a component named Button, the template is "QML.Button".
		return "QML." + qmlName;
	}

	@Override
	public String getCodeTemplateObjectName(final IModelInfo mInfo) {
		return qmlName;
	}

	@Override
	public IComponentInfo getRootComponentInfo() {
		return this;
	}

	@Override
	public void createBody(final IComponent component) {
		// A QML component info has no body to create
	}

	@Override
	public IAssetLocation.Type getAssetType() {
		return IAssetLocation.Type.QML_FILE;
	}

	@Override
	public IFile getFile() {
		return file;
	}

	@Override
	public IAssetLocation getAssetLocation() {
		return this;
	}

	@Override
	public boolean isCustomComponent() {
		return true;
	}

	@Override
	public IAtomInfo.ILink getDeclaration() {
		// The declaration link points at position 0, 0 of the component's file, not at a specific
		// element.
		return new QMLElementLink(file, 0, 0);
	}

}
