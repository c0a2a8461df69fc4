package com.alrarix.tools.bbt.appdescriptor;

import com.alrarix.tools.bbt.appdescriptor.impl.AppDescriptorPackageImpl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * Top level model for application descriptor documents. 
 */
public interface AppDescriptorPackage extends EPackage {
	String eNAME = "appdescriptor";
	String eNS_URI = "http://www.alrarix.com/schemas/application/1.0";
	String eNS_PREFIX = "app";
	
	String eCONTENT_TYPE = "com.alrarix.tools.bbt.core.bbtxml";
	
	AppDescriptorPackage eINSTANCE = AppDescriptorPackageImpl.init();

	int BASE_CONTAINER = 0;
	int BASE_CONTAINER__APP_NAME = 0;
	int BASE_CONTAINER__ENTRY_POINT_TYPE = 1;
	int BASE_CONTAINER__ICON_LIST = 2;
	int BASE_CONTAINER__SPLASH_SCREEN_LIST = 3;
	int BASE_CONTAINER__SPLASH_SCREEN = 4;
	int BASE_CONTAINER__INITIAL_WINDOW = 5;
	int BASE_CONTAINER__ENVIRONMENT = 6;
	int BASE_CONTAINER__ACTIONS = 7;
	int BASE_CONTAINER__ARG_VALUES = 8;
	int BASE_CONTAINER__ARGUMENTS = 9;
	int BASE_CONTAINER__ENTRY_PROPERTIES = 10;
	int BASE_CONTAINER_FEATURE_COUNT = 11;

	int CONTAINER = 1;
	int CONTAINER__APP_NAME = 0;
	int CONTAINER__ENTRY_POINT_TYPE = 1;
	int CONTAINER__ICON_LIST = 2;
	int CONTAINER__SPLASH_SCREEN_LIST = 3;
	int CONTAINER__SPLASH_SCREEN = 4;
	int CONTAINER__INITIAL_WINDOW = 5;
	int CONTAINER__ENVIRONMENT = 6;
	int CONTAINER__ACTIONS = 7;
	int CONTAINER__ARG_VALUES = 8;
	int CONTAINER__ARGUMENTS = 9;
	int CONTAINER__ENTRY_PROPERTIES = 10;
	int CONTAINER__APP_DESCRIPTION = 11;
	int CONTAINER__PLATFORM_VERSION = 12;
	int CONTAINER__PLATFORM_ARCHITECTURE = 13;
	int CONTAINER__CATEGORY = 14;
	int CONTAINER__ASSETS = 15;
	int CONTAINER__INVOKE_TARGETS = 16;
	int CONTAINER__ENTRY_POINTS = 17;
	int CONTAINER_FEATURE_COUNT = 18;

	int APP_DESCRIPTOR = 3;
	int CONFIGURATION = 4;
	int LOCALIZED = 5;
	int LOCAL_TEXT = 6;
	int INITIAL_WINDOW = 7;
	int ACTION = 8;
	int ASSET = 9;
	int VARIABLE = 10;
	int IMAGE_LIST = 11;
	int ICON_LIST = 16;
	int SPLASH_SCREEN_LIST = 17;
	int ASSET_FILTER = 12;
	int INCLUDE_PATTERN = 13;
	int EXCLUDE_PATTERN = 14;
	int STRING_VALUE = 15;
	int INVOKE_TARGET = 18;
	int FILTER = 19;
	int PROPERTY = 20;
	int ENTRY_POINT = 2;

	int ENTRY_POINT__APP_NAME = 0;
	int ENTRY_POINT__ENTRY_POINT_TYPE = 1;
	int ENTRY_POINT__ICON_LIST = 2;
	int ENTRY_POINT__SPLASH_SCREEN_LIST = 3;
	int ENTRY_POINT__SPLASH_SCREEN = 4;
	int ENTRY_POINT__INITIAL_WINDOW = 5;
	int ENTRY_POINT__ENVIRONMENT = 6;
	int ENTRY_POINT__ACTIONS = 7;
	int ENTRY_POINT__ARG_VALUES = 8;
	int ENTRY_POINT__ARGUMENTS = 9;
	int ENTRY_POINT__ENTRY_PROPERTIES = 10;
	int ENTRY_POINT__ID = 11;
	int ENTRY_POINT_FEATURE_COUNT = 12;

