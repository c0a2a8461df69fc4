/*
 * Helpers for reading an app descriptor model in which a Configuration inherits from its app. For
 * list features, a configuration's own items come first, followed by the app's, optionally kept
 * unique by a key attribute. For single features, the app's value is used when the configuration
 * has none. On top of these, the class finds the entry-point asset, creates the initial window on
 * demand, and expands directory assets into one asset per included file.
 */
package com.alrarix.tools.bbt.xml.core.model;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.Configuration;
import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.appdescriptor.InitialWindow;
import com.alrarix.tools.bbt.appdescriptor.Variable;
import com.alrarix.tools.bbt.appdescriptor.util.AssetInclusionFileFilter;
import com.alrarix.tools.bbt.core.packaging.BBTAsset;
import com.alrarix.tools.ide.emf.util.EcoreFunctions;
import com.alrarix.tools.ide.emf.util.EcoreUtil2;
import com.alrarix.tools.utils.PathUtil;
import com.alrarix.tools.utils.StringUtil;
import com.alrarix.tools.utils.collect.Iterables2;

import java.io.File;
import java.util.Collections;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public class AppDescriptorUtil {

	private AppDescriptorUtil() {
	}

	/**
	 * Variables are kept unique by name across the configuration and the app.
	 */
	public static Iterable<Variable> getEnvironment(Container container) {
		return inherit(container,
				AppDescriptorPackage.Literals.BASE_CONTAINER__ENVIRONMENT,
				AppDescriptorPackage.Literals.VARIABLE__NAME);
	}

	public static AppDescriptor getAppDescriptor(EObject object) {
		return (AppDescriptor) EcoreUtil2.getAncestorOfType(object,
				AppDescriptorPackage.Literals.APP_DESCRIPTOR);
	}

	/**
	 * Returns every asset from the configuration and the app, with no deduplication.
	 * getUniqueAssets below keeps them unique by target path.
	 */
	public static Iterable<Asset> getAllAssets(Container container) {
		return inherit(container,
				AppDescriptorPackage.Literals.CONTAINER__ASSETS, null);
	}

	public static Iterable<Asset> getUniqueAssets(Container container) {
		return inherit(container,
				AppDescriptorPackage.Literals.CONTAINER__ASSETS,
				AppDescriptorPackage.Literals.ASSET__TARGET_PATH);
	}

	static <E extends EObject> Iterable<E> inherit(
			Container container,
			EStructuralFeature feature,
			EAttribute uniqueKey) {
		// This is an unchecked cast: the caller must pass a many-valued feature whose elements are
		// of type E.
		Iterable<E> result = (Iterable<E>) container.eGet(feature);
		// Only a Configuration inherits. Any other container gets its own list back unchanged, and
		// uniqueKey is ignored.
		if (container instanceof Configuration) {
			final Configuration config = (Configuration) container;
			// Iterables.concat is a lazy view, so later changes to either list show up each time
			// the result is iterated.
			result = Iterables.concat(result, (Iterable<E>) config.getApp()
					.eGet(feature));
			if (uniqueKey != null)
				result = Iterables2.unique(result,
						EcoreFunctions.eGetSingle(uniqueKey));
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	static <E extends EObject> E inheritSingle(
			Container container,
			EStructuralFeature feature) {
		E result = (E) container.eGet(feature);
		// The recursion stops at the first non-null value or at a container that is not a
		// Configuration.
		if (result == null && container instanceof Configuration) {
			result = inheritSingle(((Configuration) container).getApp(),
					feature);
		}
		return result;
	}

	public static Asset getEntryPoint(Container container) {
		// Searches the assets made unique by target path for one that is marked as the entry
		// point.
		return Iterables2.any(getUniqueAssets(container),
				AppDescriptorPredicates.isEntryPoint());
	}

	public static InitialWindow demandInitialWindow(Container container) {
		// A window inherited from the app is returned as is, so changes to it alter the app's
		// window. Only when none exists at any level is a new window created and set on the given
		// container.
		InitialWindow result = (InitialWindow) inheritSingle(container,
				AppDescriptorPackage.Literals.BASE_CONTAINER__INITIAL_WINDOW);
		if (result == null) {
			result = AppDescriptorFactory.eINSTANCE.createInitialWindow();
			container.setInitialWindow(result);
		}
		return result;
	}

	public static Iterable<Asset> getIncludedAssets(
			Asset asset,
			Container context,
			final IPathResolver pathResolver,
			final Function<File, BBTAsset.BBTAssetType> assetTypeFunction) {
		// A source path that does not exist on disk yields no assets.
		Iterable<Asset> result = Collections.emptySet();
		// Paths are resolved against the context container. This defaults to the asset's own
		// container, and when there is no resolver the source path is used as is.
		if (context == null)
			context = asset.getContainer();
		final String path = StringUtil.safeBlank(asset.getSourcePath());
		final File file = new File(pathResolver == null ? path : pathResolver
				.resolve(context, path));
		if (file.exists()) {
			if (file.isDirectory()) {
				final IPath basePath = Path.fromOSString(file.getAbsolutePath());
				final String baseSource = asset.getSourcePath();
				// Without a target path, the last segment of the source path serves as the target
				// base.
				final String baseTarget = asset.getTargetPath() == null ? PathUtil
						.lastSegment(baseSource) : asset.getTargetPath();
						// Without a type function, every file counts as OTHER, so no included
						// asset gets a type.
						final Function<? super File, BBTAsset.BBTAssetType> assetTypeDiscovery = assetTypeFunction == null ? Functions
								.constant(BBTAsset.BBTAssetType.OTHER) : assetTypeFunction;
								// The transform is lazy, so each iteration builds new Asset
								// objects, and repeated iterations give different instances.
								result = Iterables.transform(
										new AssetInclusionFileFilter(asset, file).get(),
										new Function<File, Asset>() {
											@Override
											public Asset apply(File input) {
												final Asset result = AppDescriptorFactory.eINSTANCE
														.createAsset();
												// For example, with base /p/images and the file
												// /p/images/icons/a.png, the relative part is
												// icons/a.png, which is appended to both the source
												// base and the target base.
												final String relative = Path.fromOSString(
														input.getAbsolutePath()).makeRelativeTo(basePath)
														.toString();
												result.setSourcePath(PathUtil.append(baseSource,
														relative));
												result.setTargetPath(PathUtil.append(baseTarget,
														relative));
												// Only shared libraries and executables are given
												// the "Qnx/Elf" type; other files are left untyped.
												switch (assetTypeDiscovery.apply(input)) {
												case SHARED_LIBRARY:
												case EXECUTABLE:
													result.setType("Qnx/Elf"); //$NON-NLS-1$
													break;
												default:
													break;
												}
												return result;
											}
										});
			} else {
				// A plain file stands for itself, so the asset is returned unchanged.
				result = Collections.singleton(asset);
			}
		}
		return result;
	}

	public static Iterable<Asset> getIncludedAssets(
			final Container container,
			final IPathResolver pathResolver,
			final Function<File, BBTAsset.BBTAssetType> assetTypeFunction) {
		// Joins the expansions of every asset from getAllAssets. The given container is passed as
		// the context, so each path resolves against it and not against the asset's own container.
		return Iterables2.collect(getAllAssets(container),
				new Function<Asset, Iterable<Asset>>() {
			@Override
			public Iterable<Asset> apply(Asset input) {
				return getIncludedAssets(input, container, pathResolver,
						assetTypeFunction);

			}
		});
	}

}
