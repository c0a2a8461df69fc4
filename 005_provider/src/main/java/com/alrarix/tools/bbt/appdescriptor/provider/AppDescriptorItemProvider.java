/*
 * Adapts AppDescriptor model objects for EMF editing views. It supplies property-sheet
 * descriptors, tree children, an icon and a label, and it turns model change notifications into
 * viewer refreshes. The property descriptor list and the children feature list are built on first
 * request and cached in inherited fields. Entries from the superclass come first, and this class
 * appends its own after them. Edits to the scalar attributes only relabel the viewer, while
 * changes to configurations refresh its structure. New-child creation offers a Configuration, and
 * creation labels for four base-container features are qualified with the owner's type.
 */
package com.alrarix.tools.bbt.appdescriptor.provider;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.edit.provider.ComposeableAdapterFactory;
import org.eclipse.emf.edit.provider.IEditingDomainItemProvider;
import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;
import org.eclipse.emf.edit.provider.IItemPropertySource;
import org.eclipse.emf.edit.provider.IStructuredItemContentProvider;
import org.eclipse.emf.edit.provider.ITreeItemContentProvider;
import org.eclipse.emf.edit.provider.ItemPropertyDescriptor;
import org.eclipse.emf.edit.provider.ViewerNotification;

/**
 * The adapter factory keeps one instance for all AppDescriptor objects. Per-object state therefore
 * cannot live in fields here, and the cached descriptor and feature lists are shared by every
 * object.
 */