	int APP_DESCRIPTOR__APP_NAME = 0;
	int APP_DESCRIPTOR__ENTRY_POINT_TYPE = 1;
	int APP_DESCRIPTOR__ICON_LIST = 2;
	int APP_DESCRIPTOR__SPLASH_SCREEN_LIST = 3;
	int APP_DESCRIPTOR__SPLASH_SCREEN = 4;
	int APP_DESCRIPTOR__INITIAL_WINDOW = 5;
	int APP_DESCRIPTOR__ENVIRONMENT = 6;
	int APP_DESCRIPTOR__ACTIONS = 7;
	int APP_DESCRIPTOR__ARG_VALUES = 8;
	int APP_DESCRIPTOR__ARGUMENTS = 9;
	int APP_DESCRIPTOR__ENTRY_PROPERTIES = 10;
	int APP_DESCRIPTOR__APP_DESCRIPTION = 11;
	int APP_DESCRIPTOR__PLATFORM_VERSION = 12;
	int APP_DESCRIPTOR__PLATFORM_ARCHITECTURE = 13;
	int APP_DESCRIPTOR__CATEGORY = 14;
	int APP_DESCRIPTOR__ASSETS = 15;
	int APP_DESCRIPTOR__INVOKE_TARGETS = 16;
	int APP_DESCRIPTOR__ENTRY_POINTS = 17;
	int APP_DESCRIPTOR__PACKAGE_NAME = 18;
	int APP_DESCRIPTOR__PACKAGE_ID = 19;
	int APP_DESCRIPTOR__PACKAGE_VERSION = 20;
	int APP_DESCRIPTOR__PACKAGE_LOCALE_LIST = 21;
	int APP_DESCRIPTOR__PACKAGE_LOCALE = 22;
	int APP_DESCRIPTOR__BUILD_ID = 23;
	int APP_DESCRIPTOR__BUILD_ID_FILE = 24;
	int APP_DESCRIPTOR__AUTHOR_NAME = 25;
	int APP_DESCRIPTOR__AUTHOR_ID = 26;
	int APP_DESCRIPTOR__CONFIGURATIONS = 27;
	int APP_DESCRIPTOR__CASCADES_THEME = 28;
	int APP_DESCRIPTOR_FEATURE_COUNT = 29;

	int CONFIGURATION__APP_NAME = 0;
	int CONFIGURATION__ENTRY_POINT_TYPE = 1;
	int CONFIGURATION__ICON_LIST = 2;
	int CONFIGURATION__SPLASH_SCREEN_LIST = 3;
	int CONFIGURATION__SPLASH_SCREEN = 4;
	int CONFIGURATION__INITIAL_WINDOW = 5;
	int CONFIGURATION__ENVIRONMENT = 6;
	int CONFIGURATION__ACTIONS = 7;
	int CONFIGURATION__ARG_VALUES = 8;
	int CONFIGURATION__ARGUMENTS = 9;
	int CONFIGURATION__ENTRY_PROPERTIES = 10;
	int CONFIGURATION__APP_DESCRIPTION = 11;
	int CONFIGURATION__PLATFORM_VERSION = 12;
	int CONFIGURATION__PLATFORM_ARCHITECTURE = 13;
	int CONFIGURATION__CATEGORY = 14;
	int CONFIGURATION__ASSETS = 15;
	int CONFIGURATION__INVOKE_TARGETS = 16;
	int CONFIGURATION__ENTRY_POINTS = 17;
	int CONFIGURATION__APP = 18;
	int CONFIGURATION__NAME = 19;
	int CONFIGURATION__DESCRIPTION = 20;
	int CONFIGURATION_FEATURE_COUNT = 21;

	int LOCALIZED__DEFAULT_VALUE = 0;
	int LOCALIZED__VALUES = 1;
	int LOCALIZED__VALUE = 2;
	int LOCALIZED_FEATURE_COUNT = 3;

	int LOCAL_TEXT__KEY = 0;
	int LOCAL_TEXT__VALUE = 1;
	int LOCAL_TEXT_FEATURE_COUNT = 2;

	int INITIAL_WINDOW__ORIENTATION = 0;
	int INITIAL_WINDOW__AUTO_ORIENTS = 1;
	int INITIAL_WINDOW__SYSTEM_CHROME = 2;
	int INITIAL_WINDOW__TRANSPARENT = 3;
	int INITIAL_WINDOW_FEATURE_COUNT = 4;

	int ACTION__ID = 0;
	int ACTION__TYPE = 1;
	int ACTION__SYSTEM = 2;
	int ACTION_FEATURE_COUNT = 3;

	int ASSET__SOURCE_PATH = 0;
	int ASSET__TARGET_PATH = 1;
	int ASSET__ENTRY = 2;
	int ASSET__TYPE = 3;
	int ASSET__CONTAINER = 4;
	int ASSET__EFFECTIVE_TARGET_PATH = 5;
	int ASSET__DEFAULT_EXCLUDES = 6;
	int ASSET__INCLUDES = 7;
	int ASSET__EXCLUDES = 8;
	int ASSET__FILTERS = 9;
	int ASSET__ENTRY_POINT_ID = 10;
	int ASSET__PUBLIC = 11;
	int ASSET_FEATURE_COUNT = 12;

	int VARIABLE__NAME = 0;
	int VARIABLE__VALUE = 1;
	int VARIABLE_FEATURE_COUNT = 2;

	int IMAGE_LIST__IMAGES = 0;
	int IMAGE_LIST_FEATURE_COUNT = 1;

	int ASSET_FILTER__NAME = 0;
	int ASSET_FILTER_FEATURE_COUNT = 1;

	int INCLUDE_PATTERN__NAME = 0;
	int INCLUDE_PATTERN_FEATURE_COUNT = 1;

	int EXCLUDE_PATTERN__NAME = 0;
	int EXCLUDE_PATTERN_FEATURE_COUNT = 1;

	int STRING_VALUE__VALUE = 0;
	int STRING_VALUE_FEATURE_COUNT = 1;

	int ICON_LIST__IMAGES = 0;
	int ICON_LIST_FEATURE_COUNT = 1;

	int SPLASH_SCREEN_LIST__IMAGES = 0;
	int SPLASH_SCREEN_LIST_FEATURE_COUNT = 1;

