/*
 * Creates and caches the item providers for the app descriptor model classes and joins them into a
 * composed factory tree. Each create method builds its provider on first call and returns the same
 * instance afterwards, so one provider serves every object of that class. adapt narrows requests
 * to the five provider interfaces registered in the constructor, plus whatever the base factory
 * accepts. Change notifications fired here reach this factory's listeners and then the parent
 * composed factory. dispose releases each provider created so far.
 */
package com.alrarix.tools.bbt.appdescriptor.provider;

import com.alrarix.tools.bbt.appdescriptor.util.AppDescriptorAdapterFactory;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.edit.provider.ChangeNotifier;
import org.eclipse.emf.edit.provider.ComposeableAdapterFactory;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.provider.IChangeNotifier;
import org.eclipse.emf.edit.provider.IDisposable;
import org.eclipse.emf.edit.provider.IEditingDomainItemProvider;
import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.emf.edit.provider.IItemPropertySource;
import org.eclipse.emf.edit.provider.INotifyChangedListener;
import org.eclipse.emf.edit.provider.IStructuredItemContentProvider;
import org.eclipse.emf.edit.provider.ITreeItemContentProvider;

public class AppDescriptorItemProviderAdapterFactory extends AppDescriptorAdapterFactory implements ComposeableAdapterFactory, IChangeNotifier, IDisposable {
	/**
	 * Null until setParentAdapterFactory is called. Once set, root lookups and notifications are
	 * delegated to it.
	 */
	protected ComposedAdapterFactory parentAdapterFactory;

	/**
	 * Listeners registered through addListener receive each notification passed to
	 * fireNotifyChanged.
	 */
	protected IChangeNotifier changeNotifier = new ChangeNotifier();

	/**
	 * Type keys accepted by isFactoryForType in addition to those the base factory accepts.
	 */
	protected Collection<Object> supportedTypes = new ArrayList<Object>();

	/**
	 * This field and the provider fields below start null and are filled by the matching create
	 * method.
	 */
	protected AppDescriptorItemProvider appDescriptorItemProvider;

	protected ConfigurationItemProvider configurationItemProvider;

	protected LocalizedItemProvider localizedItemProvider;

	protected LocalTextItemProvider localTextItemProvider;

	protected InitialWindowItemProvider initialWindowItemProvider;

	protected ActionItemProvider actionItemProvider;

	protected AssetItemProvider assetItemProvider;

	protected VariableItemProvider variableItemProvider;

	protected IconListItemProvider iconListItemProvider;

	protected SplashScreenListItemProvider splashScreenListItemProvider;

	protected InvokeTargetItemProvider invokeTargetItemProvider;

	protected FilterItemProvider filterItemProvider;

	protected PropertyItemProvider propertyItemProvider;

	protected EntryPointItemProvider entryPointItemProvider;

	protected IncludePatternItemProvider includePatternItemProvider;

	protected ExcludePatternItemProvider excludePatternItemProvider;

	protected StringValueItemProvider stringValueItemProvider;

	/**
	 * Without these entries, adapt would return null for requests by these interfaces unless the
	 * base factory accepted them.
	 */
	public AppDescriptorItemProviderAdapterFactory() {
		supportedTypes.add(IEditingDomainItemProvider.class);
		supportedTypes.add(IStructuredItemContentProvider.class);
		supportedTypes.add(ITreeItemContentProvider.class);
		supportedTypes.add(IItemLabelProvider.class);
		supportedTypes.add(IItemPropertySource.class);
	}

	@Override
	public Adapter createAppDescriptorAdapter() {
		// Lazy creation: the first AppDescriptor adapted builds the provider, and later ones share
		// it.
		if (appDescriptorItemProvider == null) {
			appDescriptorItemProvider = new AppDescriptorItemProvider(this);
		}

		return appDescriptorItemProvider;
	}

	@Override
	public Adapter createConfigurationAdapter() {
		if (configurationItemProvider == null) {
			configurationItemProvider = new ConfigurationItemProvider(this);
		}

		return configurationItemProvider;
	}

	@Override
	public Adapter createLocalizedAdapter() {
		if (localizedItemProvider == null) {
			localizedItemProvider = new LocalizedItemProvider(this);
		}

		return localizedItemProvider;
	}

	@Override
	public Adapter createLocalTextAdapter() {
		if (localTextItemProvider == null) {
			localTextItemProvider = new LocalTextItemProvider(this);
		}

		return localTextItemProvider;
	}

	@Override
	public Adapter createInitialWindowAdapter() {
		if (initialWindowItemProvider == null) {
			initialWindowItemProvider = new InitialWindowItemProvider(this);
		}

		return initialWindowItemProvider;
	}

	@Override
	public Adapter createActionAdapter() {
		if (actionItemProvider == null) {
			actionItemProvider = new ActionItemProvider(this);
		}

		return actionItemProvider;
	}

	@Override
	public Adapter createAssetAdapter() {
		if (assetItemProvider == null) {
			assetItemProvider = new AssetItemProvider(this);
		}

		return assetItemProvider;
	}

	@Override
	public Adapter createVariableAdapter() {
		if (variableItemProvider == null) {
			variableItemProvider = new VariableItemProvider(this);
		}

		return variableItemProvider;
	}

	@Override
	public Adapter createIconListAdapter() {
		if (iconListItemProvider == null) {
			iconListItemProvider = new IconListItemProvider(this);
		}

		return iconListItemProvider;
	}

