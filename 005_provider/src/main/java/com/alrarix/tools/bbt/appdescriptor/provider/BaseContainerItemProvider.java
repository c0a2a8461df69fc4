package com.alrarix.tools.bbt.appdescriptor.provider;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.BaseContainer;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.ResourceLocator;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.edit.provider.ComposeableAdapterFactory;
import org.eclipse.emf.edit.provider.IEditingDomainItemProvider;
import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;
import org.eclipse.emf.edit.provider.IItemPropertySource;
import org.eclipse.emf.edit.provider.IStructuredItemContentProvider;
import org.eclipse.emf.edit.provider.ITreeItemContentProvider;
import org.eclipse.emf.edit.provider.ItemPropertyDescriptor;
import org.eclipse.emf.edit.provider.ItemProviderAdapter;
import org.eclipse.emf.edit.provider.ViewerNotification;

/**
 * This is the item provider adapter for a {@link com.alrarix.tools.bbt.appdescriptor.BaseContainer} object.
 * <!-- begin-user-doc -->
 * <!-- end-user-doc -->
 * @generated
 */
public class BaseContainerItemProvider
	extends ItemProviderAdapter
	implements
		IEditingDomainItemProvider,
		IStructuredItemContentProvider,
		ITreeItemContentProvider,
		IItemLabelProvider,
		IItemPropertySource {
	/**
	 * This constructs an instance from a factory.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public BaseContainerItemProvider(AdapterFactory adapterFactory) {
		super(adapterFactory);
	}

	/**
	 * This returns the property descriptors for the adapted class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public List<IItemPropertyDescriptor> getPropertyDescriptors(Object object) {
		if (itemPropertyDescriptors == null) {
			super.getPropertyDescriptors(object);

			addEntryPointTypePropertyDescriptor(object);
			addArgumentsPropertyDescriptor(object);
		}
		return itemPropertyDescriptors;
	}

	/**
	 * This adds a property descriptor for the Entry Point Type feature.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected void addEntryPointTypePropertyDescriptor(Object object) {
		itemPropertyDescriptors.add
			(createItemPropertyDescriptor
				(((ComposeableAdapterFactory)adapterFactory).getRootAdapterFactory(),
				 getResourceLocator(),
				 getString("_UI_BaseContainer_entryPointType_feature"),
				 getString("_UI_PropertyDescriptor_description", "_UI_BaseContainer_entryPointType_feature", "_UI_BaseContainer_type"),
				 AppDescriptorPackage.Literals.BASE_CONTAINER__ENTRY_POINT_TYPE,
				 true,
				 false,
				 false,
				 ItemPropertyDescriptor.GENERIC_VALUE_IMAGE,
				 null,
				 null));
	}

	/**
	 * This adds a property descriptor for the Arguments feature.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected void addArgumentsPropertyDescriptor(Object object) {
		itemPropertyDescriptors.add
			(createItemPropertyDescriptor
				(((ComposeableAdapterFactory)adapterFactory).getRootAdapterFactory(),
				 getResourceLocator(),
				 getString("_UI_BaseContainer_arguments_feature"),
				 getString("_UI_PropertyDescriptor_description", "_UI_BaseContainer_arguments_feature", "_UI_BaseContainer_type"),
				 AppDescriptorPackage.Literals.BASE_CONTAINER__ARGUMENTS,
				 true,
				 false,
				 false,
				 ItemPropertyDescriptor.GENERIC_VALUE_IMAGE,
				 null,
				 null));
	}

	/**
	 * This specifies how to implement {@link #getChildren} and is used to deduce an appropriate feature for an
	 * {@link org.eclipse.emf.edit.command.AddCommand}, {@link org.eclipse.emf.edit.command.RemoveCommand} or
	 * {@link org.eclipse.emf.edit.command.MoveCommand} in {@link #createCommand}.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public Collection<? extends EStructuralFeature> getChildrenFeatures(Object object) {
		if (childrenFeatures == null) {
			super.getChildrenFeatures(object);
			childrenFeatures.add(AppDescriptorPackage.Literals.BASE_CONTAINER__APP_NAME);
			childrenFeatures.add(AppDescriptorPackage.Literals.BASE_CONTAINER__ICON_LIST);
			childrenFeatures.add(AppDescriptorPackage.Literals.BASE_CONTAINER__SPLASH_SCREEN_LIST);
			childrenFeatures.add(AppDescriptorPackage.Literals.BASE_CONTAINER__SPLASH_SCREEN);
			childrenFeatures.add(AppDescriptorPackage.Literals.BASE_CONTAINER__INITIAL_WINDOW);
			childrenFeatures.add(AppDescriptorPackage.Literals.BASE_CONTAINER__ENVIRONMENT);
			childrenFeatures.add(AppDescriptorPackage.Literals.BASE_CONTAINER__ACTIONS);
			childrenFeatures.add(AppDescriptorPackage.Literals.BASE_CONTAINER__ARG_VALUES);
			childrenFeatures.add(AppDescriptorPackage.Literals.BASE_CONTAINER__ENTRY_PROPERTIES);
		}
		return childrenFeatures;
	}

	/**
	 * This returns the child feature for the given child.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	protected EStructuralFeature getChildFeature(Object object, Object child) {
		return super.getChildFeature(object, child);
	}

	/**
	 * This returns the label text for the adapted class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public String getText(Object object) {
		String label = ((BaseContainer)object).getEntryPointType();
		return label == null || label.length() == 0 ?
			getString("_UI_BaseContainer_type") :
			getString("_UI_BaseContainer_type") + " " + label;
	}

	/**
	 * This handles model notifications by calling {@link #updateChildren} to update any cached
	 * children and by creating a viewer notification, which it passes to {@link #fireNotifyChanged}.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public void notifyChanged(Notification notification) {
		updateChildren(notification);

		switch (notification.getFeatureID(BaseContainer.class)) {
			case AppDescriptorPackage.BASE_CONTAINER__APP_NAME:
			case AppDescriptorPackage.BASE_CONTAINER__ICON_LIST:
			case AppDescriptorPackage.BASE_CONTAINER__SPLASH_SCREEN_LIST:
			case AppDescriptorPackage.BASE_CONTAINER__SPLASH_SCREEN:
			case AppDescriptorPackage.BASE_CONTAINER__INITIAL_WINDOW:
			case AppDescriptorPackage.BASE_CONTAINER__ENVIRONMENT:
			case AppDescriptorPackage.BASE_CONTAINER__ACTIONS:
			case AppDescriptorPackage.BASE_CONTAINER__ARG_VALUES:
			case AppDescriptorPackage.BASE_CONTAINER__ENTRY_PROPERTIES:
				fireNotifyChanged(new ViewerNotification(notification, notification.getNotifier(), true, false));
				return;
			case AppDescriptorPackage.BASE_CONTAINER__ENTRY_POINT_TYPE:
			case AppDescriptorPackage.BASE_CONTAINER__ARGUMENTS:
				fireNotifyChanged(new ViewerNotification(notification, notification.getNotifier(), false, true));
				return;
		}
		super.notifyChanged(notification);
	}

	/**
	 * This adds {@link org.eclipse.emf.edit.command.CommandParameter}s describing the children
	 * that can be created under this object.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	protected void collectNewChildDescriptors(Collection<Object> newChildDescriptors, Object object) {
		super.collectNewChildDescriptors(newChildDescriptors, object);

		newChildDescriptors.add
			(createChildParameter
				(AppDescriptorPackage.Literals.BASE_CONTAINER__APP_NAME,
				 AppDescriptorFactory.eINSTANCE.createLocalized()));

		newChildDescriptors.add
			(createChildParameter
				(AppDescriptorPackage.Literals.BASE_CONTAINER__ICON_LIST,
				 AppDescriptorFactory.eINSTANCE.createIconList()));

		newChildDescriptors.add
			(createChildParameter
				(AppDescriptorPackage.Literals.BASE_CONTAINER__SPLASH_SCREEN_LIST,
				 AppDescriptorFactory.eINSTANCE.createSplashScreenList()));

		newChildDescriptors.add
			(createChildParameter
				(AppDescriptorPackage.Literals.BASE_CONTAINER__SPLASH_SCREEN,
				 AppDescriptorFactory.eINSTANCE.createLocalized()));

		newChildDescriptors.add
			(createChildParameter
				(AppDescriptorPackage.Literals.BASE_CONTAINER__INITIAL_WINDOW,
				 AppDescriptorFactory.eINSTANCE.createInitialWindow()));

		newChildDescriptors.add
			(createChildParameter
				(AppDescriptorPackage.Literals.BASE_CONTAINER__ENVIRONMENT,
				 AppDescriptorFactory.eINSTANCE.createVariable()));

		newChildDescriptors.add
			(createChildParameter
				(AppDescriptorPackage.Literals.BASE_CONTAINER__ACTIONS,
				 AppDescriptorFactory.eINSTANCE.createAction()));

		newChildDescriptors.add
			(createChildParameter
				(AppDescriptorPackage.Literals.BASE_CONTAINER__ARG_VALUES,
				 AppDescriptorFactory.eINSTANCE.createStringValue()));

		newChildDescriptors.add
			(createChildParameter
				(AppDescriptorPackage.Literals.BASE_CONTAINER__ENTRY_PROPERTIES,
				 AppDescriptorFactory.eINSTANCE.createVariable()));
	}

	/**
	 * This returns the label text for {@link org.eclipse.emf.edit.command.CreateChildCommand}.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public String getCreateChildText(Object owner, Object feature, Object child, Collection<?> selection) {
		Object childFeature = feature;
		Object childObject = child;

		boolean qualify =
			childFeature == AppDescriptorPackage.Literals.BASE_CONTAINER__APP_NAME ||
			childFeature == AppDescriptorPackage.Literals.BASE_CONTAINER__SPLASH_SCREEN ||
			childFeature == AppDescriptorPackage.Literals.BASE_CONTAINER__ENVIRONMENT ||
			childFeature == AppDescriptorPackage.Literals.BASE_CONTAINER__ENTRY_PROPERTIES;

		if (qualify) {
			return getString
				("_UI_CreateChild_text2",
				 new Object[] { getTypeText(childObject), getFeatureText(childFeature), getTypeText(owner) });
		}
		return super.getCreateChildText(owner, feature, child, selection);
	}

	/**
	 * Return the resource locator for this item provider's resources.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public ResourceLocator getResourceLocator() {
		return AppDescriptorEditPlugin.INSTANCE;
	}

}