	int INVOKE_TARGET__ID = 0;
	int INVOKE_TARGET__NAME = 1;
	int INVOKE_TARGET__TYPE = 2;
	int INVOKE_TARGET__ENTRY_POINT_ID = 3;
	int INVOKE_TARGET__REQUIRE = 4;
	int INVOKE_TARGET__FILTERS = 5;
	int INVOKE_TARGET__ICON_LIST = 6;
	int INVOKE_TARGET__SPLASH_SCREEN_LIST = 7;
	int INVOKE_TARGET_FEATURE_COUNT = 8;

	int FILTER__MIME_TYPES = 0;
	int FILTER__MIME_TYPE_VALUES = 1;
	int FILTER__ACTIONS = 2;
	int FILTER__ACTION_VALUES = 3;
	int FILTER__PROPERTIES = 4;
	int FILTER_FEATURE_COUNT = 5;

	int PROPERTY__KEY = 0;
	int PROPERTY__VALUE = 1;
	int PROPERTY_FEATURE_COUNT = 2;

	int ORIENTATION_KIND = 21;

	int ACTION_TYPE_KIND = 22;

	int PLATFORM_ARCH_KIND = 23;

	int PATH_RESOLVER = 24;

	int YES_NO = 25;

	EClass getBaseContainer();

	EReference getBaseContainer_AppName();

	EAttribute getBaseContainer_EntryPointType();

	EReference getBaseContainer_IconList();

	EReference getBaseContainer_SplashScreenList();

	EReference getBaseContainer_SplashScreen();

	EReference getBaseContainer_InitialWindow();

	EReference getBaseContainer_Environment();

	EReference getBaseContainer_Actions();

	EReference getBaseContainer_ArgValues();

	EAttribute getBaseContainer_Arguments();

	EReference getBaseContainer_EntryProperties();

	EClass getContainer();

	EReference getContainer_AppDescription();

	EAttribute getContainer_PlatformVersion();

	EAttribute getContainer_PlatformArchitecture();

	EAttribute getContainer_Category();

	EReference getContainer_Assets();

	EReference getContainer_InvokeTargets();

	EReference getContainer_EntryPoints();

	EClass getAppDescriptor();

	EReference getAppDescriptor_Configurations();

	EAttribute getAppDescriptor_CascadesTheme();

	EAttribute getAppDescriptor_PackageName();

	EAttribute getAppDescriptor_PackageID();

	EAttribute getAppDescriptor_PackageVersion();

	EAttribute getAppDescriptor_PackageLocaleList();

	EAttribute getAppDescriptor_PackageLocale();

	EAttribute getAppDescriptor_BuildID();

	EAttribute getAppDescriptor_BuildIDFile();

	EAttribute getAppDescriptor_AuthorName();

	EAttribute getAppDescriptor_AuthorID();

	EClass getConfiguration();

	EReference getConfiguration_App();

	EAttribute getConfiguration_Name();

	EAttribute getConfiguration_Description();

	EClass getLocalized();

	EAttribute getLocalized_DefaultValue();

	EReference getLocalized_Values();

	EReference getLocalized_Value();

	EClass getLocalText();

	EAttribute getLocalText_Key();

	EAttribute getLocalText_Value();

	EClass getInitialWindow();

	EAttribute getInitialWindow_Orientation();

	EAttribute getInitialWindow_AutoOrients();

	EAttribute getInitialWindow_SystemChrome();

	EAttribute getInitialWindow_Transparent();

	EClass getAction();

	EAttribute getAction_Id();

	EAttribute getAction_Type();

	EAttribute getAction_System();

	EClass getAsset();

	EAttribute getAsset_SourcePath();

	EAttribute getAsset_TargetPath();

	EAttribute getAsset_Entry();

	EAttribute getAsset_Type();

	EReference getAsset_Container();

	EAttribute getAsset_EffectiveTargetPath();

	EAttribute getAsset_DefaultExcludes();

	EAttribute getAsset_Filters();

	EAttribute getAsset_EntryPointId();

	EAttribute getAsset_Public();

	EReference getAsset_Includes();

	EReference getAsset_Excludes();

	EClass getVariable();

	EAttribute getVariable_Name();

	EAttribute getVariable_Value();

	EClass getImageList();

	EReference getImageList_Images();

	EClass getIconList();

	EClass getSplashScreenList();

	EClass getInvokeTarget();

	EAttribute getInvokeTarget_Id();

	EReference getInvokeTarget_Name();

	EAttribute getInvokeTarget_EntryPointId();

	EAttribute getInvokeTarget_Type();

	EAttribute getInvokeTarget_Require();

	EReference getInvokeTarget_Filters();

	EReference getInvokeTarget_IconList();

	EReference getInvokeTarget_SplashScreenList();

	EClass getFilter();

	EAttribute getFilter_MimeTypes();

	EReference getFilter_MimeTypeValues();

	EAttribute getFilter_Actions();

	EReference getFilter_ActionValues();

	EReference getFilter_Properties();

	EClass getProperty();

	EAttribute getProperty_Key();

	EAttribute getProperty_Value();

	EClass getEntryPoint();

	EAttribute getEntryPoint_Id();

	EClass getAssetFilter();

