package com.alrarix.tools.bbt.xml.core.validation;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.alrarix.tools.bbt.appdescriptor.util.TextLocationResolver;
import com.alrarix.tools.utils.RegistryReader;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.emf.ecore.EObject;

/**
 * An interface that can customize the {@link Map validation context} for a
 * given <code>IFile</code> whose content is being validated.
 */
public interface IValidationContextProvider {

	/**
	 * Augments the supplied <code>context</code> {@link Map} for the specified
	 * <code>IFile</code> to be validated.
	 * 
	 * @param resource
	 *            a resource to be validated.
	 */
	void updateValidationContext(IFile resource, Map<Object, Object> context);

	/**
	 * Provides an object to validate instead of the <code>resource</code>'s contents.
	 * 
	 * @param resource
	 *            a resource to be validated.
	 */
	EObject provideValidationInput(IFile resource);
	
	/**
	 * Provides the text location resolver for the <code>resource</code>'s contents.
	 * 
	 * @param resource
	 *            a resource to be validated.
	 */
	TextLocationResolver getTextLocationResolver(IFile resource);
	
	/**
	 * Provides the executor on which the <code>resource</code> is validated.
	 * 
	 * @param resource
	 *            a resource to be validated.
	 */
	Executor getValidationExecutor(IFile resource);

	static interface IRegistry {

		static IRegistry INSTANCE = new Impl();

		List<? extends IValidationContextProvider> getProviders();

		static class Impl implements IRegistry {

			/**
			 * Declaration order is the load order: HIGHEST providers come first in the list.
			 */
			static enum Priority {
				HIGHEST,
				HIGH,
				NORMAL,
				LOW,
				LOWEST,
				;

				static Priority get(String prio) {
					// Missing or unknown priority names fall back to NORMAL; case and surrounding
					// whitespace are ignored.
					Priority result = NORMAL;
					if (prio != null) {
						try {
							Priority named = Priority.valueOf(prio.trim().toUpperCase());
							if (named != null) {
								result = named;
							}
						} catch (Exception e) {
							// ignore
						}
					}
					return result;
				}
			}

			private static final String EXT_PT = "validationContextProviders";
			private static final String E_PROVIDER = "provider";

			private static final String A_PRIORITY = "priority";
			private static final String A_CLASS = "class";

			private final List<? extends IValidationContextProvider> providers;

			private Impl() {
				// Extensions are read once, when INSTANCE is created; later registry changes are
				// not seen.
				providers = new ValidationContextProviderReader().load();
			}

			@Override
			public List<? extends IValidationContextProvider> getProviders() {
				return providers;
			}

			private class ValidationContextProviderReader extends RegistryReader {

				private Multimap<Priority, IValidationContextProvider> providers = ArrayListMultimap.create();

				ValidationContextProviderReader() {
					super("com.alrarix.tools.bbt.xml.core", EXT_PT);
				}

				List<? extends IValidationContextProvider> load() {
					readRegistry();

					ImmutableList.Builder<IValidationContextProvider> result = ImmutableList.builder();
					// Within one priority, providers keep the order in which the registry reported
					// them.
					for (Priority next : Priority.values()) {
						result.addAll(providers.get(next));
					}

					return result.build();
				}

				@Override
				protected boolean doAdd(IConfigurationElement config, String extensionID, String extensionName) {
					boolean result = false;
					if (E_PROVIDER.equals(config.getName())) {
						// Elements without a class attribute are skipped and do not count as
						// added.
						String clazz = requireAttribute(config, A_CLASS);
						if (clazz != null) {
							Priority prio = Priority.get(getAttribute(config, A_PRIORITY, Priority.NORMAL.name()));
							providers.put(prio, createExtension(config, A_CLASS, IValidationContextProvider.class));
							result = true;
						}
					}
					return result;
				}

			}
		}
	}
}
