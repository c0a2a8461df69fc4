/*
 * Builds helpers around IPathResolver: adapters to the appdescriptor PathResolver type, Guava
 * Functions that bind a fixed or supplied Container context, a composite that chains several
 * resolvers, and a per-project lookup. getInstance asks the project's tablet SDK for an
 * IPathResolver.IProvider and falls back to a ProjectRelativePathResolver when there is no SDK, no
 * provider, or the provider returns null. The functions read their context at each apply, so a
 * supplier can change it between calls.
 */
package com.alrarix.tools.bbt.xml.core.model;

import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Lists;
import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.appdescriptor.util.PathResolver;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.utils.Adaptables;
import com.alrarix.tools.utils.MutableSupplier;
import com.alrarix.tools.utils.collect.BinaryFunction;
import com.alrarix.tools.utils.collect.Iterables2;
import com.alrarix.tools.utils.collect.Iterators2;

import java.util.List;

import org.eclipse.core.resources.IProject;

public class PathResolvers {

	private PathResolvers() {
	}

	/**
	 * Delegates to adapt(resolver); the returned PathResolver takes its context from each
	 * resolvePath call instead.
	 */
	public static PathResolver adapt(final Container context, final IPathResolver resolver) {
		return adapt(resolver);
	}

	public static PathResolver adapt(final IPathResolver resolver) {
		// Holds the context for the shared function; resolvePath stores the caller's context here
		// right before applying, because the function reads it through get on every call.
		final MutableSupplier<Container> container = new MutableSupplier<Container>();
		final Function<String, String> func = resolveFunction(container, resolver);

		return new PathResolver() {
			@Override
			public String resolvePath(Container context, String path) {
				container.set(context);
				return func.apply(path);
			}
		};
	}

	public static Function<String, String> resolveFunction(final Container context, final IPathResolver resolver) {
		return resolveFunction(Suppliers.ofInstance(context), resolver);
	}

	public static Function<String, String> resolveFunction(final Supplier<Container> context, final IPathResolver resolver) {
		return new Function<String, String>() {
			@Override
			public String apply(String input) {
				return resolver.resolve(context.get(), input);
			}
		};
	}

	public static Function<String, String> deresolveFunction(final Container context, final IPathResolver resolver) {
		return deresolveFunction(Suppliers.ofInstance(context), resolver);
	}

	public static Function<String, String> deresolveFunction(final Supplier<Container> context, final IPathResolver resolver) {
		return new Function<String, String>() {
			@Override
			public String apply(String input) {
				return resolver.deresolve(context.get(), input);
			}
		};
	}

	/**
	 * first and second are required, so a composite always holds at least two resolvers.
	 */
	public static IPathResolver compose(IPathResolver first, IPathResolver second, IPathResolver... more) {
		return new CompositePathResolver(first, second, more);
	}

	public static IPathResolver getInstance(IProject project) {
		IPathResolver result = null;
		IBlackBerryTabletSDKDescriptor sdk = IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE.getSDK(null, project);
		if (sdk != null) {
			IPathResolver.IProvider resolverProvider = Adaptables.adapt(sdk, IPathResolver.IProvider.class);
			if (resolverProvider != null) {
				result = resolverProvider.getPathResolver(project);
			}
		}

		// Reached when there is no SDK, the SDK does not adapt to a provider, or the provider
		// returned null.
		if (result == null) {
			result = new ProjectRelativePathResolver(Suppliers.ofInstance(project));
		}
		return result;
	}

	private static class CompositePathResolver implements IPathResolver {

		private final List<IPathResolver> resolvers;

		CompositePathResolver(IPathResolver first, IPathResolver second, IPathResolver... more) {
			resolvers = Lists.asList(first, second, more);
		}

		@Override
		public String resolve(Container context, String path) {
			// Resolving starts with the last resolver and deresolving with the first, so for
			// compose(a, b), with inject feeding each step's output into the next, resolve gives
			// a.resolve(b.resolve(p)) and deresolve gives b.deresolve(a.deresolve(p)), each
			// undoing the other in mirror order.
			return Iterators2.inject(path, Iterators2.reverseIterator(resolvers), resolver(context));
		}

		@Override
		public String deresolve(Container context, String path) {
			return Iterables2.inject(path, resolvers, deresolver(context));
		}

		private BinaryFunction<String, IPathResolver, String> resolver(final Container context) {
			return new BinaryFunction<String, IPathResolver, String>() {
				@Override
				public String apply(String path, IPathResolver resolver) {
					return resolver.resolve(context, path);
				}
			};
		}

		private BinaryFunction<String, IPathResolver, String> deresolver(final Container context) {
			return new BinaryFunction<String, IPathResolver, String>() {
				@Override
				public String apply(String path, IPathResolver resolver) {
					return resolver.deresolve(context, path);
				}
			};
		}
	}
}