	EAttribute getAssetFilter_Name();

	EClass getIncludePattern();

	EClass getExcludePattern();

	EClass getStringValue();

	EAttribute getStringValue_Value();

	EEnum getOrientationKind();

	EEnum getActionTypeKind();

	EEnum getPlatformArchKind();

	EDataType getPathResolver();

	EDataType getYesNo();

	AppDescriptorFactory getAppDescriptorFactory();

	/**
	 * <!-- begin-user-doc --> Meta object literals for each class, feature,
	 * enum and data type of the package.
	 * <!-- end-user-doc -->
	 * 
	 * @generated
	 */
	interface Literals {
		/**
		 * The meta object literal for the '<em>Base
		 * Container</em>' class. <!-- begin-user-doc --> <!--
		 * end-user-doc -->
		 * 
		 * @see AppDescriptorPackageImpl#getBaseContainer()
		 * @generated
		 */
		EClass BASE_CONTAINER = eINSTANCE.getBaseContainer();

		/**
		 * The meta object literal for the '<em><b>App Name</b></em>'
		 * reference feature. <!-- begin-user-doc --> <!--
		 * end-user-doc -->
		 * 
		 * @generated
		 */
		EReference BASE_CONTAINER__APP_NAME = eINSTANCE.getBaseContainer_AppName();

		/**
		 * The meta object literal for the '<em><b>Entry Point Type</b></em>'
		 * attribute feature. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute BASE_CONTAINER__ENTRY_POINT_TYPE = eINSTANCE.getBaseContainer_EntryPointType();

		/**
		 * The meta object literal for the '<em><b>Icon List</b></em>'
		 * reference feature. <!-- begin-user-doc --> <!--
		 * end-user-doc -->
		 * 
		 * @generated
		 */
		EReference BASE_CONTAINER__ICON_LIST = eINSTANCE.getBaseContainer_IconList();

		/**
		 * The meta object literal for the '<em><b>Splash Screen List</b></em>'
		 * reference feature. <!-- begin-user-doc --> <!--
		 * end-user-doc -->
		 * 
		 * @generated
		 */
		EReference BASE_CONTAINER__SPLASH_SCREEN_LIST = eINSTANCE.getBaseContainer_SplashScreenList();

		/**
		 * The meta object literal for the '<em><b>Splash Screen</b></em>'
		 * reference feature. <!-- begin-user-doc --> <!--
		 * end-user-doc -->
		 * 
		 * @generated
		 */
		EReference BASE_CONTAINER__SPLASH_SCREEN = eINSTANCE.getBaseContainer_SplashScreen();

		/**
		 * The meta object literal for the '<em><b>Initial Window</b></em>'
		 * reference feature. <!-- begin-user-doc --> <!--
		 * end-user-doc -->
		 * 
		 * @generated
		 */
		EReference BASE_CONTAINER__INITIAL_WINDOW = eINSTANCE.getBaseContainer_InitialWindow();

		/**
		 * The meta object literal for the '<em><b>Environment</b></em>'
		 * reference feature. <!-- begin-user-doc --> <!--
		 * end-user-doc -->
		 * 
		 * @generated
		 */
		EReference BASE_CONTAINER__ENVIRONMENT = eINSTANCE.getBaseContainer_Environment();

		/**
		 * The meta object literal for the '<em><b>Actions</b></em>'
		 * reference feature. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EReference BASE_CONTAINER__ACTIONS = eINSTANCE.getBaseContainer_Actions();

		/**
		 * The meta object literal for the '<em><b>Arg Values</b></em>'
		 * reference feature. <!-- begin-user-doc --> <!--
		 * end-user-doc -->
		 * 
		 * @generated
		 */
		EReference BASE_CONTAINER__ARG_VALUES = eINSTANCE.getBaseContainer_ArgValues();

		/**
		 * The meta object literal for the '<em><b>Arguments</b></em>'
		 * attribute feature. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute BASE_CONTAINER__ARGUMENTS = eINSTANCE.getBaseContainer_Arguments();

		/**
		 * The meta object literal for the '<em><b>Entry Properties</b></em>'
		 * reference feature. <!-- begin-user-doc --> <!--
		 * end-user-doc -->
		 * 
		 * @generated
		 */
		EReference BASE_CONTAINER__ENTRY_PROPERTIES = eINSTANCE.getBaseContainer_EntryProperties();

		/**
		 * The meta object literal for the '<em>Container</em>' class.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @see AppDescriptorPackageImpl#getContainer()
		 * @generated
		 */
		EClass CONTAINER = eINSTANCE.getContainer();

		/**
		 * The meta object literal for the '<em><b>App Description</b></em>'
		 * reference feature. <!-- begin-user-doc --> <!--
		 * end-user-doc -->
		 * 
		 * @generated
		 */
		EReference CONTAINER__APP_DESCRIPTION = eINSTANCE.getContainer_AppDescription();

