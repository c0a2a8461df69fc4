package com.alrarix.tools.bbt.appdescriptor.provider;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.InvokeTarget;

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
 * This is the item provider adapter for a {@link com.alrarix.tools.bbt.appdescriptor.InvokeTarget} object.
 * @generated
 */
public class InvokeTargetItemProvider
	extends ItemProviderAdapter
	implements
		IEditingDomainItemProvider,
		IStructuredItemContentProvider,
		ITreeItemContentProvider,
		IItemLabelProvider,
		IItemPropertySource {
	public InvokeTargetItemProvider(AdapterFactory adapterFactory) {
		super(adapterFactory);
	}

	@Override
	public List<IItemPropertyDescriptor> getPropertyDescriptors(Object object) {
		if (itemPropertyDescriptors == null) {
			super.getPropertyDescriptors(object);

			addIdPropertyDescriptor(object);
			addTypePropertyDescriptor(object);
			addEntryPointIdPropertyDescriptor(object);
			addRequirePropertyDescriptor(object);
		}
		return itemPropertyDescriptors;
	}

	protected void addIdPropertyDescriptor(Object object) {
		itemPropertyDescriptors.add
			(createItemPropertyDescriptor
				(((ComposeableAdapterFactory)adapterFactory).getRootAdapterFactory(),
				 getResourceLocator(),
				 getString("_UI_InvokeTarget_id_feature"),
				 getString("_UI_PropertyDescriptor_description", "_UI_InvokeTarget_id_feature", "_UI_InvokeTarget_type"),
				 AppDescriptorPackage.Literals.INVOKE_TARGET__ID,
				 true,
				 false,
				 false,
				 ItemPropertyDescriptor.GENERIC_VALUE_IMAGE,
				 null,
				 null));
	}

	protected void addTypePropertyDescriptor(Object object) {
		itemPropertyDescriptors.add
			(createItemPropertyDescriptor
				(((ComposeableAdapterFactory)adapterFactory).getRootAdapterFactory(),
				 getResourceLocator(),
				 getString("_UI_InvokeTarget_type_feature"),
				 getString("_UI_PropertyDescriptor_description", "_UI_InvokeTarget_type_feature", "_UI_InvokeTarget_type"),
				 AppDescriptorPackage.Literals.INVOKE_TARGET__TYPE,
				 true,
				 false,
				 false,
				 ItemPropertyDescriptor.GENERIC_VALUE_IMAGE,
				 null,
				 null));
	}

	protected void addEntryPointIdPropertyDescriptor(Object object) {
		itemPropertyDescriptors.add
			(createItemPropertyDescriptor
				(((ComposeableAdapterFactory)adapterFactory).getRootAdapterFactory(),
				 getResourceLocator(),
				 getString("_UI_InvokeTarget_entryPointId_feature"),
				 getString("_UI_PropertyDescriptor_description", "_UI_InvokeTarget_entryPointId_feature", "_UI_InvokeTarget_type"),
				 AppDescriptorPackage.Literals.INVOKE_TARGET__ENTRY_POINT_ID,
				 true,
				 false,
				 false,
				 ItemPropertyDescriptor.GENERIC_VALUE_IMAGE,
				 null,
				 null));
	}

	protected void addRequirePropertyDescriptor(Object object) {
		itemPropertyDescriptors.add
			(createItemPropertyDescriptor
				(((ComposeableAdapterFactory)adapterFactory).getRootAdapterFactory(),
				 getResourceLocator(),
				 getString("_UI_InvokeTarget_require_feature"),
				 getString("_UI_PropertyDescriptor_description", "_UI_InvokeTarget_require_feature", "_UI_InvokeTarget_type"),
				 AppDescriptorPackage.Literals.INVOKE_TARGET__REQUIRE,
				 true,
				 false,
				 false,
				 ItemPropertyDescriptor.GENERIC_VALUE_IMAGE,
				 null,
				 null));
	}

	@Override
	public Collection<? extends EStructuralFeature> getChildrenFeatures(Object object) {
		if (childrenFeatures == null) {
			super.getChildrenFeatures(object);
			childrenFeatures.add(AppDescriptorPackage.Literals.INVOKE_TARGET__NAME);
			childrenFeatures.add(AppDescriptorPackage.Literals.INVOKE_TARGET__FILTERS);
			childrenFeatures.add(AppDescriptorPackage.Literals.INVOKE_TARGET__ICON_LIST);
			childrenFeatures.add(AppDescriptorPackage.Literals.INVOKE_TARGET__SPLASH_SCREEN_LIST);
		}
		return childrenFeatures;
	}

	@Override
	public Object getImage(Object object) {
		return overlayImage(object, getResourceLocator().getImage("full/obj16/InvokeTarget"));
	}

	@Override
	public String getText(Object object) {
		String label = ((InvokeTarget)object).getId();
		return label == null || label.length() == 0 ?
			getString("_UI_InvokeTarget_type") :
			getString("_UI_InvokeTarget_type") + " " + label; //$NON-NLS-1$
	}

	@Override
	public void notifyChanged(Notification notification) {
		updateChildren(notification);

		switch (notification.getFeatureID(InvokeTarget.class)) {
			case AppDescriptorPackage.INVOKE_TARGET__ID:
			case AppDescriptorPackage.INVOKE_TARGET__TYPE:
			case AppDescriptorPackage.INVOKE_TARGET__ENTRY_POINT_ID:
			case AppDescriptorPackage.INVOKE_TARGET__REQUIRE:
				fireNotifyChanged(new ViewerNotification(notification, notification.getNotifier(), false, true));
				return;
			case AppDescriptorPackage.INVOKE_TARGET__NAME:
			case AppDescriptorPackage.INVOKE_TARGET__FILTERS:
			case AppDescriptorPackage.INVOKE_TARGET__ICON_LIST:
			case AppDescriptorPackage.INVOKE_TARGET__SPLASH_SCREEN_LIST:
				fireNotifyChanged(new ViewerNotification(notification, notification.getNotifier(), true, false));
				return;
		}
		super.notifyChanged(notification);
	}

	@Override
	protected void collectNewChildDescriptors(Collection<Object> newChildDescriptors, Object object) {
		super.collectNewChildDescriptors(newChildDescriptors, object);

		newChildDescriptors.add
			(createChildParameter
				(AppDescriptorPackage.Literals.INVOKE_TARGET__NAME,
				 AppDescriptorFactory.eINSTANCE.createLocalized()));

		newChildDescriptors.add
			(createChildParameter
				(AppDescriptorPackage.Literals.INVOKE_TARGET__FILTERS,
				 AppDescriptorFactory.eINSTANCE.createFilter()));

		newChildDescriptors.add
			(createChildParameter
				(AppDescriptorPackage.Literals.INVOKE_TARGET__ICON_LIST,
				 AppDescriptorFactory.eINSTANCE.createIconList()));

		newChildDescriptors.add
			(createChildParameter
				(AppDescriptorPackage.Literals.INVOKE_TARGET__SPLASH_SCREEN_LIST,
				 AppDescriptorFactory.eINSTANCE.createSplashScreenList()));
	}

	@Override
	public ResourceLocator getResourceLocator() {
		return AppDescriptorEditPlugin.INSTANCE;
	}

}
