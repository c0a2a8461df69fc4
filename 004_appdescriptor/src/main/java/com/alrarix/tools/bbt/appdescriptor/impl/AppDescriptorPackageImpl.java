/*
 * Builds and registers the Ecore metamodel for an application descriptor: its classes, features,
 * operations, enums, data types and validation annotations. init() is the entry point. It reuses
 * or constructs the package, calls createPackageContents to allocate every classifier and feature
 * by ID, and then calls initializePackageContents to set names, types, bounds, supertypes,
 * operations and annotations. After that it registers a validator, freezes the package and puts it
 * in the global registry. The getters read classifiers from private fields and read features by
 * their position in each class's own feature list, so they give usable results only after
 * createPackageContents has run.
 */
package com.alrarix.tools.bbt.appdescriptor.impl;

import com.alrarix.tools.bbt.appdescriptor.Action;
import com.alrarix.tools.bbt.appdescriptor.ActionTypeKind;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.AssetFilter;
import com.alrarix.tools.bbt.appdescriptor.BaseContainer;
import com.alrarix.tools.bbt.appdescriptor.Configuration;
import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.appdescriptor.EntryPoint;
import com.alrarix.tools.bbt.appdescriptor.ExcludePattern;
import com.alrarix.tools.bbt.appdescriptor.Filter;
import com.alrarix.tools.bbt.appdescriptor.IconList;
import com.alrarix.tools.bbt.appdescriptor.ImageList;
import com.alrarix.tools.bbt.appdescriptor.IncludePattern;
import com.alrarix.tools.bbt.appdescriptor.InitialWindow;
import com.alrarix.tools.bbt.appdescriptor.InvokeTarget;
import com.alrarix.tools.bbt.appdescriptor.Localized;
import com.alrarix.tools.bbt.appdescriptor.OrientationKind;
import com.alrarix.tools.bbt.appdescriptor.PlatformArchKind;
import com.alrarix.tools.bbt.appdescriptor.SplashScreenList;
import com.alrarix.tools.bbt.appdescriptor.StringValue;
import com.alrarix.tools.bbt.appdescriptor.Variable;
import com.alrarix.tools.bbt.appdescriptor.util.AppDescriptorValidator;
import com.alrarix.tools.bbt.appdescriptor.util.PathResolver;

import java.util.Map;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EOperation;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EValidator;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * An implementation of the model <b>Package</b>.
 */
public class AppDescriptorPackageImpl extends EPackageImpl implements AppDescriptorPackage {
	/**
	 * Abstract root class whose features, IDs 0 to 10, Container and EntryPoint inherit. Like
	 * every classifier field here, it stays null until createPackageContents runs. Before then,
	 * getBaseContainer returns null and the feature getters throw NullPointerException.
	 */
	private EClass baseContainerEClass = null;

	/**
	 * Abstract class that adds feature IDs 11 to 17 on top of BaseContainer's 0 to 10.
	 * AppDescriptor and Configuration both take it as their supertype, so both inherit these
	 * eighteen features.
	 */
	private EClass containerEClass = null;

	/**
	 * Concrete class whose own features take IDs 18 to 28, following the 18 it inherits through
	 * Container.
	 */
	private EClass appDescriptorEClass = null;

	/**
	 * Also a subclass of Container, so its own three features reuse IDs 18 to 20, the same numbers
	 * as AppDescriptor's first three. This is consistent because the two classes never share those
	 * features.
	 */
	private EClass configurationEClass = null;

	/**
	 * Text holder with a default value and a list of LocalText entries. It is the type of appName,
	 * splashScreen, appDescription, InvokeTarget.name and ImageList.images.
	 */
	private EClass localizedEClass = null;

	/**
	 * Key/value class whose instance class is Map.Entry; Localized.values holds a list of these.
	 */
	private EClass localTextEClass = null;

	private EClass initialWindowEClass = null;

	private EClass actionEClass = null;

	/**
	 * Asset class with twelve own features, three of them references, at positions 4, 7 and 8.
	 */
	private EClass assetEClass = null;

	private EClass variableEClass = null;

	/**
	 * Abstract class with one images list; IconList and SplashScreenList extend it without adding
	 * features.
	 */
	private EClass imageListEClass = null;

	private EClass iconListEClass = null;

	private EClass splashScreenListEClass = null;

	private EClass invokeTargetEClass = null;

	private EClass filterEClass = null;

	/**
	 * Second Map.Entry class with string key and value, held by Filter.properties.
	 */
	private EClass propertyEClass = null;

	private EClass entryPointEClass = null;

	/**
	 * Abstract base with a required name, extended by IncludePattern and ExcludePattern, which add
	 * nothing.
	 */
	private EClass assetFilterEClass = null;

	private EClass includePatternEClass = null;

	private EClass excludePatternEClass = null;

	private EClass stringValueEClass = null;

	/**
	 * Enum classifiers are filled with literals from the Java enums OrientationKind,
	 * ActionTypeKind and PlatformArchKind in initializePackageContents.
	 */
	private EEnum orientationKindEEnum = null;

	private EEnum actionTypeKindEEnum = null;

	private EEnum platformArchKindEEnum = null;

	/**
	 * Data type mapped to PathResolver and marked not serializable; it appears only as a parameter
	 * type of getBuildID.
	 */
	private EDataType pathResolverEDataType = null;

	/**
	 * Data type whose instance class is primitive boolean; it types Asset.defaultExcludes, whose
	 * default literal is "yes".
	 */
	private EDataType yesNoEDataType = null;

	/**
	 * Creates an instance of the model <b>Package</b> for its namespace URI.
	 * <p>Note: the correct way to create the package is via the static
	 * factory method {@link #init init()}, which also performs
	 * initialization of the package, or returns the registered package,
	 * if one already exists.
	 * @see #init()
	 */
	private AppDescriptorPackageImpl() {
		// Hands the namespace URI and the factory singleton to EPackageImpl. The same URI literal
		// is repeated in init, initializePackageContents and createResource, and changing it means
		// changing every copy.
		super("http://www.alrarix.com/schemas/application/1.0", AppDescriptorFactory.eINSTANCE);
	}

	/**
	 * Static, so it is shared by every caller in the class loader. Once it is true, init never
	 * builds again and only reads the registry.
	 */
	private static boolean isInited = false;