		/**
		 * The meta object literal for the '<em><b>Platform Version</b></em>'
		 * attribute feature. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute CONTAINER__PLATFORM_VERSION = eINSTANCE.getContainer_PlatformVersion();

		/**
		 * The meta object literal for the '<em><b>Platform Architecture</b></em>'
		 * attribute feature. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute CONTAINER__PLATFORM_ARCHITECTURE = eINSTANCE.getContainer_PlatformArchitecture();

		/**
		 * The meta object literal for the '<em><b>Category</b></em>' attribute feature.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute CONTAINER__CATEGORY = eINSTANCE.getContainer_Category();

		/**
		 * The meta object literal for the '<em><b>Assets</b></em>' reference feature.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EReference CONTAINER__ASSETS = eINSTANCE.getContainer_Assets();

		/**
		 * The meta object literal for the '<em><b>Invoke Targets</b></em>' reference feature.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EReference CONTAINER__INVOKE_TARGETS = eINSTANCE.getContainer_InvokeTargets();

		/**
		 * The meta object literal for the '<em><b>Entry Points</b></em>' reference feature.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EReference CONTAINER__ENTRY_POINTS = eINSTANCE.getContainer_EntryPoints();

		/**
		 * The meta object literal for the '<em>App
		 * Descriptor</em>' class. <!-- begin-user-doc --> <!--
		 * end-user-doc -->
		 * 
		 * @see AppDescriptorPackageImpl#getAppDescriptor()
		 * @generated
		 */
		EClass APP_DESCRIPTOR = eINSTANCE.getAppDescriptor();

		/**
		 * The meta object literal for the '<em><b>Configurations</b></em>'
		 * reference feature. <!-- begin-user-doc --> <!--
		 * end-user-doc -->
		 * 
		 * @generated
		 */
		EReference APP_DESCRIPTOR__CONFIGURATIONS = eINSTANCE.getAppDescriptor_Configurations();

		/**
		 * The meta object literal for the '<em><b>Cascades Theme</b></em>'
		 * attribute feature. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute APP_DESCRIPTOR__CASCADES_THEME = eINSTANCE.getAppDescriptor_CascadesTheme();

		/**
		 * The meta object literal for the '<em><b>Package Name</b></em>'
		 * attribute feature. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute APP_DESCRIPTOR__PACKAGE_NAME = eINSTANCE.getAppDescriptor_PackageName();

		/**
		 * The meta object literal for the '<em><b>Package ID</b></em>'
		 * attribute feature. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute APP_DESCRIPTOR__PACKAGE_ID = eINSTANCE.getAppDescriptor_PackageID();

		/**
		 * The meta object literal for the '<em><b>Package Version</b></em>'
		 * attribute feature. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute APP_DESCRIPTOR__PACKAGE_VERSION = eINSTANCE.getAppDescriptor_PackageVersion();

		/**
		 * The meta object literal for the '<em><b>Package Locale List</b></em>'
		 * attribute feature. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute APP_DESCRIPTOR__PACKAGE_LOCALE_LIST = eINSTANCE.getAppDescriptor_PackageLocaleList();

		/**
		 * The meta object literal for the '<em><b>Package Locale</b></em>'
		 * attribute feature. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute APP_DESCRIPTOR__PACKAGE_LOCALE = eINSTANCE.getAppDescriptor_PackageLocale();

		/**
		 * The meta object literal for the '<em><b>Build ID</b></em>'
		 * attribute feature. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute APP_DESCRIPTOR__BUILD_ID = eINSTANCE.getAppDescriptor_BuildID();

		/**
		 * The meta object literal for the '<em><b>Build ID File</b></em>'
		 * attribute feature. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute APP_DESCRIPTOR__BUILD_ID_FILE = eINSTANCE.getAppDescriptor_BuildIDFile();

		/**
		 * The meta object literal for the '<em><b>Author Name</b></em>'
		 * attribute feature. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute APP_DESCRIPTOR__AUTHOR_NAME = eINSTANCE.getAppDescriptor_AuthorName();

		/**
		 * The meta object literal for the '<em><b>Author ID</b></em>'
		 * attribute feature. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute APP_DESCRIPTOR__AUTHOR_ID = eINSTANCE.getAppDescriptor_AuthorID();

		/**
		 * The meta object literal for the '<em>Configuration</em>' class.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @see AppDescriptorPackageImpl#getConfiguration()
		 * @generated
		 */
		EClass CONFIGURATION = eINSTANCE.getConfiguration();

		/**
		 * The meta object literal for the '<em><b>App</b></em>' reference feature.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EReference CONFIGURATION__APP = eINSTANCE.getConfiguration_App();

		/**
		 * The meta object literal for the '<em><b>Name</b></em>' attribute feature.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute CONFIGURATION__NAME = eINSTANCE.getConfiguration_Name();

		/**
		 * The meta object literal for the '<em><b>Description</b></em>' attribute feature.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute CONFIGURATION__DESCRIPTION = eINSTANCE.getConfiguration_Description();

		/**
		 * The meta object literal for the '<em>Localized</em>' class.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @see AppDescriptorPackageImpl#getLocalized()
		 * @generated
		 */
		EClass LOCALIZED = eINSTANCE.getLocalized();

