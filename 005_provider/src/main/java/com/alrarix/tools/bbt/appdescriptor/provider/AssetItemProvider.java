package com.alrarix.tools.bbt.appdescriptor.provider;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.Asset;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.ResourceLocator;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.FeatureMapUtil;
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
 * This is the item provider adapter for a {@link com.alrarix.tools.bbt.appdescriptor.Asset} object.
 * @generated
 */
public class AssetItemProvider
	extends ItemProviderAdapter
	implements
		IEditingDomainItemProvider,
		IStructuredItemContentProvider,
		ITreeItemContentProvider,
		IItemLabelProvider,
		IItemPropertySource {
	public AssetItemProvider(AdapterFactory adapterFactory) {
		super(adapterFactory);
	}

	@Override
	public List<IItemPropertyDescriptor> getPropertyDescriptors(Object object) {
		if (itemPropertyDescriptors == null) {
			super.getPropertyDescriptors(object);

			addSourcePathPropertyDescriptor(object);
			addTargetPathPropertyDescriptor(object);
			addEntryPropertyDescriptor(object);
			addTypePropertyDescriptor(object);
			addEffectiveTargetPathPropertyDescriptor(object);
			addDefaultExcludesPropertyDescriptor(object);
			addEntryPointIdPropertyDescriptor(object);
			addPublicPropertyDescriptor(object);
		}
		return itemPropertyDescriptors;
	}

	protected void addSourcePathPropertyDescriptor(Object object) {
		itemPropertyDescriptors.add
			(createItemPropertyDescriptor
				(((ComposeableAdapterFactory)adapterFactory).getRootAdapterFactory(),
				 getResourceLocator(),
				 getString("_UI_Asset_sourcePath_feature"),
				 getString("_UI_PropertyDescriptor_description", "_UI_Asset_sourcePath_feature", "_UI_Asset_type"),
				 AppDescriptorPackage.Literals.ASSET__SOURCE_PATH,
				 true,
				 false,
				 false,
				 ItemPropertyDescriptor.GENERIC_VALUE_IMAGE,
				 null,
				 null));
	}

	protected void addTargetPathPropertyDescriptor(Object object) {
		itemPropertyDescriptors.add
			(createItemPropertyDescriptor
				(((ComposeableAdapterFactory)adapterFactory).getRootAdapterFactory(),
				 getResourceLocator(),
				 getString("_UI_Asset_targetPath_feature"),
				 getString("_UI_PropertyDescriptor_description", "_UI_Asset_targetPath_feature", "_UI_Asset_type"),
				 AppDescriptorPackage.Literals.ASSET__TARGET_PATH,
				 true,
				 false,
				 false,
				 ItemPropertyDescriptor.GENERIC_VALUE_IMAGE,
				 null,
				 null));
	}

	protected void addEntryPropertyDescriptor(Object object) {
		itemPropertyDescriptors.add
			(createItemPropertyDescriptor
				(((ComposeableAdapterFactory)adapterFactory).getRootAdapterFactory(),
				 getResourceLocator(),
				 getString("_UI_Asset_entry_feature"),
				 getString("_UI_PropertyDescriptor_description", "_UI_Asset_entry_feature", "_UI_Asset_type"),
				 AppDescriptorPackage.Literals.ASSET__ENTRY,
				 true,
				 false,
				 false,
				 ItemPropertyDescriptor.BOOLEAN_VALUE_IMAGE,
				 null,
				 null));
	}

	protected void addTypePropertyDescriptor(Object object) {
		itemPropertyDescriptors.add
			(createItemPropertyDescriptor
				(((ComposeableAdapterFactory)adapterFactory).getRootAdapterFactory(),
				 getResourceLocator(),
				 getString("_UI_Asset_type_feature"),
				 getString("_UI_PropertyDescriptor_description", "_UI_Asset_type_feature", "_UI_Asset_type"),
				 AppDescriptorPackage.Literals.ASSET__TYPE,
				 true,
				 false,
				 false,
				 ItemPropertyDescriptor.GENERIC_VALUE_IMAGE,
				 null,
				 null));
	}

	protected void addEffectiveTargetPathPropertyDescriptor(Object object) {
		itemPropertyDescriptors.add
			(createItemPropertyDescriptor
				(((ComposeableAdapterFactory)adapterFactory).getRootAdapterFactory(),
				 getResourceLocator(),
				 getString("_UI_Asset_effectiveTargetPath_feature"),
				 getString("_UI_PropertyDescriptor_description", "_UI_Asset_effectiveTargetPath_feature", "_UI_Asset_type"),
				 AppDescriptorPackage.Literals.ASSET__EFFECTIVE_TARGET_PATH,
				 false,
				 false,
				 false,
				 ItemPropertyDescriptor.GENERIC_VALUE_IMAGE,
				 null,
				 null));
	}

	protected void addDefaultExcludesPropertyDescriptor(Object object) {
		itemPropertyDescriptors.add
			(createItemPropertyDescriptor
				(((ComposeableAdapterFactory)adapterFactory).getRootAdapterFactory(),
				 getResourceLocator(),
				 getString("_UI_Asset_defaultExcludes_feature"),
				 getString("_UI_PropertyDescriptor_description", "_UI_Asset_defaultExcludes_feature", "_UI_Asset_type"),
				 AppDescriptorPackage.Literals.ASSET__DEFAULT_EXCLUDES,
				 true,
				 false,
				 false,
				 ItemPropertyDescriptor.BOOLEAN_VALUE_IMAGE,
				 null,
				 null));
	}

	protected void addEntryPointIdPropertyDescriptor(Object object) {
		itemPropertyDescriptors.add
			(createItemPropertyDescriptor
				(((ComposeableAdapterFactory)adapterFactory).getRootAdapterFactory(),
				 getResourceLocator(),
				 getString("_UI_Asset_entryPointId_feature"),
				 getString("_UI_PropertyDescriptor_description", "_UI_Asset_entryPointId_feature", "_UI_Asset_type"),
				 AppDescriptorPackage.Literals.ASSET__ENTRY_POINT_ID,
				 true,
				 false,
				 false,
				 ItemPropertyDescriptor.GENERIC_VALUE_IMAGE,
				 null,
				 null));
	}

	protected void addPublicPropertyDescriptor(Object object) {
		itemPropertyDescriptors.add
			(createItemPropertyDescriptor
				(((ComposeableAdapterFactory)adapterFactory).getRootAdapterFactory(),
				 getResourceLocator(),
				 getString("_UI_Asset_public_feature"),
				 getString("_UI_PropertyDescriptor_description", "_UI_Asset_public_feature", "_UI_Asset_type"),
				 AppDescriptorPackage.Literals.ASSET__PUBLIC,
				 true,
				 false,
				 false,
				 ItemPropertyDescriptor.BOOLEAN_VALUE_IMAGE,
				 null,
				 null));
	}

	@Override
	public Collection<? extends EStructuralFeature> getChildrenFeatures(Object object) {
		if (childrenFeatures == null) {
			super.getChildrenFeatures(object);
			childrenFeatures.add(AppDescriptorPackage.Literals.ASSET__FILTERS);
		}
		return childrenFeatures;
	}

	@Override
	public Object getImage(Object object) {
		return overlayImage(object, getResourceLocator().getImage("full/obj16/Asset"));
	}

	@Override
	public String getText(Object object) {
		String label = ((Asset)object).getSourcePath();
		return label == null || label.length() == 0 ?
			getString("_UI_Asset_type") :
			getString("_UI_Asset_type") + " " + label; //$NON-NLS-1$
	}

	@Override
	public void notifyChanged(Notification notification) {
		updateChildren(notification);

		switch (notification.getFeatureID(Asset.class)) {
			case AppDescriptorPackage.ASSET__SOURCE_PATH:
			case AppDescriptorPackage.ASSET__TARGET_PATH:
			case AppDescriptorPackage.ASSET__ENTRY:
			case AppDescriptorPackage.ASSET__TYPE:
			case AppDescriptorPackage.ASSET__EFFECTIVE_TARGET_PATH:
			case AppDescriptorPackage.ASSET__DEFAULT_EXCLUDES:
			case AppDescriptorPackage.ASSET__ENTRY_POINT_ID:
			case AppDescriptorPackage.ASSET__PUBLIC:
				fireNotifyChanged(new ViewerNotification(notification, notification.getNotifier(), false, true));
				return;
			case AppDescriptorPackage.ASSET__FILTERS:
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
				(AppDescriptorPackage.Literals.ASSET__FILTERS,
				 FeatureMapUtil.createEntry
					(AppDescriptorPackage.Literals.ASSET__INCLUDES,
					 AppDescriptorFactory.eINSTANCE.createIncludePattern())));

		newChildDescriptors.add
			(createChildParameter
				(AppDescriptorPackage.Literals.ASSET__FILTERS,
				 FeatureMapUtil.createEntry
					(AppDescriptorPackage.Literals.ASSET__EXCLUDES,
					 AppDescriptorFactory.eINSTANCE.createExcludePattern())));
	}

	@Override
	public ResourceLocator getResourceLocator() {
		return AppDescriptorEditPlugin.INSTANCE;
	}

}