	/**
	 * Creates, registers, and initializes the <b>Package</b> for this
	 * model.
	 * <p>Invocation of this method will not affect any packages that have
	 * already been initialized.
	 * @see #createPackageContents()
	 * @see #initializePackageContents()
	 */
	public static AppDescriptorPackage init() {
		// Later calls skip all building and return whatever the global registry maps the URI to.
		// getEPackage resolves a registered descriptor into its package.
		if (isInited) return (AppDescriptorPackage)EPackage.Registry.INSTANCE.getEPackage("http://www.alrarix.com/schemas/application/1.0");

		// Obtain or create and register package
		AppDescriptorPackageImpl theAppDescriptorPackage = (AppDescriptorPackageImpl)(EPackage.Registry.INSTANCE.get("http://www.alrarix.com/schemas/application/1.0") instanceof AppDescriptorPackageImpl ? EPackage.Registry.INSTANCE.get("http://www.alrarix.com/schemas/application/1.0") : new AppDescriptorPackageImpl());

		// The expression above reuses the raw registry entry only when it already is an
		// AppDescriptorPackageImpl, since get may hold a descriptor or another type. Otherwise it
		// constructs a new instance. The flag is raised before building starts, so an init call
		// made while building takes the early-return branch instead of starting a second build.
		isInited = true;

		// Create package meta-data objects
		theAppDescriptorPackage.createPackageContents();

		// Initialize created meta-data
		theAppDescriptorPackage.initializePackageContents();

		// Register package validator
		EValidator.Registry.INSTANCE.put
			(theAppDescriptorPackage,
			 new EValidator.Descriptor() {
				 // Registered through a descriptor, so the validator singleton is fetched only
				 // when EMF asks for this package's validator, not at registration time.
				 public EValidator getEValidator() {
					 // Every request receives the same shared AppDescriptorValidator instance.
					 return AppDescriptorValidator.INSTANCE;
				 }
			 });

		// Mark meta-data to indicate it can't be changed
		theAppDescriptorPackage.freeze();

  
		// Update the registry and return the package
		EPackage.Registry.INSTANCE.put("http://www.alrarix.com/schemas/application/1.0", theAppDescriptorPackage);
		// The returned object is the one now in the registry, so later init calls hand back this
		// same frozen package.
		return theAppDescriptorPackage;
	}

	/**
	 * Returns the field as stored: null before createPackageContents, the BaseContainer class
	 * after it.
	 */
	@Override
	public EClass getBaseContainer() {
		return baseContainerEClass;
	}