		/**
		 * The meta object literal for the '<em><b>Default Value</b></em>' attribute feature.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute LOCALIZED__DEFAULT_VALUE = eINSTANCE.getLocalized_DefaultValue();

		/**
		 * The meta object literal for the '<em><b>Values</b></em>' reference feature.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EReference LOCALIZED__VALUES = eINSTANCE.getLocalized_Values();

		/**
		 * The meta object literal for the '<em><b>Value</b></em>' reference feature.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EReference LOCALIZED__VALUE = eINSTANCE.getLocalized_Value();

		/**
		 * The meta object literal for the '<em>Local Text</em>' class.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @see AppDescriptorPackageImpl#getLocalText()
		 * @generated
		 */
		EClass LOCAL_TEXT = eINSTANCE.getLocalText();

		/**
		 * The meta object literal for the '<em><b>Key</b></em>' attribute feature.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute LOCAL_TEXT__KEY = eINSTANCE.getLocalText_Key();

		/**
		 * The meta object literal for the '<em><b>Value</b></em>' attribute feature.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute LOCAL_TEXT__VALUE = eINSTANCE.getLocalText_Value();

		/**
		 * The meta object literal for the '<em>Initial
		 * Window</em>' class. <!-- begin-user-doc --> <!--
		 * end-user-doc -->
		 * 
		 * @see AppDescriptorPackageImpl#getInitialWindow()
		 * @generated
		 */
		EClass INITIAL_WINDOW = eINSTANCE.getInitialWindow();

		/**
		 * The meta object literal for the '<em><b>Orientation</b></em>'
		 * attribute feature. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute INITIAL_WINDOW__ORIENTATION = eINSTANCE.getInitialWindow_Orientation();

		/**
		 * The meta object literal for the '<em><b>Auto Orients</b></em>'
		 * attribute feature. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute INITIAL_WINDOW__AUTO_ORIENTS = eINSTANCE.getInitialWindow_AutoOrients();

		/**
		 * The meta object literal for the '<em><b>System Chrome</b></em>'
		 * attribute feature. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute INITIAL_WINDOW__SYSTEM_CHROME = eINSTANCE.getInitialWindow_SystemChrome();

		/**
		 * The meta object literal for the '<em><b>Transparent</b></em>'
		 * attribute feature. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute INITIAL_WINDOW__TRANSPARENT = eINSTANCE.getInitialWindow_Transparent();

		/**
		 * The meta object literal for the '<em>Action</em>' class.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @see AppDescriptorPackageImpl#getAction()
		 * @generated
		 */
		EClass ACTION = eINSTANCE.getAction();

		/**
		 * The meta object literal for the '<em><b>Id</b></em>' attribute feature.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute ACTION__ID = eINSTANCE.getAction_Id();

		/**
		 * The meta object literal for the '<em><b>Type</b></em>' attribute feature.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute ACTION__TYPE = eINSTANCE.getAction_Type();

		/**
		 * The meta object literal for the '<em><b>System</b></em>' attribute feature.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute ACTION__SYSTEM = eINSTANCE.getAction_System();

		/**
		 * The meta object literal for the '<em>Asset</em>' class.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @see AppDescriptorPackageImpl#getAsset()
		 * @generated
		 */
		EClass ASSET = eINSTANCE.getAsset();

		/**
		 * The meta object literal for the '<em><b>Source Path</b></em>' attribute feature.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute ASSET__SOURCE_PATH = eINSTANCE.getAsset_SourcePath();

		/**
		 * The meta object literal for the '<em><b>Target Path</b></em>' attribute feature.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute ASSET__TARGET_PATH = eINSTANCE.getAsset_TargetPath();

		/**
		 * The meta object literal for the '<em><b>Entry</b></em>' attribute feature.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute ASSET__ENTRY = eINSTANCE.getAsset_Entry();

		/**
		 * The meta object literal for the '<em><b>Type</b></em>' attribute feature.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute ASSET__TYPE = eINSTANCE.getAsset_Type();

		/**
		 * The meta object literal for the '<em><b>Container</b></em>' reference feature.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EReference ASSET__CONTAINER = eINSTANCE.getAsset_Container();

		/**
		 * The meta object literal for the '<em><b>Effective Target Path</b></em>' attribute feature.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute ASSET__EFFECTIVE_TARGET_PATH = eINSTANCE.getAsset_EffectiveTargetPath();

		/**
		 * The meta object literal for the '<em><b>Default Excludes</b></em>' attribute feature.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute ASSET__DEFAULT_EXCLUDES = eINSTANCE.getAsset_DefaultExcludes();

		/**
		 * The meta object literal for the '<em><b>Filters</b></em>' attribute feature.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute ASSET__FILTERS = eINSTANCE.getAsset_Filters();

		/**
		 * The meta object literal for the '<em><b>Entry Point Id</b></em>' attribute feature.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute ASSET__ENTRY_POINT_ID = eINSTANCE.getAsset_EntryPointId();

		/**
		 * The meta object literal for the '<em><b>Public</b></em>' attribute feature.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute ASSET__PUBLIC = eINSTANCE.getAsset_Public();

		/**
		 * The meta object literal for the '<em><b>Includes</b></em>' reference feature.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EReference ASSET__INCLUDES = eINSTANCE.getAsset_Includes();

		/**
		 * The meta object literal for the '<em><b>Excludes</b></em>' reference feature.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EReference ASSET__EXCLUDES = eINSTANCE.getAsset_Excludes();

		/**
		 * The meta object literal for the '<em>Variable</em>' class.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @see AppDescriptorPackageImpl#getVariable()
		 * @generated
		 */
		EClass VARIABLE = eINSTANCE.getVariable();