public class AppDescriptorItemProvider
	extends ContainerItemProvider
	implements	
		IEditingDomainItemProvider, 
		IStructuredItemContentProvider,
		ITreeItemContentProvider,
		IItemLabelProvider, 
		IItemPropertySource {
	/**
	 * The factory passed in is the one that created this provider. Its root factory is what each
	 * property descriptor receives, so property editors resolve adapters through the whole
	 * composed factory.
	 */
	public AppDescriptorItemProvider(AdapterFactory adapterFactory) {
		super(adapterFactory);
	}

	@Override
	public List<IItemPropertyDescriptor> getPropertyDescriptors(Object object) {
		// The list is filled only once, and later calls return the cached list unchanged. The add
		// calls below fix the order of entries after the inherited ones.
		if (itemPropertyDescriptors == null) {
			// This call sets up the shared list and any inherited descriptors before the appends
			// below, which would fail on a null list.
			super.getPropertyDescriptors(object);

			addPackageNamePropertyDescriptor(object);
			addPackageIDPropertyDescriptor(object);
			addPackageVersionPropertyDescriptor(object);
			addPackageLocaleListPropertyDescriptor(object);
			addPackageLocalePropertyDescriptor(object);
			addBuildIDPropertyDescriptor(object);
			addBuildIDFilePropertyDescriptor(object);
			addAuthorNamePropertyDescriptor(object);
			addAuthorIDPropertyDescriptor(object);
		}
		return itemPropertyDescriptors;
	}

	/**
	 * The booleans mean settable, not multi-line and unsorted choices. The two trailing nulls give
	 * no category and no filter flags. The description fills the generic description pattern with
	 * the localized feature and type names.
	 */
	protected void addPackageNamePropertyDescriptor(Object object) {
		itemPropertyDescriptors.add
			(createItemPropertyDescriptor
				(((ComposeableAdapterFactory)adapterFactory).getRootAdapterFactory(),
				 getResourceLocator(),
				 getString("_UI_AppDescriptor_packageName_feature"),
				 getString("_UI_PropertyDescriptor_description", "_UI_AppDescriptor_packageName_feature", "_UI_AppDescriptor_type"),
				 AppDescriptorPackage.Literals.APP_DESCRIPTOR__PACKAGE_NAME,
				 true,
				 false,
				 false,
				 ItemPropertyDescriptor.GENERIC_VALUE_IMAGE,
				 null,
				 null));
	}

	/**
	 * Same settings as packageName: an editable, single-line entry with the generic value icon.
	 */
	protected void addPackageIDPropertyDescriptor(Object object) {
		itemPropertyDescriptors.add
			(createItemPropertyDescriptor
				(((ComposeableAdapterFactory)adapterFactory).getRootAdapterFactory(),
				 getResourceLocator(),
				 getString("_UI_AppDescriptor_packageID_feature"),
				 getString("_UI_PropertyDescriptor_description", "_UI_AppDescriptor_packageID_feature", "_UI_AppDescriptor_type"),
				 AppDescriptorPackage.Literals.APP_DESCRIPTOR__PACKAGE_ID,
				 true,
				 false,
				 false,
				 ItemPropertyDescriptor.GENERIC_VALUE_IMAGE,
				 null,
				 null));
	}

	/**
	 * Same settings as packageName, bound to the packageVersion feature.
	 */
	protected void addPackageVersionPropertyDescriptor(Object object) {
		itemPropertyDescriptors.add
			(createItemPropertyDescriptor
				(((ComposeableAdapterFactory)adapterFactory).getRootAdapterFactory(),
				 getResourceLocator(),
				 getString("_UI_AppDescriptor_packageVersion_feature"),
				 getString("_UI_PropertyDescriptor_description", "_UI_AppDescriptor_packageVersion_feature", "_UI_AppDescriptor_type"),
				 AppDescriptorPackage.Literals.APP_DESCRIPTOR__PACKAGE_VERSION,
				 true,
				 false,
				 false,
				 ItemPropertyDescriptor.GENERIC_VALUE_IMAGE,
				 null,
				 null));
	}

	/**
	 * Same settings as packageName, bound to the packageLocaleList feature.
	 */
	protected void addPackageLocaleListPropertyDescriptor(Object object) {
		itemPropertyDescriptors.add
			(createItemPropertyDescriptor
				(((ComposeableAdapterFactory)adapterFactory).getRootAdapterFactory(),
				 getResourceLocator(),
				 getString("_UI_AppDescriptor_packageLocaleList_feature"),
				 getString("_UI_PropertyDescriptor_description", "_UI_AppDescriptor_packageLocaleList_feature", "_UI_AppDescriptor_type"),
				 AppDescriptorPackage.Literals.APP_DESCRIPTOR__PACKAGE_LOCALE_LIST,
				 true,
				 false,
				 false,
				 ItemPropertyDescriptor.GENERIC_VALUE_IMAGE,
				 null,
				 null));
	}

	/**
	 * Same settings as packageName, bound to the packageLocale feature.
	 */
	protected void addPackageLocalePropertyDescriptor(Object object) {
		itemPropertyDescriptors.add
			(createItemPropertyDescriptor
				(((ComposeableAdapterFactory)adapterFactory).getRootAdapterFactory(),
				 getResourceLocator(),
				 getString("_UI_AppDescriptor_packageLocale_feature"),
				 getString("_UI_PropertyDescriptor_description", "_UI_AppDescriptor_packageLocale_feature", "_UI_AppDescriptor_type"),
				 AppDescriptorPackage.Literals.APP_DESCRIPTOR__PACKAGE_LOCALE,
				 true,
				 false,
				 false,
				 ItemPropertyDescriptor.GENERIC_VALUE_IMAGE,
				 null,
				 null));
	}

	/**
	 * This is the only descriptor here that uses INTEGRAL_VALUE_IMAGE; the others use the generic
	 * value icon.
	 */
	protected void addBuildIDPropertyDescriptor(Object object) {
		itemPropertyDescriptors.add
			(createItemPropertyDescriptor
				(((ComposeableAdapterFactory)adapterFactory).getRootAdapterFactory(),
				 getResourceLocator(),
				 getString("_UI_AppDescriptor_buildID_feature"),
				 getString("_UI_PropertyDescriptor_description", "_UI_AppDescriptor_buildID_feature", "_UI_AppDescriptor_type"),
				 AppDescriptorPackage.Literals.APP_DESCRIPTOR__BUILD_ID,
				 true,
				 false,
				 false,
				 ItemPropertyDescriptor.INTEGRAL_VALUE_IMAGE,
				 null,
				 null));
	}

	/**
	 * Same settings as packageName, bound to the buildIDFile feature.
	 */
	protected void addBuildIDFilePropertyDescriptor(Object object) {
		itemPropertyDescriptors.add
			(createItemPropertyDescriptor
				(((ComposeableAdapterFactory)adapterFactory).getRootAdapterFactory(),
				 getResourceLocator(),
				 getString("_UI_AppDescriptor_buildIDFile_feature"),
				 getString("_UI_PropertyDescriptor_description", "_UI_AppDescriptor_buildIDFile_feature", "_UI_AppDescriptor_type"),
				 AppDescriptorPackage.Literals.APP_DESCRIPTOR__BUILD_ID_FILE,
				 true,
				 false,
				 false,
				 ItemPropertyDescriptor.GENERIC_VALUE_IMAGE,
				 null,
				 null));
	}

	/**
	 * Same settings as packageName, bound to the authorName feature.
	 */
	protected void addAuthorNamePropertyDescriptor(Object object) {
		itemPropertyDescriptors.add
			(createItemPropertyDescriptor
				(((ComposeableAdapterFactory)adapterFactory).getRootAdapterFactory(),
				 getResourceLocator(),
				 getString("_UI_AppDescriptor_authorName_feature"),
				 getString("_UI_PropertyDescriptor_description", "_UI_AppDescriptor_authorName_feature", "_UI_AppDescriptor_type"),
				 AppDescriptorPackage.Literals.APP_DESCRIPTOR__AUTHOR_NAME,
				 true,
				 false,
				 false,
				 ItemPropertyDescriptor.GENERIC_VALUE_IMAGE,
				 null,
				 null));
	}

	/**
	 * Same settings as packageName, bound to the authorID feature.
	 */
	protected void addAuthorIDPropertyDescriptor(Object object) {
		itemPropertyDescriptors.add
			(createItemPropertyDescriptor
				(((ComposeableAdapterFactory)adapterFactory).getRootAdapterFactory(),
				 getResourceLocator(),
				 getString("_UI_AppDescriptor_authorID_feature"),
				 getString("_UI_PropertyDescriptor_description", "_UI_AppDescriptor_authorID_feature", "_UI_AppDescriptor_type"),
				 AppDescriptorPackage.Literals.APP_DESCRIPTOR__AUTHOR_ID,
				 true,
				 false,
				 false,
				 ItemPropertyDescriptor.GENERIC_VALUE_IMAGE,
				 null,
				 null));
	}

	@Override
	public Collection<? extends EStructuralFeature> getChildrenFeatures(Object object) {
		// Built once and cached. Configurations is appended after any inherited children features,
		// and this collection decides which contained objects appear as tree children.
		if (childrenFeatures == null) {
			super.getChildrenFeatures(object);
			childrenFeatures.add(AppDescriptorPackage.Literals.APP_DESCRIPTOR__CONFIGURATIONS);
		}
		return childrenFeatures;
	}

	@Override
	protected EStructuralFeature getChildFeature(Object object, Object child) {
		// Check the type of the specified child object and return the proper feature to use for
		// adding (see {@link AddCommand}) it as a child.

		return super.getChildFeature(object, child);
	}

	@Override
	public Object getImage(Object object) {
		// The icon is loaded through the resource locator under the key full/obj16/AppDescriptor,
		// and overlayImage may decorate it for the given object.
		return overlayImage(object, getResourceLocator().getImage("full/obj16/AppDescriptor"));
	}

	@Override
	public String getText(Object object) {
		// The cast requires an AppDescriptor. For example, a packageName of "demo" gives the type
		// label, a space and "demo", while a null or empty name gives the type label alone.
		String label = ((AppDescriptor)object).getPackageName();
		return label == null || label.length() == 0 ?
			getString("_UI_AppDescriptor_type") :
			getString("_UI_AppDescriptor_type") + " " + label;
		}

	@Override
	public void notifyChanged(Notification notification) {
		// Runs before the switch so any child bookkeeping in the superclass is updated before
		// viewers hear of the change.
		updateChildren(notification);

		// Maps the notification's feature to AppDescriptor feature IDs. IDs not listed here fall
		// through to the superclass.
		switch (notification.getFeatureID(AppDescriptor.class)) {
			case AppDescriptorPackage.APP_DESCRIPTOR__PACKAGE_NAME:
			case AppDescriptorPackage.APP_DESCRIPTOR__PACKAGE_ID:
			case AppDescriptorPackage.APP_DESCRIPTOR__PACKAGE_VERSION:
			case AppDescriptorPackage.APP_DESCRIPTOR__PACKAGE_LOCALE_LIST:
			case AppDescriptorPackage.APP_DESCRIPTOR__PACKAGE_LOCALE:
			case AppDescriptorPackage.APP_DESCRIPTOR__BUILD_ID:
			case AppDescriptorPackage.APP_DESCRIPTOR__BUILD_ID_FILE:
			case AppDescriptorPackage.APP_DESCRIPTOR__AUTHOR_NAME:
			case AppDescriptorPackage.APP_DESCRIPTOR__AUTHOR_ID:
				// Content refresh false and label update true: attribute edits only redraw this
				// element's label and properties.
				fireNotifyChanged(new ViewerNotification(notification, notification.getNotifier(), false, true));
				return;
			case AppDescriptorPackage.APP_DESCRIPTOR__CONFIGURATIONS:
				// Content refresh true and label update false: adding or removing configurations
				// changes the subtree, so the children are reloaded.
				fireNotifyChanged(new ViewerNotification(notification, notification.getNotifier(), true, false));
				return;
		}
		// Reached only for features not listed above, such as inherited ones.
		super.notifyChanged(notification);
	}

	@Override
	protected void collectNewChildDescriptors(Collection<Object> newChildDescriptors, Object object) {
		// The superclass runs first, so inherited child options come before the Configuration
		// option.
		super.collectNewChildDescriptors(newChildDescriptors, object);

		// A fresh Configuration from the factory singleton is the prototype child placed into
		// configurations when the user picks this entry.
		newChildDescriptors.add
			(createChildParameter
				(AppDescriptorPackage.Literals.APP_DESCRIPTOR__CONFIGURATIONS,
				 AppDescriptorFactory.eINSTANCE.createConfiguration()));
	}

	@Override
	public String getCreateChildText(Object owner, Object feature, Object child, Collection<?> selection) {
		Object childFeature = feature;
		Object childObject = child;

		// True only when the feature is identical to one of these four base-container literals.
		boolean qualify =
			childFeature == AppDescriptorPackage.Literals.BASE_CONTAINER__APP_NAME ||
			childFeature == AppDescriptorPackage.Literals.BASE_CONTAINER__SPLASH_SCREEN ||
			childFeature == AppDescriptorPackage.Literals.BASE_CONTAINER__ENVIRONMENT ||
			childFeature == AppDescriptorPackage.Literals.BASE_CONTAINER__ENTRY_PROPERTIES;

		if (qualify) {
			// The _UI_CreateChild_text2 pattern is filled with the child type, the feature name
			// and the owner type, in that order.
			return getString
				("_UI_CreateChild_text2",
				 new Object[] { getTypeText(childObject), getFeatureText(childFeature), getTypeText(owner) });
		}
		return super.getCreateChildText(owner, feature, child, selection);
	}
}