	/**
	 * Feature getters index getEStructuralFeatures(), which lists only the class's own features in
	 * the order createPackageContents created them, not inherited ones. BaseContainer has no
	 * supertype, so each position equals its feature ID. The cast must match the kind created at
	 * that slot: position 1 is an attribute here, so casting it to EReference would fail.
	 */
	@Override
	public EReference getBaseContainer_AppName() {
		return (EReference)baseContainerEClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EAttribute getBaseContainer_EntryPointType() {
		return (EAttribute)baseContainerEClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EReference getBaseContainer_IconList() {
		return (EReference)baseContainerEClass.getEStructuralFeatures().get(2);
	}

	@Override
	public EReference getBaseContainer_SplashScreenList() {
		return (EReference)baseContainerEClass.getEStructuralFeatures().get(3);
	}

	@Override
	public EReference getBaseContainer_SplashScreen() {
		return (EReference)baseContainerEClass.getEStructuralFeatures().get(4);
	}

	@Override
	public EReference getBaseContainer_InitialWindow() {
		return (EReference)baseContainerEClass.getEStructuralFeatures().get(5);
	}

	@Override
	public EReference getBaseContainer_Environment() {
		return (EReference)baseContainerEClass.getEStructuralFeatures().get(6);
	}

	@Override
	public EReference getBaseContainer_Actions() {
		return (EReference)baseContainerEClass.getEStructuralFeatures().get(7);
	}

	@Override
	public EReference getBaseContainer_ArgValues() {
		return (EReference)baseContainerEClass.getEStructuralFeatures().get(8);
	}

	/**
	 * arguments sits at position 9, between references 8 and 10, because createPackageContents
	 * creates an attribute at that slot.
	 */
	@Override
	public EAttribute getBaseContainer_Arguments() {
		return (EAttribute)baseContainerEClass.getEStructuralFeatures().get(9);
	}

	@Override
	public EReference getBaseContainer_EntryProperties() {
		return (EReference)baseContainerEClass.getEStructuralFeatures().get(10);
	}

	@Override
	public EClass getContainer() {
		return containerEClass;
	}

	/**
	 * Container's own list starts after the inherited ones, so position 0 is feature ID 11
	 * (appDescription) and position 6 is ID 17 (entryPoints).
	 */
	@Override
	public EReference getContainer_AppDescription() {
		return (EReference)containerEClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EAttribute getContainer_PlatformVersion() {
		return (EAttribute)containerEClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EAttribute getContainer_PlatformArchitecture() {
		return (EAttribute)containerEClass.getEStructuralFeatures().get(2);
	}

	@Override
	public EAttribute getContainer_Category() {
		return (EAttribute)containerEClass.getEStructuralFeatures().get(3);
	}

	@Override
	public EReference getContainer_Assets() {
		return (EReference)containerEClass.getEStructuralFeatures().get(4);
	}

	@Override
	public EReference getContainer_InvokeTargets() {
		return (EReference)containerEClass.getEStructuralFeatures().get(5);
	}

	@Override
	public EReference getContainer_EntryPoints() {
		return (EReference)containerEClass.getEStructuralFeatures().get(6);
	}

	@Override
	public EClass getAppDescriptor() {
		return appDescriptorEClass;
	}

	/**
	 * Position 9, because configurations was created with ID 27 and AppDescriptor's own IDs start
	 * at 18: 27 − 18 = 9. The getters here are not in position order (packageName is 0,
	 * cascadesTheme is 10), so read createPackageContents, not neighbouring getters, when adding a
	 * feature.
	 */
	@Override
	public EReference getAppDescriptor_Configurations() {
		return (EReference)appDescriptorEClass.getEStructuralFeatures().get(9);
	}

	@Override
	public EAttribute getAppDescriptor_CascadesTheme() {
		return (EAttribute)appDescriptorEClass.getEStructuralFeatures().get(10);
	}

	@Override
	public EAttribute getAppDescriptor_PackageName() {
		return (EAttribute)appDescriptorEClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EAttribute getAppDescriptor_PackageID() {
		return (EAttribute)appDescriptorEClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EAttribute getAppDescriptor_PackageVersion() {
		return (EAttribute)appDescriptorEClass.getEStructuralFeatures().get(2);
	}

	@Override
	public EAttribute getAppDescriptor_PackageLocaleList() {
		return (EAttribute)appDescriptorEClass.getEStructuralFeatures().get(3);
	}

	@Override
	public EAttribute getAppDescriptor_PackageLocale() {
		return (EAttribute)appDescriptorEClass.getEStructuralFeatures().get(4);
	}

	@Override
	public EAttribute getAppDescriptor_BuildID() {
		return (EAttribute)appDescriptorEClass.getEStructuralFeatures().get(5);
	}

	@Override
	public EAttribute getAppDescriptor_BuildIDFile() {
		return (EAttribute)appDescriptorEClass.getEStructuralFeatures().get(6);
	}

	@Override
	public EAttribute getAppDescriptor_AuthorName() {
		return (EAttribute)appDescriptorEClass.getEStructuralFeatures().get(7);
	}

	@Override
	public EAttribute getAppDescriptor_AuthorID() {
		return (EAttribute)appDescriptorEClass.getEStructuralFeatures().get(8);
	}

	@Override
	public EClass getConfiguration() {
		return configurationEClass;
	}

	/**
	 * Position 0 is app (ID 18), the container end of AppDescriptor.configurations.
	 */
	@Override
	public EReference getConfiguration_App() {
		return (EReference)configurationEClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EAttribute getConfiguration_Name() {
		return (EAttribute)configurationEClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EAttribute getConfiguration_Description() {
		return (EAttribute)configurationEClass.getEStructuralFeatures().get(2);
	}

	@Override
	public EClass getLocalized() {
		return localizedEClass;
	}

	@Override
	public EAttribute getLocalized_DefaultValue() {
		return (EAttribute)localizedEClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EReference getLocalized_Values() {
		return (EReference)localizedEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * Position 2 is the derived single value, kept separate from the values list at position 1.
	 */
	@Override
	public EReference getLocalized_Value() {
		return (EReference)localizedEClass.getEStructuralFeatures().get(2);
	}

	@Override
	public EClass getLocalText() {
		return localTextEClass;
	}

	@Override
	public EAttribute getLocalText_Key() {
		return (EAttribute)localTextEClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EAttribute getLocalText_Value() {
		return (EAttribute)localTextEClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EClass getInitialWindow() {
		return initialWindowEClass;
	}

	@Override
	public EAttribute getInitialWindow_Orientation() {
		return (EAttribute)initialWindowEClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EAttribute getInitialWindow_AutoOrients() {
		return (EAttribute)initialWindowEClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EAttribute getInitialWindow_SystemChrome() {
		return (EAttribute)initialWindowEClass.getEStructuralFeatures().get(2);
	}

	@Override
	public EAttribute getInitialWindow_Transparent() {
		return (EAttribute)initialWindowEClass.getEStructuralFeatures().get(3);
	}

	@Override
	public EClass getAction() {
		return actionEClass;
	}

	@Override
	public EAttribute getAction_Id() {
		return (EAttribute)actionEClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EAttribute getAction_Type() {
		return (EAttribute)actionEClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EAttribute getAction_System() {
		return (EAttribute)actionEClass.getEStructuralFeatures().get(2);
	}

	@Override
	public EClass getAsset() {
		return assetEClass;
	}

	@Override
	public EAttribute getAsset_SourcePath() {
		return (EAttribute)assetEClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EAttribute getAsset_TargetPath() {
		return (EAttribute)assetEClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EAttribute getAsset_Entry() {
		return (EAttribute)assetEClass.getEStructuralFeatures().get(2);
	}

	@Override
	public EAttribute getAsset_Type() {
		return (EAttribute)assetEClass.getEStructuralFeatures().get(3);
	}

	@Override
	public EReference getAsset_Container() {
		return (EReference)assetEClass.getEStructuralFeatures().get(4);
	}

	@Override
	public EAttribute getAsset_EffectiveTargetPath() {
		return (EAttribute)assetEClass.getEStructuralFeatures().get(5);
	}

	@Override
	public EAttribute getAsset_DefaultExcludes() {
		return (EAttribute)assetEClass.getEStructuralFeatures().get(6);
	}

	/**
	 * filters is position 9, created after includes (7) and excludes (8), even though those two
	 * getters appear below this one.
	 */
	@Override
	public EAttribute getAsset_Filters() {
		return (EAttribute)assetEClass.getEStructuralFeatures().get(9);
	}

	@Override
	public EAttribute getAsset_EntryPointId() {
		return (EAttribute)assetEClass.getEStructuralFeatures().get(10);
	}

	@Override
	public EAttribute getAsset_Public() {
		return (EAttribute)assetEClass.getEStructuralFeatures().get(11);
	}

	@Override
	public EReference getAsset_Includes() {
		return (EReference)assetEClass.getEStructuralFeatures().get(7);
	}

	@Override
	public EReference getAsset_Excludes() {
		return (EReference)assetEClass.getEStructuralFeatures().get(8);
	}

	@Override
	public EClass getVariable() {
		return variableEClass;
	}

	@Override
	public EAttribute getVariable_Name() {
		return (EAttribute)variableEClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EAttribute getVariable_Value() {
		return (EAttribute)variableEClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EClass getImageList() {
		return imageListEClass;
	}

	@Override
	public EReference getImageList_Images() {
		return (EReference)imageListEClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EClass getIconList() {
		return iconListEClass;
	}

	@Override
	public EClass getSplashScreenList() {
		return splashScreenListEClass;
	}

	@Override
	public EClass getInvokeTarget() {
		return invokeTargetEClass;
	}

	@Override
	public EAttribute getInvokeTarget_Id() {
		return (EAttribute)invokeTargetEClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EReference getInvokeTarget_Name() {
		return (EReference)invokeTargetEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * entryPointId is position 3 and type is position 2, matching creation order, where the name
	 * reference sits at position 1.
	 */
	@Override
	public EAttribute getInvokeTarget_EntryPointId() {
		return (EAttribute)invokeTargetEClass.getEStructuralFeatures().get(3);
	}

	@Override
	public EAttribute getInvokeTarget_Type() {
		return (EAttribute)invokeTargetEClass.getEStructuralFeatures().get(2);
	}

	@Override
	public EAttribute getInvokeTarget_Require() {
		return (EAttribute)invokeTargetEClass.getEStructuralFeatures().get(4);
	}

	@Override
	public EReference getInvokeTarget_Filters() {
		return (EReference)invokeTargetEClass.getEStructuralFeatures().get(5);
	}

	@Override
	public EReference getInvokeTarget_IconList() {
		return (EReference)invokeTargetEClass.getEStructuralFeatures().get(6);
	}

	@Override
	public EReference getInvokeTarget_SplashScreenList() {
		return (EReference)invokeTargetEClass.getEStructuralFeatures().get(7);
	}

	@Override
	public EClass getFilter() {
		return filterEClass;
	}

	/**
	 * Filter alternates transient string lists with their persisted StringValue lists: mimeTypes 0
	 * and mimeTypeValues 1, actions 2 and actionValues 3.
	 */
	@Override
	public EAttribute getFilter_MimeTypes() {
		return (EAttribute)filterEClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EReference getFilter_MimeTypeValues() {
		return (EReference)filterEClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EAttribute getFilter_Actions() {
		return (EAttribute)filterEClass.getEStructuralFeatures().get(2);
	}

	@Override
	public EReference getFilter_ActionValues() {
		return (EReference)filterEClass.getEStructuralFeatures().get(3);
	}

	@Override
	public EReference getFilter_Properties() {
		return (EReference)filterEClass.getEStructuralFeatures().get(4);
	}

	@Override
	public EClass getProperty() {
		return propertyEClass;
	}

	@Override
	public EAttribute getProperty_Key() {
		return (EAttribute)propertyEClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EAttribute getProperty_Value() {
		return (EAttribute)propertyEClass.getEStructuralFeatures().get(1);
	}

	@Override
	public EClass getEntryPoint() {
		return entryPointEClass;
	}

	@Override
	public EAttribute getEntryPoint_Id() {
		return (EAttribute)entryPointEClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EClass getAssetFilter() {
		return assetFilterEClass;
	}

	@Override
	public EAttribute getAssetFilter_Name() {
		return (EAttribute)assetFilterEClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EClass getIncludePattern() {
		return includePatternEClass;
	}

	@Override
	public EClass getExcludePattern() {
		return excludePatternEClass;
	}

	@Override
	public EClass getStringValue() {
		return stringValueEClass;
	}

	@Override
	public EAttribute getStringValue_Value() {
		return (EAttribute)stringValueEClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EEnum getOrientationKind() {
		return orientationKindEEnum;
	}

	@Override
	public EEnum getActionTypeKind() {
		return actionTypeKindEEnum;
	}

	@Override
	public EEnum getPlatformArchKind() {
		return platformArchKindEEnum;
	}

	@Override
	public EDataType getPathResolver() {
		return pathResolverEDataType;
	}

	@Override
	public EDataType getYesNo() {
		return yesNoEDataType;
	}

	@Override
	public AppDescriptorFactory getAppDescriptorFactory() {
		// Casts the factory instance that the constructor passed to EPackageImpl,
		// AppDescriptorFactory.eINSTANCE.
		return (AppDescriptorFactory)getEFactoryInstance();
	}

	/**
	 * Per-instance guard; with isInitialized below, it makes each build step idempotent even if it
	 * is called outside init.
	 */
	private boolean isCreated = false;

	/**
	 * Creates the meta-model objects for the package.  This method is
	 * guarded to have no affect on any invocation but its first.
	 */
	public void createPackageContents() {
		// A second call returns at once, so classifier fields are never replaced after getters may
		// have handed them out.
		if (isCreated) return;
		isCreated = true;

		// Create classes and their features
		baseContainerEClass = createEClass(0);
		// Each create call appends one feature with the given ID to the class's local list. The
		// order of these calls fixes the positions the getters use, and reference versus attribute
		// must match each getter's cast.
		createEReference(baseContainerEClass, 0);
		createEAttribute(baseContainerEClass, 1);
		createEReference(baseContainerEClass, 2);
		createEReference(baseContainerEClass, 3);
		createEReference(baseContainerEClass, 4);
		createEReference(baseContainerEClass, 5);
		createEReference(baseContainerEClass, 6);
		createEReference(baseContainerEClass, 7);
		createEReference(baseContainerEClass, 8);
		createEAttribute(baseContainerEClass, 9);
		createEReference(baseContainerEClass, 10);

		// IDs continue at 11 because Container will inherit BaseContainer's 0 to 10. The supertype
		// link is added only later in initializePackageContents, but the numbering already assumes
		// it.
		containerEClass = createEClass(1);
		createEReference(containerEClass, 11);
		createEAttribute(containerEClass, 12);
		createEAttribute(containerEClass, 13);
		createEAttribute(containerEClass, 14);
		createEReference(containerEClass, 15);
		createEReference(containerEClass, 16);
		createEReference(containerEClass, 17);

		// EntryPoint also extends BaseContainer, so its single own feature (id) takes ID 11, the
		// same number as Container's appDescription, without conflict.
		entryPointEClass = createEClass(2);
		createEAttribute(entryPointEClass, 11);

		// AppDescriptor continues at 18 after Container's 0 to 17. ID 27 (configurations) is its
		// only reference, and it lands at local position 9.
		appDescriptorEClass = createEClass(3);
		createEAttribute(appDescriptorEClass, 18);
		createEAttribute(appDescriptorEClass, 19);
		createEAttribute(appDescriptorEClass, 20);
		createEAttribute(appDescriptorEClass, 21);
		createEAttribute(appDescriptorEClass, 22);
		createEAttribute(appDescriptorEClass, 23);
		createEAttribute(appDescriptorEClass, 24);
		createEAttribute(appDescriptorEClass, 25);
		createEAttribute(appDescriptorEClass, 26);
		createEReference(appDescriptorEClass, 27);
		createEAttribute(appDescriptorEClass, 28);

		// Configuration numbers its app reference and two attributes 18 to 20 for the same reason
		// as AppDescriptor.
		configurationEClass = createEClass(4);
		createEReference(configurationEClass, 18);
		createEAttribute(configurationEClass, 19);
		createEAttribute(configurationEClass, 20);

		// Classes without a supertype start their feature IDs at 0 again.
		localizedEClass = createEClass(5);
		createEAttribute(localizedEClass, 0);
		createEReference(localizedEClass, 1);
		createEReference(localizedEClass, 2);

		localTextEClass = createEClass(6);
		createEAttribute(localTextEClass, 0);
		createEAttribute(localTextEClass, 1);

		initialWindowEClass = createEClass(7);
		createEAttribute(initialWindowEClass, 0);
		createEAttribute(initialWindowEClass, 1);
		createEAttribute(initialWindowEClass, 2);
		createEAttribute(initialWindowEClass, 3);

		actionEClass = createEClass(8);
		createEAttribute(actionEClass, 0);
		createEAttribute(actionEClass, 1);
		createEAttribute(actionEClass, 2);

		// Twelve features, IDs 0 to 11. References at 4 (container), 7 (includes) and 8 (excludes)
		// must stay references, or the getter casts break.
		assetEClass = createEClass(9);
		createEAttribute(assetEClass, 0);
		createEAttribute(assetEClass, 1);
		createEAttribute(assetEClass, 2);
		createEAttribute(assetEClass, 3);
		createEReference(assetEClass, 4);
		createEAttribute(assetEClass, 5);
		createEAttribute(assetEClass, 6);
		createEReference(assetEClass, 7);
		createEReference(assetEClass, 8);
		createEAttribute(assetEClass, 9);
		createEAttribute(assetEClass, 10);
		createEAttribute(assetEClass, 11);

		variableEClass = createEClass(10);
		createEAttribute(variableEClass, 0);
		createEAttribute(variableEClass, 1);

		// ImageList's single images reference is ID 0. IconList and SplashScreenList (classifier
		// IDs 16 and 17) create no features of their own.
		imageListEClass = createEClass(11);
		createEReference(imageListEClass, 0);

		assetFilterEClass = createEClass(12);
		createEAttribute(assetFilterEClass, 0);

		// Include and exclude pattern classes create no features and inherit name from
		// AssetFilter.
		includePatternEClass = createEClass(13);

		excludePatternEClass = createEClass(14);

		stringValueEClass = createEClass(15);
		createEAttribute(stringValueEClass, 0);

		iconListEClass = createEClass(16);

		splashScreenListEClass = createEClass(17);

		// Eight features with references at 1, 5, 6 and 7; the getters for IDs 2 and 3 rely on
		// this order.
		invokeTargetEClass = createEClass(18);
		createEAttribute(invokeTargetEClass, 0);
		createEReference(invokeTargetEClass, 1);
		createEAttribute(invokeTargetEClass, 2);
		createEAttribute(invokeTargetEClass, 3);
		createEAttribute(invokeTargetEClass, 4);
		createEReference(invokeTargetEClass, 5);
		createEReference(invokeTargetEClass, 6);
		createEReference(invokeTargetEClass, 7);

		filterEClass = createEClass(19);
		createEAttribute(filterEClass, 0);
		createEReference(filterEClass, 1);
		createEAttribute(filterEClass, 2);
		createEReference(filterEClass, 3);
		createEReference(filterEClass, 4);

		propertyEClass = createEClass(20);
		createEAttribute(propertyEClass, 0);
		createEAttribute(propertyEClass, 1);

		// Create enums
		orientationKindEEnum = createEEnum(21);
		actionTypeKindEEnum = createEEnum(22);
		platformArchKindEEnum = createEEnum(23);

		// Create data types
		pathResolverEDataType = createEDataType(24);
		yesNoEDataType = createEDataType(25);
	}

	/**
	 * Separate from isCreated, because init always calls createPackageContents first and only then
	 * this method.
	 */
	private boolean isInitialized = false;

	/**
	 * Complete the initialization of the package and its meta-model.  This
	 * method is guarded to have no affect on any invocation but its first.
	 */
	public void initializePackageContents() {
		// Guard against running twice, which would add supertypes, operations and annotations a
		// second time.
		if (isInitialized) return;
		isInitialized = true;

		// Initialize package
		setName("appdescriptor");
		// nsPrefix and nsURI identify the package when instances are saved as XML.
		setNsPrefix("app");
		setNsURI("http://www.alrarix.com/schemas/application/1.0");

		// Add supertypes to classes
		containerEClass.getESuperTypes().add(this.getBaseContainer());
		// These links give the subclasses their inherited features, making the overlapping IDs
		// above consistent. For example, AppDescriptor ends up with 11 BaseContainer, 7 Container
		// and 11 own features, 29 in all.
		entryPointEClass.getESuperTypes().add(this.getBaseContainer());
		appDescriptorEClass.getESuperTypes().add(this.getContainer());
		configurationEClass.getESuperTypes().add(this.getContainer());
		includePatternEClass.getESuperTypes().add(this.getAssetFilter());
		excludePatternEClass.getESuperTypes().add(this.getAssetFilter());
		iconListEClass.getESuperTypes().add(this.getImageList());
		splashScreenListEClass.getESuperTypes().add(this.getImageList());

		// Initialize classes and features; add operations and parameters
		initEClass(baseContainerEClass, BaseContainer.class, "BaseContainer", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Lower bound 0 and upper bound 1 make appName an optional single value. IS_COMPOSITE
		// makes the Localized object contained by the container, so it is saved and moved together
		// with it.
		initEReference(getBaseContainer_AppName(), this.getLocalized(), null, "appName", null, 0, 1, BaseContainer.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getBaseContainer_EntryPointType(), ecorePackage.getEString(), "entryPointType", null, 0, 1, BaseContainer.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getBaseContainer_IconList(), this.getIconList(), null, "iconList", null, 0, 1, BaseContainer.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getBaseContainer_SplashScreenList(), this.getSplashScreenList(), null, "splashScreenList", null, 0, 1, BaseContainer.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getBaseContainer_SplashScreen(), this.getLocalized(), null, "splashScreen", null, 0, 1, BaseContainer.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getBaseContainer_InitialWindow(), this.getInitialWindow(), null, "initialWindow", null, 0, 1, BaseContainer.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// An upper bound of -1 means unbounded, so environment is a contained list of Variable
		// objects of any length.
		initEReference(getBaseContainer_Environment(), this.getVariable(), null, "environment", null, 0, -1, BaseContainer.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getBaseContainer_Actions(), this.getAction(), null, "actions", null, 0, -1, BaseContainer.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getBaseContainer_ArgValues(), this.getStringValue(), null, "argValues", null, 0, -1, BaseContainer.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// arguments is transient and derived, so it is not saved with the model. It is also not
		// unique, so the same string may appear more than once; argValues above is the stored
		// contained list of StringValue objects.
		initEAttribute(getBaseContainer_Arguments(), ecorePackage.getEString(), "arguments", null, 0, -1, BaseContainer.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, !IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getBaseContainer_EntryProperties(), this.getVariable(), null, "entryProperties", null, 0, -1, BaseContainer.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		// Operations only record signatures in the metamodel: getAction takes a required (1..1) id
		// string and returns at most one Action.
		EOperation op = addEOperation(baseContainerEClass, this.getAction(), "getAction", 0, 1, IS_UNIQUE, IS_ORDERED);
		addEParameter(op, ecorePackage.getEString(), "id", 1, 1, IS_UNIQUE, IS_ORDERED);

		// Returns an unbounded, non-unique string list, so duplicates are kept. The language
		// parameter is optional.
		op = addEOperation(baseContainerEClass, ecorePackage.getEString(), "getSplashScreens", 0, -1, !IS_UNIQUE, IS_ORDERED);
		addEParameter(op, ecorePackage.getEString(), "language", 0, 1, IS_UNIQUE, IS_ORDERED);

		// A null return type declares the operation as void.
		op = addEOperation(baseContainerEClass, null, "setSplashScreens", 0, 1, IS_UNIQUE, IS_ORDERED);
		addEParameter(op, ecorePackage.getEString(), "language", 0, 1, IS_UNIQUE, IS_ORDERED);
		addEParameter(op, ecorePackage.getEString(), "splashScreens", 0, -1, !IS_UNIQUE, IS_ORDERED);

		// addIcon requires value (1..1), while removeIcon below allows it to be absent (0..1). The
		// splash screen and ImageList operations follow the same pattern.
		op = addEOperation(baseContainerEClass, this.getLocalized(), "addIcon", 0, 1, IS_UNIQUE, IS_ORDERED);
		addEParameter(op, ecorePackage.getEString(), "language", 0, 1, IS_UNIQUE, IS_ORDERED);
		addEParameter(op, ecorePackage.getEString(), "value", 1, 1, IS_UNIQUE, IS_ORDERED);

		op = addEOperation(baseContainerEClass, this.getLocalized(), "removeIcon", 0, 1, IS_UNIQUE, IS_ORDERED);
		addEParameter(op, ecorePackage.getEString(), "language", 0, 1, IS_UNIQUE, IS_ORDERED);
		addEParameter(op, ecorePackage.getEString(), "value", 0, 1, IS_UNIQUE, IS_ORDERED);

		op = addEOperation(baseContainerEClass, this.getLocalized(), "addSplashScreen", 0, 1, IS_UNIQUE, IS_ORDERED);
		addEParameter(op, ecorePackage.getEString(), "language", 0, 1, IS_UNIQUE, IS_ORDERED);
		addEParameter(op, ecorePackage.getEString(), "value", 1, 1, IS_UNIQUE, IS_ORDERED);

		op = addEOperation(baseContainerEClass, this.getLocalized(), "removeSplashScreen", 0, 1, IS_UNIQUE, IS_ORDERED);
		addEParameter(op, ecorePackage.getEString(), "language", 0, 1, IS_UNIQUE, IS_ORDERED);
		addEParameter(op, ecorePackage.getEString(), "value", 0, 1, IS_UNIQUE, IS_ORDERED);

		initEClass(containerEClass, com.alrarix.tools.bbt.appdescriptor.Container.class, "Container", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getContainer_AppDescription(), this.getLocalized(), null, "appDescription", null, 0, 1, com.alrarix.tools.bbt.appdescriptor.Container.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getContainer_PlatformVersion(), ecorePackage.getEString(), "platformVersion", null, 0, 1, com.alrarix.tools.bbt.appdescriptor.Container.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getContainer_PlatformArchitecture(), this.getPlatformArchKind(), "platformArchitecture", null, 0, 1, com.alrarix.tools.bbt.appdescriptor.Container.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getContainer_Category(), ecorePackage.getEString(), "category", null, 0, 1, com.alrarix.tools.bbt.appdescriptor.Container.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// assets is paired with Asset.container as its opposite. Adding an asset to this list sets
		// its container, and setting an asset's container adds it here. Containment lets an asset
		// belong to only one container at a time.
		initEReference(getContainer_Assets(), this.getAsset(), this.getAsset_Container(), "assets", null, 0, -1, com.alrarix.tools.bbt.appdescriptor.Container.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getContainer_InvokeTargets(), this.getInvokeTarget(), null, "invokeTargets", null, 0, -1, com.alrarix.tools.bbt.appdescriptor.Container.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getContainer_EntryPoints(), this.getEntryPoint(), null, "entryPoints", null, 0, -1, com.alrarix.tools.bbt.appdescriptor.Container.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(entryPointEClass, EntryPoint.class, "EntryPoint", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// A lower bound of 1 makes id required, so validation reports an entry point without one.
		initEAttribute(getEntryPoint_Id(), ecorePackage.getEString(), "id", null, 1, 1, EntryPoint.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(appDescriptorEClass, AppDescriptor.class, "AppDescriptor", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getAppDescriptor_PackageName(), ecorePackage.getEString(), "packageName", null, 1, 1, AppDescriptor.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getAppDescriptor_PackageID(), ecorePackage.getEString(), "packageID", null, 0, 1, AppDescriptor.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getAppDescriptor_PackageVersion(), ecorePackage.getEString(), "packageVersion", null, 0, 1, AppDescriptor.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getAppDescriptor_PackageLocaleList(), ecorePackage.getEString(), "packageLocaleList", null, 0, 1, AppDescriptor.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// packageLocale is an unbounded, transient, derived list, so it is not saved.
		// packageLocaleList above is a stored single string.
		initEAttribute(getAppDescriptor_PackageLocale(), ecorePackage.getEString(), "packageLocale", null, 0, -1, AppDescriptor.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		// buildID is an int marked unsettable, so an explicit 0 can be told apart from never
		// having been set.
		initEAttribute(getAppDescriptor_BuildID(), ecorePackage.getEInt(), "buildID", null, 0, 1, AppDescriptor.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getAppDescriptor_BuildIDFile(), ecorePackage.getEString(), "buildIDFile", null, 0, 1, AppDescriptor.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getAppDescriptor_AuthorName(), ecorePackage.getEString(), "authorName", null, 0, 1, AppDescriptor.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getAppDescriptor_AuthorID(), ecorePackage.getEString(), "authorID", null, 0, 1, AppDescriptor.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Containment with opposite Configuration.app. A Configuration is itself a Container, so
		// each configuration can carry the same container settings as the descriptor.
		initEReference(getAppDescriptor_Configurations(), this.getConfiguration(), this.getConfiguration_App(), "configurations", null, 0, -1, AppDescriptor.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getAppDescriptor_CascadesTheme(), ecorePackage.getEString(), "cascadesTheme", null, 0, 1, AppDescriptor.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		op = addEOperation(appDescriptorEClass, this.getConfiguration(), "getConfigurationByName", 0, 1, IS_UNIQUE, IS_ORDERED);
		addEParameter(op, ecorePackage.getEString(), "name", 1, 1, IS_UNIQUE, IS_ORDERED);

		// getBuildID must return exactly one int and takes an optional PathResolver argument.
		op = addEOperation(appDescriptorEClass, ecorePackage.getEInt(), "getBuildID", 1, 1, IS_UNIQUE, IS_ORDERED);
		addEParameter(op, this.getPathResolver(), "pathResolver", 0, 1, IS_UNIQUE, IS_ORDERED);

		initEClass(configurationEClass, Configuration.class, "Configuration", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Non-composite end of the configurations pair; setting it moves the configuration into
		// that descriptor's list.
		initEReference(getConfiguration_App(), this.getAppDescriptor(), this.getAppDescriptor_Configurations(), "app", null, 0, 1, Configuration.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getConfiguration_Name(), ecorePackage.getEString(), "name", null, 1, 1, Configuration.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getConfiguration_Description(), ecorePackage.getEString(), "description", null, 0, 1, Configuration.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(localizedEClass, Localized.class, "Localized", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getLocalized_DefaultValue(), ecorePackage.getEString(), "defaultValue", null, 0, 1, Localized.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getLocalized_Values(), this.getLocalText(), null, "values", null, 0, -1, Localized.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// value is transient, volatile and derived, so it is neither stored in a field nor saved
		// and is computed on each access. Unlike the other references here, it resolves proxies.
		initEReference(getLocalized_Value(), this.getLocalText(), null, "value", null, 0, 1, Localized.class, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);

		// An instance class of Map.Entry with key and value features makes LocalText a map-entry
		// class, so Localized.values behaves as a map keyed by the required key string.
		initEClass(localTextEClass, Map.Entry.class, "LocalText", !IS_ABSTRACT, !IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getLocalText_Key(), ecorePackage.getEString(), "key", null, 1, 1, Map.Entry.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getLocalText_Value(), ecorePackage.getEString(), "value", null, 0, 1, Map.Entry.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(initialWindowEClass, InitialWindow.class, "InitialWindow", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// orientation defaults to the "default" literal of OrientationKind and is unsettable, so
		// unset and explicitly set to default are distinct.
		initEAttribute(getInitialWindow_Orientation(), this.getOrientationKind(), "orientation", "default", 0, 1, InitialWindow.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getInitialWindow_AutoOrients(), ecorePackage.getEBoolean(), "autoOrients", null, 0, 1, InitialWindow.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getInitialWindow_SystemChrome(), ecorePackage.getEString(), "systemChrome", null, 0, 1, InitialWindow.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getInitialWindow_Transparent(), ecorePackage.getEBoolean(), "transparent", null, 0, 1, InitialWindow.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(actionEClass, Action.class, "Action", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getAction_Id(), ecorePackage.getEString(), "id", null, 1, 1, Action.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// type is required with default "user", but it is transient and derived, so it is not
		// written when saving; the persisted boolean is system below.
		initEAttribute(getAction_Type(), this.getActionTypeKind(), "type", "user", 1, 1, Action.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEAttribute(getAction_System(), ecorePackage.getEBoolean(), "system", null, 0, 1, Action.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(assetEClass, Asset.class, "Asset", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getAsset_SourcePath(), ecorePackage.getEString(), "sourcePath", null, 1, 1, Asset.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getAsset_TargetPath(), ecorePackage.getEString(), "targetPath", null, 0, 1, Asset.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// entry and public are required booleans (1..1), so validation expects them to be present.
		initEAttribute(getAsset_Entry(), ecorePackage.getEBoolean(), "entry", null, 1, 1, Asset.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getAsset_Type(), ecorePackage.getEString(), "type", null, 0, 1, Asset.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getAsset_Container(), this.getContainer(), this.getContainer_Assets(), "container", null, 0, 1, Asset.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// effectiveTargetPath is not changeable, volatile and derived: a read-only computed value
		// that is not stored or saved.
		initEAttribute(getAsset_EffectiveTargetPath(), ecorePackage.getEString(), "effectiveTargetPath", null, 0, 1, Asset.class, IS_TRANSIENT, IS_VOLATILE, !IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		// Typed with YesNo, whose default literal "yes" is text that EMF turns into a boolean
		// through the package's factory.
		initEAttribute(getAsset_DefaultExcludes(), this.getYesNo(), "defaultExcludes", "yes", 0, 1, Asset.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// includes and excludes are transient, volatile and derived. The ExtendedMetaData
		// annotations below make them views on the filters feature map, which holds and saves the
		// patterns.
		initEReference(getAsset_Includes(), this.getIncludePattern(), null, "includes", null, 0, -1, Asset.class, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getAsset_Excludes(), this.getExcludePattern(), null, "excludes", null, 0, -1, Asset.class, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		// filters is an unbounded feature map that is actually persisted. It keeps include and
		// exclude patterns in one interleaved order.
		initEAttribute(getAsset_Filters(), ecorePackage.getEFeatureMapEntry(), "filters", null, 0, -1, Asset.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getAsset_EntryPointId(), ecorePackage.getEString(), "entryPointId", null, 0, 1, Asset.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getAsset_Public(), ecorePackage.getEBoolean(), "public", null, 1, 1, Asset.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(variableEClass, Variable.class, "Variable", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getVariable_Name(), ecorePackage.getEString(), "name", null, 1, 1, Variable.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getVariable_Value(), ecorePackage.getEString(), "value", null, 0, 1, Variable.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		// ImageList is abstract; only IconList and SplashScreenList are instantiated.
		initEClass(imageListEClass, ImageList.class, "ImageList", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getImageList_Images(), this.getLocalized(), null, "images", null, 0, -1, ImageList.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		op = addEOperation(imageListEClass, this.getLocalized(), "addImage", 0, 1, IS_UNIQUE, IS_ORDERED);
		addEParameter(op, ecorePackage.getEString(), "language", 0, 1, IS_UNIQUE, IS_ORDERED);
		addEParameter(op, ecorePackage.getEString(), "value", 1, 1, IS_UNIQUE, IS_ORDERED);

		op = addEOperation(imageListEClass, this.getLocalized(), "removeImage", 0, 1, IS_UNIQUE, IS_ORDERED);
		addEParameter(op, ecorePackage.getEString(), "language", 0, 1, IS_UNIQUE, IS_ORDERED);
		addEParameter(op, ecorePackage.getEString(), "value", 0, 1, IS_UNIQUE, IS_ORDERED);

		initEClass(assetFilterEClass, AssetFilter.class, "AssetFilter", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getAssetFilter_Name(), ecorePackage.getEString(), "name", null, 1, 1, AssetFilter.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		// isInclusion and isExclusion take no parameters and each must return exactly one boolean.
		addEOperation(assetFilterEClass, ecorePackage.getEBoolean(), "isInclusion", 1, 1, IS_UNIQUE, IS_ORDERED);

		addEOperation(assetFilterEClass, ecorePackage.getEBoolean(), "isExclusion", 1, 1, IS_UNIQUE, IS_ORDERED);

		initEClass(includePatternEClass, IncludePattern.class, "IncludePattern", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(excludePatternEClass, ExcludePattern.class, "ExcludePattern", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(stringValueEClass, StringValue.class, "StringValue", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getStringValue_Value(), ecorePackage.getEString(), "value", null, 1, 1, StringValue.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		// IconList and SplashScreenList are concrete but add nothing beyond the inherited images
		// list and operations.
		initEClass(iconListEClass, IconList.class, "IconList", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(splashScreenListEClass, SplashScreenList.class, "SplashScreenList", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(invokeTargetEClass, InvokeTarget.class, "InvokeTarget", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getInvokeTarget_Id(), ecorePackage.getEString(), "id", null, 1, 1, InvokeTarget.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getInvokeTarget_Name(), this.getLocalized(), null, "name", null, 0, 1, InvokeTarget.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getInvokeTarget_Type(), ecorePackage.getEString(), "type", null, 0, 1, InvokeTarget.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getInvokeTarget_EntryPointId(), ecorePackage.getEString(), "entryPointId", null, 0, 1, InvokeTarget.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getInvokeTarget_Require(), ecorePackage.getEString(), "require", null, 0, 1, InvokeTarget.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// The upper bound of 1 means an invoke target holds at most one Filter object.
		initEReference(getInvokeTarget_Filters(), this.getFilter(), null, "filters", null, 0, 1, InvokeTarget.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getInvokeTarget_IconList(), this.getIconList(), null, "iconList", null, 0, 1, InvokeTarget.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getInvokeTarget_SplashScreenList(), this.getSplashScreenList(), null, "splashScreenList", null, 0, 1, InvokeTarget.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(filterEClass, Filter.class, "Filter", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// The lower bound 1 on mimeTypes and actions, and on their StringValue lists, requires at
		// least one entry each.
		initEAttribute(getFilter_MimeTypes(), ecorePackage.getEString(), "mimeTypes", null, 1, -1, Filter.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getFilter_MimeTypeValues(), this.getStringValue(), null, "mimeTypeValues", null, 1, -1, Filter.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getFilter_Actions(), ecorePackage.getEString(), "actions", null, 1, -1, Filter.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getFilter_ActionValues(), this.getStringValue(), null, "actionValues", null, 1, -1, Filter.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getFilter_Properties(), this.getProperty(), null, "properties", null, 0, -1, Filter.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		// Property is the second map-entry class, so Filter.properties behaves as a string-keyed
		// map.
		initEClass(propertyEClass, Map.Entry.class, "Property", !IS_ABSTRACT, !IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getProperty_Key(), ecorePackage.getEString(), "key", null, 1, 1, Map.Entry.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getProperty_Value(), ecorePackage.getEString(), "value", null, 0, 1, Map.Entry.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		// Initialize enums and add enum literals
		initEEnum(orientationKindEEnum, OrientationKind.class, "OrientationKind");
		// Literals come from the Java enum constants, which carry their own values, names and
		// order.
		addEEnumLiteral(orientationKindEEnum, OrientationKind.DEFAULT);
		addEEnumLiteral(orientationKindEEnum, OrientationKind.LANDSCAPE);
		addEEnumLiteral(orientationKindEEnum, OrientationKind.PORTRAIT);

		initEEnum(actionTypeKindEEnum, ActionTypeKind.class, "ActionTypeKind");
		addEEnumLiteral(actionTypeKindEEnum, ActionTypeKind.USER);
		addEEnumLiteral(actionTypeKindEEnum, ActionTypeKind.SYSTEM);

		initEEnum(platformArchKindEEnum, PlatformArchKind.class, "PlatformArchKind");
		addEEnumLiteral(platformArchKindEEnum, PlatformArchKind.X86);
		addEEnumLiteral(platformArchKindEEnum, PlatformArchKind.ARMLEV7);

		// Initialize data types
		initEDataType(pathResolverEDataType, PathResolver.class, "PathResolver", !IS_SERIALIZABLE, !IS_GENERATED_INSTANCE_CLASS);
		// YesNo maps to primitive boolean and is serializable, so its values, including the "yes"
		// default, go through the factory's string conversion.
		initEDataType(yesNoEDataType, Boolean.TYPE, "YesNo", IS_SERIALIZABLE, !IS_GENERATED_INSTANCE_CLASS);

		// Create resource
		createResource("http://www.alrarix.com/schemas/application/1.0");

		// Create annotations
		// http://www.eclipse.org/emf/2002/Ecore
		createEcoreAnnotations();
		// The Ecore annotations list constraint names per class. The constraints annotations then
		// attach expressions for some of those names to the delegate URI.
		createConstraintsAnnotations();
		// http:///org/eclipse/emf/ecore/util/ExtendedMetaData
		createExtendedMetaDataAnnotations();
	}

	/**
	 * Initializes the annotations for <b>http://www.eclipse.org/emf/2002/Ecore</b>.
	 */
	protected void createEcoreAnnotations() {
		// EMF's standard Ecore annotation source, read by its validator to find constraint names
		// and delegates.
		String source = "http://www.eclipse.org/emf/2002/Ecore";			
		// validationDelegates names the delegate URI, which equals the source used in
		// createConstraintsAnnotations, so expressions stored there are evaluated by that
		// delegate.
		addAnnotation
		  (this, 
		   source, 
		   new String[] {
			 "validationDelegates", "http://www.alrarix.com/schemas/application/1.0/constraints"
		   });		
		// The constraints value is a space-separated list of names, here two for BaseContainer.
		addAnnotation
		  (baseContainerEClass, 
		   source, 
		   new String[] {
			 "constraints", "imagesValid appNameLength"
		   });		
		// Container is checked by three named constraints, all also applied to AppDescriptor and
		// Configuration through inheritance.
		addAnnotation
		  (containerEClass, 
		   source, 
		   new String[] {
			 "constraints", "hasEntryPoint uniqueEntryPoint platformVersionValid"
		   });		
		// Six named constraints for AppDescriptor; only validPackageID gets an expression in
		// createConstraintsAnnotations.
		addAnnotation
		  (appDescriptorEClass, 
		   source, 
		   new String[] {
			 "constraints", "validPackageName validPackageVersion validBuildID validLocale hasName validPackageID"
		   });		
		addAnnotation
		  (localTextEClass, 
		   source, 
		   new String[] {
			 "constraints", "validLocale"
		   });		
		// Asset lists six constraint names; none has an expression under the delegate source here.
		addAnnotation
		  (assetEClass, 
		   source, 
		   new String[] {
			 "constraints", "sourceExists isUnique notRepeated requiredAssetsPackaged isFolderUnique validType"
		   });		
		// IconList and SplashScreenList use the same two constraint names, each listed on its own
		// class.
		addAnnotation
		  (iconListEClass, 
		   source, 
		   new String[] {
			 "constraints", "notRepeated uniqueSize"
		   });		
		addAnnotation
		  (splashScreenListEClass, 
		   source, 
		   new String[] {
			 "constraints", "notRepeated uniqueSize"
		   });
	}

	/**
	 * Initializes the annotations for the constraint validation delegate.
	 */
	protected void createConstraintsAnnotations() {
		// Only appNameLength and validPackageID receive expression text under this source; the
		// other listed constraint names have no entry here.
		String source = "http://www.alrarix.com/schemas/application/1.0/constraints";			
		// Maps the constraint name to its text; after the braced prefix, the expression compares
		// appName.length with 25.
		addAnnotation
		  (baseContainerEClass, 
		   source, 
		   new String[] {
			 "appNameLength", "{0|ERROR|appName} appName.length <= 25"
		   });		
		// In the stored text the Java escapes become a quoted pattern with \- inside a character
		// class. It matches 27 characters drawn from letters, digits, underscore and hyphen.
		addAnnotation
		  (appDescriptorEClass, 
		   source, 
		   new String[] {
			 "validPackageID", "{1|ERROR|packageID} packageID ~= \'[A-Za-z0-9_\\-]{27}\'"
		   });
	}

	/**
	 * Initializes the annotations for <b>http:///org/eclipse/emf/ecore/util/ExtendedMetaData</b>.
	 */
	protected void createExtendedMetaDataAnnotations() {
		// EMF's ExtendedMetaData source, read when mapping features to XML and feature maps.
		String source = "http:///org/eclipse/emf/ecore/util/ExtendedMetaData";			
		// group "#filters" makes includes a member of the filters group, so its values are stored
		// as entries in that feature map.
		addAnnotation
		  (getAsset_Includes(), 
		   source, 
		   new String[] {
			 "group", "#filters"
		   });		
		// excludes joins the same group, so include and exclude patterns share one ordered list.
		addAnnotation
		  (getAsset_Excludes(), 
		   source, 
		   new String[] {
			 "group", "#filters"
		   });		
		// kind "group" marks filters as the feature map that backs the grouped features.
		addAnnotation
		  (getAsset_Filters(), 
		   source, 
		   new String[] {
			 "kind", "group"
		   });
	}

} //AppDescriptorPackageImpl