		/**
		 * The meta object literal for the '<em><b>Name</b></em>' attribute feature.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute VARIABLE__NAME = eINSTANCE.getVariable_Name();

		/**
		 * The meta object literal for the '<em><b>Value</b></em>' attribute feature.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute VARIABLE__VALUE = eINSTANCE.getVariable_Value();

		/**
		 * The meta object literal for the '<em>Image List</em>' class.
		 * <!-- begin-user-doc --> <!--
		 * end-user-doc -->
		 * 
		 * @see AppDescriptorPackageImpl#getImageList()
		 * @generated
		 */
		EClass IMAGE_LIST = eINSTANCE.getImageList();

		/**
		 * The meta object literal for the '<em><b>Images</b></em>'
		 * reference feature. <!-- begin-user-doc --> <!--
		 * end-user-doc -->
		 * 
		 * @generated
		 */
		EReference IMAGE_LIST__IMAGES = eINSTANCE.getImageList_Images();

		/**
		 * The meta object literal for the '<em>Icon List</em>' class.
		 * <!-- begin-user-doc --> <!--
		 * end-user-doc -->
		 * 
		 * @see AppDescriptorPackageImpl#getIconList()
		 * @generated
		 */
		EClass ICON_LIST = eINSTANCE.getIconList();

		/**
		 * The meta object literal for the '<em>Splash Screen List</em>' class.
		 * <!-- begin-user-doc --> <!--
		 * end-user-doc -->
		 * 
		 * @see AppDescriptorPackageImpl#getSplashScreenList()
		 * @generated
		 */
		EClass SPLASH_SCREEN_LIST = eINSTANCE.getSplashScreenList();

		/**
		 * The meta object literal for the '<em>Invoke Target</em>' class.
		 * <!-- begin-user-doc --> <!--
		 * end-user-doc -->
		 * 
		 * @see AppDescriptorPackageImpl#getInvokeTarget()
		 * @generated
		 */
		EClass INVOKE_TARGET = eINSTANCE.getInvokeTarget();

		/**
		 * The meta object literal for the '<em><b>Id</b></em>'
		 * attribute feature. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute INVOKE_TARGET__ID = eINSTANCE.getInvokeTarget_Id();

		/**
		 * The meta object literal for the '<em><b>Name</b></em>'
		 * reference feature. <!-- begin-user-doc --> <!--
		 * end-user-doc -->
		 * 
		 * @generated
		 */
		EReference INVOKE_TARGET__NAME = eINSTANCE.getInvokeTarget_Name();

		/**
		 * The meta object literal for the '<em><b>Entry Point Id</b></em>'
		 * attribute feature. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute INVOKE_TARGET__ENTRY_POINT_ID = eINSTANCE.getInvokeTarget_EntryPointId();

		/**
		 * The meta object literal for the '<em><b>Type</b></em>'
		 * attribute feature. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute INVOKE_TARGET__TYPE = eINSTANCE.getInvokeTarget_Type();

		/**
		 * The meta object literal for the '<em><b>Require</b></em>'
		 * attribute feature. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute INVOKE_TARGET__REQUIRE = eINSTANCE.getInvokeTarget_Require();

		/**
		 * The meta object literal for the '<em><b>Filters</b></em>'
		 * reference feature. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EReference INVOKE_TARGET__FILTERS = eINSTANCE.getInvokeTarget_Filters();

		/**
		 * The meta object literal for the '<em><b>Icon List</b></em>'
		 * reference feature. <!-- begin-user-doc --> <!--
		 * end-user-doc -->
		 * 
		 * @generated
		 */
		EReference INVOKE_TARGET__ICON_LIST = eINSTANCE.getInvokeTarget_IconList();

		/**
		 * The meta object literal for the '<em><b>Splash Screen List</b></em>'
		 * reference feature. <!-- begin-user-doc --> <!--
		 * end-user-doc -->
		 * 
		 * @generated
		 */
		EReference INVOKE_TARGET__SPLASH_SCREEN_LIST = eINSTANCE.getInvokeTarget_SplashScreenList();

		/**
		 * The meta object literal for the '<em>Filter</em>' class.
		 * <!-- begin-user-doc --> <!--
		 * end-user-doc -->
		 * 
		 * @see AppDescriptorPackageImpl#getFilter()
		 * @generated
		 */
		EClass FILTER = eINSTANCE.getFilter();

		/**
		 * The meta object literal for the '<em><b>Mime Types</b></em>'
		 * attribute feature. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute FILTER__MIME_TYPES = eINSTANCE.getFilter_MimeTypes();

		/**
		 * The meta object literal for the '<em><b>Mime Type Values</b></em>'
		 * reference feature. <!-- begin-user-doc --> <!--
		 * end-user-doc -->
		 * 
		 * @generated
		 */
		EReference FILTER__MIME_TYPE_VALUES = eINSTANCE.getFilter_MimeTypeValues();

		/**
		 * The meta object literal for the '<em><b>Actions</b></em>'
		 * attribute feature. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute FILTER__ACTIONS = eINSTANCE.getFilter_Actions();

		/**
		 * The meta object literal for the '<em><b>Action Values</b></em>'
		 * reference feature. <!-- begin-user-doc --> <!--
		 * end-user-doc -->
		 * 
		 * @generated
		 */
		EReference FILTER__ACTION_VALUES = eINSTANCE.getFilter_ActionValues();