	@Override
	public Adapter createSplashScreenListAdapter() {
		if (splashScreenListItemProvider == null) {
			splashScreenListItemProvider = new SplashScreenListItemProvider(this);
		}

		return splashScreenListItemProvider;
	}

	@Override
	public Adapter createInvokeTargetAdapter() {
		if (invokeTargetItemProvider == null) {
			invokeTargetItemProvider = new InvokeTargetItemProvider(this);
		}

		return invokeTargetItemProvider;
	}

	@Override
	public Adapter createFilterAdapter() {
		if (filterItemProvider == null) {
			filterItemProvider = new FilterItemProvider(this);
		}

		return filterItemProvider;
	}

	@Override
	public Adapter createPropertyAdapter() {
		if (propertyItemProvider == null) {
			propertyItemProvider = new PropertyItemProvider(this);
		}

		return propertyItemProvider;
	}

	@Override
	public Adapter createEntryPointAdapter() {
		if (entryPointItemProvider == null) {
			entryPointItemProvider = new EntryPointItemProvider(this);
		}

		return entryPointItemProvider;
	}

	@Override
	public Adapter createIncludePatternAdapter() {
		if (includePatternItemProvider == null) {
			includePatternItemProvider = new IncludePatternItemProvider(this);
		}

		return includePatternItemProvider;
	}

	@Override
	public Adapter createExcludePatternAdapter() {
		if (excludePatternItemProvider == null) {
			excludePatternItemProvider = new ExcludePatternItemProvider(this);
		}

		return excludePatternItemProvider;
	}

	@Override
	public Adapter createStringValueAdapter() {
		if (stringValueItemProvider == null) {
			stringValueItemProvider = new StringValueItemProvider(this);
		}

		return stringValueItemProvider;
	}

	@Override
	public ComposeableAdapterFactory getRootAdapterFactory() {
		// With no parent, this factory is the root. With a parent, the parent's root is returned,
		// so a chain A inside B inside R yields R.
		return parentAdapterFactory == null ? this : parentAdapterFactory.getRootAdapterFactory();
	}

	/**
	 * This must be called when the factory is added to a composed factory. Otherwise root lookups
	 * stop here and notifications are not forwarded upward.
	 */
	public void setParentAdapterFactory(ComposedAdapterFactory parentAdapterFactory) {
		this.parentAdapterFactory = parentAdapterFactory;
	}

	public boolean isFactoryForType(Object type) {
		// The registered interfaces are checked first, and then the base factory decides for model
		// types.
		return supportedTypes.contains(type) || super.isFactoryForType(type);
	}

	@Override
	public Adapter adapt(Notifier notifier, Object type) {
		// The lookup is keyed by this factory rather than the requested type. An existing provider
		// from this factory is reused whatever interface was asked for, and the interface check
		// happens in adapt(Object, Object).
		return super.adapt(notifier, this);
	}

	@Override
	public Object adapt(Object object, Object type) {
		// Returns null when the type is unsupported, or when the type is a Class that the produced
		// adapter does not implement. Type keys that are not Class objects pass through unchecked.
		if (isFactoryForType(type)) {
			Object adapter = super.adapt(object, type);
			if (!(type instanceof Class<?>) || (((Class<?>)type).isInstance(adapter))) {
				return adapter;
			}
		}

		return null;
	}

	public void addListener(INotifyChangedListener notifyChangedListener) {
		changeNotifier.addListener(notifyChangedListener);
	}

	public void removeListener(INotifyChangedListener notifyChangedListener) {
		changeNotifier.removeListener(notifyChangedListener);
	}

	/**
	 * Local listeners are notified first, then the parent, so views attached at the composed level
	 * also refresh.
	 */
	public void fireNotifyChanged(Notification notification) {
		changeNotifier.fireNotifyChanged(notification);

		if (parentAdapterFactory != null) {
			parentAdapterFactory.fireNotifyChanged(notification);
		}
	}

	/**
	 * Null checks skip provider kinds that were never requested, because only created providers
	 * need disposing.
	 */
	public void dispose() {
		if (entryPointItemProvider != null) entryPointItemProvider.dispose();
		if (appDescriptorItemProvider != null) appDescriptorItemProvider.dispose();
		if (configurationItemProvider != null) configurationItemProvider.dispose();
		if (localizedItemProvider != null) localizedItemProvider.dispose();
		if (localTextItemProvider != null) localTextItemProvider.dispose();
		if (initialWindowItemProvider != null) initialWindowItemProvider.dispose();
		if (actionItemProvider != null) actionItemProvider.dispose();
		if (assetItemProvider != null) assetItemProvider.dispose();
		if (variableItemProvider != null) variableItemProvider.dispose();
		if (includePatternItemProvider != null) includePatternItemProvider.dispose();
		if (excludePatternItemProvider != null) excludePatternItemProvider.dispose();
		if (stringValueItemProvider != null) stringValueItemProvider.dispose();
		if (iconListItemProvider != null) iconListItemProvider.dispose();
		if (splashScreenListItemProvider != null) splashScreenListItemProvider.dispose();
		if (invokeTargetItemProvider != null) invokeTargetItemProvider.dispose();
		if (filterItemProvider != null) filterItemProvider.dispose();
		if (propertyItemProvider != null) propertyItemProvider.dispose();
	}
}