		/**
		 * The meta object literal for the '<em><b>Properties</b></em>'
		 * reference feature. <!-- begin-user-doc --> <!--
		 * end-user-doc -->
		 * 
		 * @generated
		 */
		EReference FILTER__PROPERTIES = eINSTANCE.getFilter_Properties();

		/**
		 * The meta object literal for the '<em>Property</em>' class.
		 * <!-- begin-user-doc --> <!--
		 * end-user-doc -->
		 * 
		 * @see AppDescriptorPackageImpl#getProperty()
		 * @generated
		 */
		EClass PROPERTY = eINSTANCE.getProperty();

		/**
		 * The meta object literal for the '<em><b>Key</b></em>'
		 * attribute feature. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute PROPERTY__KEY = eINSTANCE.getProperty_Key();

		/**
		 * The meta object literal for the '<em><b>Value</b></em>'
		 * attribute feature. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute PROPERTY__VALUE = eINSTANCE.getProperty_Value();

		/**
		 * The meta object literal for the '<em>Entry Point</em>' class.
		 * <!-- begin-user-doc --> <!--
		 * end-user-doc -->
		 * 
		 * @see AppDescriptorPackageImpl#getEntryPoint()
		 * @generated
		 */
		EClass ENTRY_POINT = eINSTANCE.getEntryPoint();

		/**
		 * The meta object literal for the '<em><b>Id</b></em>'
		 * attribute feature. <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute ENTRY_POINT__ID = eINSTANCE.getEntryPoint_Id();

		/**
		 * The meta object literal for the '<em>Asset Filter</em>' class.
		 * <!-- begin-user-doc --> <!--
		 * end-user-doc -->
		 * 
		 * @see AppDescriptorPackageImpl#getAssetFilter()
		 * @generated
		 */
		EClass ASSET_FILTER = eINSTANCE.getAssetFilter();

		/**
		 * The meta object literal for the '<em><b>Name</b></em>' attribute feature.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute ASSET_FILTER__NAME = eINSTANCE.getAssetFilter_Name();

		/**
		 * The meta object literal for the '<em>Include Pattern</em>' class.
		 * <!-- begin-user-doc --> <!--
		 * end-user-doc -->
		 * 
		 * @see AppDescriptorPackageImpl#getIncludePattern()
		 * @generated
		 */
		EClass INCLUDE_PATTERN = eINSTANCE.getIncludePattern();

		/**
		 * The meta object literal for the '<em>Exclude Pattern</em>' class.
		 * <!-- begin-user-doc --> <!--
		 * end-user-doc -->
		 * 
		 * @see AppDescriptorPackageImpl#getExcludePattern()
		 * @generated
		 */
		EClass EXCLUDE_PATTERN = eINSTANCE.getExcludePattern();

		/**
		 * The meta object literal for the '<em>String Value</em>' class.
		 * <!-- begin-user-doc --> <!--
		 * end-user-doc -->
		 * 
		 * @see AppDescriptorPackageImpl#getStringValue()
		 * @generated
		 */
		EClass STRING_VALUE = eINSTANCE.getStringValue();

		/**
		 * The meta object literal for the '<em><b>Value</b></em>' attribute feature.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @generated
		 */
		EAttribute STRING_VALUE__VALUE = eINSTANCE.getStringValue_Value();

		/**
		 * The meta object literal for the '<em>Orientation Kind</em>' enum.
		 * <!-- begin-user-doc --> <!--
		 * end-user-doc -->
		 * 
		 * @see AppDescriptorPackageImpl#getOrientationKind()
		 * @generated
		 */
		EEnum ORIENTATION_KIND = eINSTANCE.getOrientationKind();

		/**
		 * The meta object literal for the '<em>Action Type Kind</em>' enum.
		 * <!-- begin-user-doc --> <!--
		 * end-user-doc -->
		 * 
		 * @see AppDescriptorPackageImpl#getActionTypeKind()
		 * @generated
		 */
		EEnum ACTION_TYPE_KIND = eINSTANCE.getActionTypeKind();

		/**
		 * The meta object literal for the '<em>Platform Arch Kind</em>' enum.
		 * <!-- begin-user-doc --> <!--
		 * end-user-doc -->
		 * 
		 * @see AppDescriptorPackageImpl#getPlatformArchKind()
		 * @generated
		 */
		EEnum PLATFORM_ARCH_KIND = eINSTANCE.getPlatformArchKind();

		/**
		 * The meta object literal for the '<em>Path Resolver</em>' data type.
		 * <!-- begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @see AppDescriptorPackageImpl#getPathResolver()
		 * @generated
		 */
		EDataType PATH_RESOLVER = eINSTANCE.getPathResolver();

		/**
		 * The meta object literal for the '<em>Yes No</em>' data type. <!--
		 * begin-user-doc --> <!-- end-user-doc -->
		 * 
		 * @see AppDescriptorPackageImpl#getYesNo()
		 * @generated
		 */
		EDataType YES_NO = eINSTANCE.getYesNo();

	}

} //AppDescriptorPackage
