package com.alrarix.tools.bbt.appdescriptor.util;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.BaseContainer;
import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.appdescriptor.ImageList;
import com.alrarix.tools.bbt.appdescriptor.Localized;
import com.alrarix.tools.bbt.appdescriptor.internal.AppDescriptorModelPlugin;
import com.alrarix.tools.bbt.appdescriptor.internal.constraints.SimpleConstraints;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.DiagnosticChain;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EObjectValidator;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * The <b>Validator</b> for the model. Besides the default EMF constraints it runs, for each class
 * of an object and its supertypes, the checks that the class's "constraints" annotation names;
 * those with an expression in the constraints delegate annotation are evaluated by
 * {@link SimpleConstraints}.
 * <p>
 * The validation context may hold: a {@link PathResolver} (key <code>PathResolver.class</code>;
 * by default paths are relative to the descriptor file), a {@link DerivedAssetDetector}, an
 * {@link AssetDependencyAnalyzer}, an {@link ImageValidator} and a {@link ConstraintFilter}, each
 * under its class, and the list of valid platform versions under {@link #VALID_PLATFORM_VERSIONS}.
 * </p>
 */
public class AppDescriptorValidator extends EObjectValidator {

	public static final AppDescriptorValidator INSTANCE = new AppDescriptorValidator();

	public static final String DIAGNOSTIC_SOURCE = "com.alrarix.tools.bbt.appdescriptor"; //$NON-NLS-1$

	/** Context key of the platform versions (strings) that a container may name. */
	public static final String VALID_PLATFORM_VERSIONS = "com.alrarix.tools.bbt.appdescriptor:valid_platform_versions"; //$NON-NLS-1$

	/** The diagnostic code of each constraint is its position in this list, plus one. */
	private static final List<String> CONSTRAINTS = Arrays.asList("imagesValid", "hasEntryPoint", "uniqueEntryPoint", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"platformVersionValid", "validPackageName", "validPackageVersion", "validBuildID", "validLocale", "hasName", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			"sourceExists", "isUnique", "notRepeated", "requiredAssetsPackaged", "isFolderUnique", "validType", "uniqueSize"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$

	public AppDescriptorValidator() {
		super();
	}

	@Override
	protected EPackage getEPackage() {
		return AppDescriptorPackage.eINSTANCE;
	}

	@Override
	protected boolean validate(int classifierID, Object value, DiagnosticChain diagnostics, Map<Object, Object> context) {
		// Enumerations and data types carry no constraints of their own
		if (!(value instanceof EObject)) {
			return true;
		}
		EObject object = (EObject) value;
		// Default EMF checks run first. Both the loop below and the early-stop test depend on
		// `result` starting from their outcome.
		boolean result = validate_EveryDefaultConstraint(object, diagnostics, context);
		// The supertypes come before the object's own class, so inherited constraints are checked
		// and reported first.
		List<EClass> classes = new ArrayList<EClass>(object.eClass().getEAllSuperTypes());
		classes.add(object.eClass());
		ConstraintFilter filter = get(context, ConstraintFilter.class);
		for (EClass eClass : classes) {
			String names = EcoreUtil.getAnnotation(eClass, EcorePackage.eNS_URI, "constraints"); //$NON-NLS-1$
			// When a class has no "constraints" annotation, it contributes no names. The trim
			// keeps a leading space from producing an empty first name.
			for (String name : (names == null) ? new String[0] : names.trim().split("\\s+")) { //$NON-NLS-1$
				// With no diagnostic chain, nothing can be reported, so the checks stop after the
				// first failure. With a chain, every check runs so that all problems are
				// collected.
				if ((result || diagnostics != null) && (filter == null || filter.shouldCheck(object, eClass, name))) {
					result &= validateConstraint(eClass, name, object, diagnostics, context);
				}
			}
		}
		return result;
	}

	private boolean validateConstraint(EClass eClass, String name, EObject object, DiagnosticChain diagnostics, Map<Object, Object> context) {
		// An expression in the delegate annotation takes precedence over the built-in check of the
		// same name.
		String expression = EcoreUtil.getAnnotation(eClass, SimpleConstraints.DELEGATE_URI, name);
		if (expression != null) {
			return validateDelegated(eClass, name, expression, object, diagnostics, context);
		}
		// The key joins the ID of the declaring class with the name. This lets one name mean
		// different checks on different classes, for example validLocale or notRepeated. The
		// labels compile only because the classifier IDs are constants.
		switch (eClass.getClassifierID() + ":" + name) { //$NON-NLS-1$
		case AppDescriptorPackage.BASE_CONTAINER + ":imagesValid": //$NON-NLS-1$
			return validateImagesValid((BaseContainer) object, diagnostics, context);
		case AppDescriptorPackage.CONTAINER + ":hasEntryPoint": //$NON-NLS-1$
			return validateHasEntryPoint((Container) object, diagnostics);
		case AppDescriptorPackage.CONTAINER + ":uniqueEntryPoint": //$NON-NLS-1$
			return validateUniqueEntryPoint((Container) object, diagnostics);
		case AppDescriptorPackage.CONTAINER + ":platformVersionValid": //$NON-NLS-1$
			return validatePlatformVersionValid((Container) object, diagnostics, context);
		case AppDescriptorPackage.APP_DESCRIPTOR + ":validPackageName": //$NON-NLS-1$
			return validateValidPackageName((AppDescriptor) object, diagnostics);
		case AppDescriptorPackage.APP_DESCRIPTOR + ":validPackageVersion": //$NON-NLS-1$
			String version = ((AppDescriptor) object).getPackageVersion();
			return check(version != null && version.matches("\\d+(\\.\\d+){0,2}"), diagnostics, Diagnostic.ERROR, name, //$NON-NLS-1$
					new Object[] { version }, setting(object, AppDescriptorPackage.Literals.APP_DESCRIPTOR__PACKAGE_VERSION));
		case AppDescriptorPackage.APP_DESCRIPTOR + ":validBuildID": //$NON-NLS-1$
			return validateValidBuildID((AppDescriptor) object, diagnostics, context);
		case AppDescriptorPackage.APP_DESCRIPTOR + ":validLocale": //$NON-NLS-1$
			boolean result = true;
			for (String locale : ((AppDescriptor) object).getPackageLocale()) {
				result &= add(diagnostics, validateLocale(locale, object));
			}
			return result;
		case AppDescriptorPackage.APP_DESCRIPTOR + ":hasName": //$NON-NLS-1$
			Localized appName = ((AppDescriptor) object).getAppName();
			// At least one non-blank text is required, either the default or a translation.
			return check(appName != null && !strings(appName).isEmpty(), diagnostics, Diagnostic.ERROR, name, new Object[0], object);
		case AppDescriptorPackage.LOCAL_TEXT + ":validLocale": //$NON-NLS-1$
			// The key of a local text is its locale.
			return add(diagnostics, validateLocale((String) object.eGet(AppDescriptorPackage.Literals.LOCAL_TEXT__KEY), object));
		case AppDescriptorPackage.ASSET + ":sourceExists": //$NON-NLS-1$
			return validateSourceExists((Asset) object, diagnostics, context);
		case AppDescriptorPackage.ASSET + ":isUnique": //$NON-NLS-1$
		case AppDescriptorPackage.ASSET + ":notRepeated": //$NON-NLS-1$
		case AppDescriptorPackage.ASSET + ":isFolderUnique": //$NON-NLS-1$
			return validateAssetOverlap(name, (Asset) object, diagnostics, context);
		case AppDescriptorPackage.ASSET + ":requiredAssetsPackaged": //$NON-NLS-1$
			return validateRequiredAssetsPackaged((Asset) object, diagnostics, context);
		case AppDescriptorPackage.ASSET + ":validType": //$NON-NLS-1$
			String type = ((Asset) object).getType();
			// An unset type passes. Otherwise it must be "major/minor" made of word characters,
			// '.', '+' or '-', as in "Qnx/Elf".
			return check(type == null || type.matches("[\\w.+\\-]+/[\\w.+\\-]+"), diagnostics, Diagnostic.ERROR, name, //$NON-NLS-1$
					new Object[] { type }, setting(object, AppDescriptorPackage.Literals.ASSET__TYPE));
		case AppDescriptorPackage.ICON_LIST + ":notRepeated": //$NON-NLS-1$
		case AppDescriptorPackage.SPLASH_SCREEN_LIST + ":notRepeated": //$NON-NLS-1$
			return validateImagesNotRepeated((ImageList) object, diagnostics);
		case AppDescriptorPackage.ICON_LIST + ":uniqueSize": //$NON-NLS-1$
		case AppDescriptorPackage.SPLASH_SCREEN_LIST + ":uniqueSize": //$NON-NLS-1$
			return validateUniqueSize((ImageList) object, diagnostics, context);
		}
		// A name listed in an annotation with neither an expression nor a case here fails loudly.
		// It does not pass silently.
		throw new IllegalArgumentException("No check for constraint " + eClass.getName() + '.' + name); //$NON-NLS-1$
	}

	/**
	 * A constraint given as an expression is evaluated by the registered delegate, which also
	 * knows its code, severity and the object or setting to blame.
	 */
	private boolean validateDelegated(EClass eClass, String name, String expression, EObject object,
			DiagnosticChain diagnostics, Map<Object, Object> context) {
		SimpleConstraints constraints = SimpleConstraints.getInstance();
		// With no delegate registered, every expression constraint passes.
		if (constraints == null || constraints.validate(eClass, object, context, name, expression)) {
			return true;
		}
		if (diagnostics != null) {
			diagnostics.add(new BasicDiagnostic(constraints.getConstraintSeverity(eClass, name), DIAGNOSTIC_SOURCE,
					constraints.getConstraintCode(eClass, name), AppDescriptorModelPlugin.nls("_UI_" + name + "_diagnostic"), //$NON-NLS-1$ //$NON-NLS-2$
					new Object[] { constraints.getBlame(eClass, name, object) }));
		}
		return false;
	}

	private boolean validateImagesValid(BaseContainer container, DiagnosticChain diagnostics, Map<Object, Object> context) {
		boolean result = true;
		ImageValidator imageValidator = get(context, ImageValidator.class);
		for (EStructuralFeature feature : Arrays.asList(AppDescriptorPackage.Literals.BASE_CONTAINER__ICON_LIST,
				AppDescriptorPackage.Literals.BASE_CONTAINER__SPLASH_SCREEN_LIST, AppDescriptorPackage.Literals.BASE_CONTAINER__SPLASH_SCREEN)) {
			// An unset feature gives null, which `images` turns into an empty list.
			for (String image : images((EObject) container.eGet(feature))) {
				Asset asset = findAsset(container, image);
				result &= check(asset != null, diagnostics, Diagnostic.ERROR, "imagesValid", new Object[] { image }, //$NON-NLS-1$
						setting(container, feature));
				if (asset != null && imageValidator != null) {
					// The file checked is the image inside the asset's source, as `fileOf` maps
					// it.
					result &= imageValidator.validateImage(container, feature, fileOf(asset, image, context).getPath(), diagnostics);
				}
			}
		}
		return result;
	}

	private boolean validateHasEntryPoint(Container container, DiagnosticChain diagnostics) {
		// Any of three things satisfies this check: explicit entry points, configurations of a
		// descriptor, or an asset in scope marked as entry.
		boolean result = !container.getEntryPoints().isEmpty()
				|| ((container instanceof AppDescriptor) && !((AppDescriptor) container).getConfigurations().isEmpty());
		for (Asset next : assetsInScope(container)) {
			result |= next.isEntry();
		}
		return check(result, diagnostics, Diagnostic.ERROR, "hasEntryPoint", new Object[0], container); //$NON-NLS-1$
	}

	/**
	 * At most one asset in scope may be the entry of each entry point; the main entry point has
	 * no id.
	 */
	private boolean validateUniqueEntryPoint(Container container, DiagnosticChain diagnostics) {
		boolean result = true;
		Map<String, Asset> entries = new HashMap<String, Asset>();
		for (Asset next : assetsInScope(container)) {
			// `put` returns the earlier asset for the same id. A HashMap accepts a null key, so
			// the main entry point is counted too. The second and later assets are reported.
			if (next.isEntry() && entries.put(next.getEntryPointId(), next) != null) {
				result &= check(false, diagnostics, Diagnostic.ERROR, "uniqueEntryPoint", //$NON-NLS-1$
						new Object[] { next.getEffectiveTargetPath() }, next);
			}
		}
		return result;
	}

	private boolean validatePlatformVersionValid(Container container, DiagnosticChain diagnostics, Map<Object, Object> context) {
		String version = container.getPlatformVersion();
		Collection<?> valid = get(context, VALID_PLATFORM_VERSIONS, Collection.class);
		// Up to four numeric parts are allowed. A missing or empty list in the context accepts any
		// well-formed version.
		boolean ok = version == null || (version.matches("\\d+(\\.\\d+){0,3}") //$NON-NLS-1$
				&& (valid == null || valid.isEmpty() || valid.contains(version)));
		return check(ok, diagnostics, Diagnostic.ERROR, "platformVersionValid", new Object[] { version }, //$NON-NLS-1$
				setting(container, AppDescriptorPackage.Literals.CONTAINER__PLATFORM_VERSION));
	}

	/**
	 * The id names the package: the packager turns every character other than a letter, digit,
	 * '_' or '.' into '_', and the result must start with a letter or '_' and fit in 50
	 * characters. A missing id is left to the required-feature check.
	 */
	private boolean validateValidPackageName(AppDescriptor app, DiagnosticChain diagnostics) {
		String id = app.getPackageName();
		// Java's \w is [a-zA-Z0-9_], so once the id is rewritten only the first character can
		// fail. "com.example-demo" becomes "com.example_demo" and passes; "1app" fails. The length
		// is measured before the rewrite.
		boolean ok = id == null || (id.length() <= 50 && id.replaceAll("[^\\w.]", "_").matches("[a-zA-Z_][a-zA-Z0-9_.]*")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return check(ok, diagnostics, Diagnostic.ERROR, "validPackageName", new Object[] { id }, //$NON-NLS-1$
				setting(app, AppDescriptorPackage.Literals.APP_DESCRIPTOR__PACKAGE_NAME));
	}

	/**
	 * The build id, given or read from the build id file, must be a number up to 32767.
	 */
	private boolean validateValidBuildID(AppDescriptor app, DiagnosticChain diagnostics, Map<Object, Object> context) {
		boolean ok;
		try {
			// A build id that cannot be parsed counts as invalid, the same as one outside
			// 0..32767.
			int id = app.getBuildID(getPathResolver(app, context));
			ok = id >= 0 && id <= Short.MAX_VALUE;
		} catch (NumberFormatException e) {
			ok = false;
		}
		return check(ok, diagnostics, Diagnostic.ERROR, "validBuildID", new Object[0], //$NON-NLS-1$
				setting(app, app.isSetBuildIDFile() ? AppDescriptorPackage.Literals.APP_DESCRIPTOR__BUILD_ID_FILE
						: AppDescriptorPackage.Literals.APP_DESCRIPTOR__BUILD_ID));
	}

	/**
	 * The source of an asset must exist, unless it is a derived file (a build output) that the
	 * detector in the context knows of.
	 */
	private boolean validateSourceExists(Asset asset, DiagnosticChain diagnostics, Map<Object, Object> context) {
		// A blank source is not this check's concern.
		if (AppDescriptorModelPlugin.isBlank(asset.getSourcePath())) {
			return true;
		}
		String location = getPathResolver(asset, context).resolvePath(asset.getContainer(), asset.getSourcePath());
		DerivedAssetDetector detector = get(context, DerivedAssetDetector.class);
		// The detector is consulted only for a file that does not exist.
		boolean ok = new File(location).exists() || (detector != null && detector.isDerived(asset, location));
		return check(ok, diagnostics, Diagnostic.ERROR, "sourceExists", new Object[] { asset.getSourcePath() }, //$NON-NLS-1$
				setting(asset, AppDescriptorPackage.Literals.ASSET__SOURCE_PATH));
	}

	/**
	 * Compares an asset with the other assets in its scope. isUnique: no other file is packaged
	 * under the same target (an error). notRepeated: the same file and target are not listed
	 * twice (a warning). isFolderUnique: no other asset is packaged inside the target folder of a
	 * folder asset (a warning).
	 */
	private boolean validateAssetOverlap(String constraint, Asset asset, DiagnosticChain diagnostics, Map<Object, Object> context) {
		String target = asset.getEffectiveTargetPath();
		if (target == null) {
			return true;
		}
		// The source is looked up on disk only for isFolderUnique, and only an existing directory
		// counts as a folder.
		boolean isFolder = "isFolderUnique".equals(constraint) && asset.getSourcePath() != null //$NON-NLS-1$
				&& new File(getPathResolver(asset, context).resolvePath(asset.getContainer(), asset.getSourcePath())).isDirectory();
		boolean result = true;
		for (Asset other : assetsInScope(asset.getContainer())) {
			boolean sameSource = AppDescriptorModelPlugin.equal(asset.getSourcePath(), other.getSourcePath());
			boolean clash;
			switch (constraint) {
			case "isUnique": //$NON-NLS-1$
				clash = target.equals(other.getEffectiveTargetPath()) && !sameSource;
				break;
			case "notRepeated": //$NON-NLS-1$
				clash = target.equals(other.getEffectiveTargetPath()) && sameSource;
				break;
			default:
				// The "/" keeps target "assets" from matching "assets2/x".
				clash = isFolder && other.getEffectiveTargetPath() != null && other.getEffectiveTargetPath().startsWith(target + '/');
			}
			// The asset is itself in scope, so it is skipped by identity. Each asset of a clashing
			// pair is validated on its own, so a clash is reported from both sides.
			if (other != asset && clash) {
				result &= check(false, diagnostics, "isUnique".equals(constraint) ? Diagnostic.ERROR : Diagnostic.WARNING, //$NON-NLS-1$
						constraint, new Object[] { target, other.getEffectiveTargetPath() }, asset);
			}
		}
		return result;
	}

	private boolean validateRequiredAssetsPackaged(Asset asset, DiagnosticChain diagnostics, Map<Object, Object> context) {
		boolean result = true;
		AssetDependencyAnalyzer analyzer = get(context, AssetDependencyAnalyzer.class);
		// Without an analyzer in the context, or without a container, nothing is reported.
		if (analyzer != null && asset.getContainer() != null) {
			for (String missing : analyzer.findMissingDependencies(asset, asset.getContainer(), context)) {
				result &= check(false, diagnostics, Diagnostic.WARNING, "requiredAssetsPackaged", //$NON-NLS-1$
						new Object[] { asset.getEffectiveTargetPath(), missing }, asset);
			}
		}
		return result;
	}

	private boolean validateImagesNotRepeated(ImageList list, DiagnosticChain diagnostics) {
		boolean result = true;
		List<String> seen = new ArrayList<String>();
		for (Localized image : list.getImages()) {
			for (String next : strings(image)) {
				// Names are compared across all images and languages of the list. The first
				// occurrence passes and each later one is reported.
				if (seen.contains(next)) {
					result &= check(false, diagnostics, Diagnostic.WARNING, "notRepeated", new Object[] { next }, image); //$NON-NLS-1$
				}
				seen.add(next);
			}
		}
		return result;
	}

	/**
	 * No two images of a list may have the same width and height. Sizes come from the image
	 * validator in the context, or else are read from the image files; images that cannot be read
	 * are left out.
	 */
	private boolean validateUniqueSize(ImageList list, DiagnosticChain diagnostics, Map<Object, Object> context) {
		boolean result = true;
		ImageValidator imageValidator = get(context, ImageValidator.class);
		Map<String, String> sizes = new HashMap<String, String>();
		for (String image : images(list)) {
			Asset asset = findAsset(list, image);
			String size = null;
			if (asset != null && imageValidator != null) {
				ImageValidator.Size s = imageValidator.getSize(list, AppDescriptorPackage.Literals.IMAGE_LIST__IMAGES,
						fileOf(asset, image, context).getPath());
				// The size key is "WxH", for example "114x114".
				size = (s == null) ? null : s.getWidth() + "x" + s.getHeight(); //$NON-NLS-1$
			} else if (asset != null) {
				try {
					// ImageIO gives null when no reader accepts the file, and that is handled like
					// an IOException.
					BufferedImage read = ImageIO.read(fileOf(asset, image, context));
					size = (read == null) ? null : read.getWidth() + "x" + read.getHeight(); //$NON-NLS-1$
				} catch (IOException e) {
					// not readable: no size to compare
				}
			}
			// Only images with a known size are recorded, and the later image takes the slot. The
			// same name seen again is left to notRepeated.
			String other = (size == null) ? null : sizes.put(size, image);
			if (other != null && !other.equals(image)) {
				result &= check(false, diagnostics, Diagnostic.WARNING, "uniqueSize", new Object[] { other, image }, list); //$NON-NLS-1$
			}
		}
		return result;
	}

	/**
	 * Brings a locale to the form used in descriptors: subtags separated by '_', the language in
	 * lower case, a script capitalized and a region in upper case, e.g. "EN-us" gives "en_US".
	 */
	public static String normalizeLocale(String locale) {
		StringBuilder result = new StringBuilder();
		// A null locale throws here; `validateLocale` rejects blanks before calling this. A
		// four-letter subtag is taken as a script: "zh-hant-tw" gives "zh_Hant_TW".
		for (String part : locale.trim().split("[-_]")) { //$NON-NLS-1$
			if (result.length() == 0) {
				result.append(part.toLowerCase(Locale.ROOT));
			} else {
				result.append('_').append(part.length() == 4 ? part.substring(0, 1).toUpperCase(Locale.ROOT)
						+ part.substring(1).toLowerCase(Locale.ROOT) : part.toUpperCase(Locale.ROOT));
			}
		}
		return result.toString();
	}

	/**
	 * Checks that a locale is well formed, once normalized.
	 *
	 * @param locale the locale, such as "fr" or "en_US"
	 * @param target the object to blame, or <code>null</code>
	 * @return an OK diagnostic, or an error
	 */
	public static Diagnostic validateLocale(String locale, EObject target) {
		boolean ok = !AppDescriptorModelPlugin.isBlank(locale)
				&& ICUFacade.INSTANCE.isValidICULocale(normalizeLocale(locale).replace('_', '-'));
		return ok ? Diagnostic.OK_INSTANCE
				: new BasicDiagnostic(Diagnostic.ERROR, DIAGNOSTIC_SOURCE, CONSTRAINTS.indexOf("validLocale") + 1, //$NON-NLS-1$
						AppDescriptorModelPlugin.nls("_UI_validLocale_diagnostic", locale), //$NON-NLS-1$
						(target == null) ? new Object[0] : new Object[] { target });
	}

	private static boolean add(DiagnosticChain diagnostics, Diagnostic diagnostic) {
		if (diagnostic.getSeverity() != Diagnostic.OK && diagnostics != null) {
			diagnostics.add(diagnostic);
		}
		// Returns true only for an OK diagnostic. A non-OK one is added only if there is a chain.
		return diagnostic.getSeverity() == Diagnostic.OK;
	}

	/**
	 * Reports a failed constraint with the message "_UI_&lt;constraint&gt;_diagnostic".
	 */
	private static boolean check(boolean ok, DiagnosticChain diagnostics, int severity, String constraint, Object[] args, Object blame) {
		if (!ok && diagnostics != null) {
			// A constraint name missing from CONSTRAINTS gets code 0.
			diagnostics.add(new BasicDiagnostic(severity, DIAGNOSTIC_SOURCE, CONSTRAINTS.indexOf(constraint) + 1,
					AppDescriptorModelPlugin.nls("_UI_" + constraint + "_diagnostic", args), new Object[] { blame })); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return ok;
	}

	private static EStructuralFeature.Setting setting(EObject object, EStructuralFeature feature) {
		return ((InternalEObject) object).eSetting(feature);
	}

	private static <T> T get(Map<Object, Object> context, Class<T> type) {
		return get(context, type, type);
	}

	private static <T> T get(Map<Object, Object> context, Object key, Class<T> type) {
		Object result = (context == null) ? null : context.get(key);
		// A context value of the wrong type is treated as absent.
		return type.isInstance(result) ? type.cast(result) : null;
	}

	/**
	 * The resolver in the context, or one that takes relative paths from the folder of the
	 * descriptor file.
	 */
	private static PathResolver getPathResolver(EObject object, Map<Object, Object> context) {
		PathResolver result = get(context, PathResolver.class);
		if (result == null) {
			// Only a resource whose URI resolves to a file gives a base folder. Otherwise paths
			// are returned unchanged.
			URI uri = (object.eResource() == null) ? null : org.eclipse.emf.common.CommonPlugin.resolve(object.eResource().getURI());
			final File base = (uri != null && uri.isFile()) ? new File(uri.toFileString()).getAbsoluteFile().getParentFile() : null;
			result = new PathResolver() {
				@Override
				public String resolvePath(Container ctx, String path) {
					// Absolute paths are used as they are.
					return (base == null || new File(path).isAbsolute()) ? path : new File(base, path).getPath();
				}
			};
		}
		return result;
	}

	/**
	 * The assets packaged with an object: those of its container and of the containers around it,
	 * so a configuration sees the descriptor's assets too.
	 */
	private static List<Asset> assetsInScope(EObject object) {
		List<Asset> result = new ArrayList<Asset>();
		// The nearest container's assets come first. `findAsset` returns the first match, so an
		// inner asset wins over an outer one.
		for (EObject next = object; next != null; next = next.eContainer()) {
			if (next instanceof Container) {
				result.addAll(((Container) next).getAssets());
			}
		}
		return result;
	}

	/**
	 * The asset that packages the given package path: the one with that target, or a folder asset
	 * whose target holds it. An asset without a source packages nothing.
	 */
	private static Asset findAsset(EObject context, String path) {
		for (Asset next : assetsInScope(context)) {
			String target = next.getEffectiveTargetPath();
			// A match is the exact target, or a path below it after '/'. The first match in scope
			// order wins.
			if (next.getSourcePath() != null && target != null && (path.equals(target) || path.startsWith(target + '/'))) {
				return next;
			}
		}
		return null;
	}

	private static File fileOf(Asset asset, String path, Map<Object, Object> context) {
		File source = new File(getPathResolver(asset, context).resolvePath(asset.getContainer(), asset.getSourcePath()));
		String target = asset.getEffectiveTargetPath();
		// The precondition is that `path` equals the target or lies below it, as `findAsset`
		// ensures. For target "assets" and path "assets/icon.png", the result is the source folder
		// plus "icon.png".
		return path.equals(target) ? source : new File(source, path.substring(target.length() + 1));
	}

	/**
	 * The image names held by an image list or a splash screen, in all their languages; a splash
	 * screen value may name several images separated by ':'.
	 */
	private static List<String> images(EObject holder) {
		List<String> result = new ArrayList<String>();
		List<Localized> all = (holder instanceof ImageList) ? ((ImageList) holder).getImages()
				: (holder instanceof Localized) ? Arrays.asList((Localized) holder) : new ArrayList<Localized>();
		for (Localized next : all) {
			for (String value : strings(next)) {
				// "a.png : b.png" gives two names. Blank parts are dropped.
				for (String image : value.split("\\s*:\\s*")) { //$NON-NLS-1$
					if (!AppDescriptorModelPlugin.isBlank(image)) {
						result.add(image.trim());
					}
				}
			}
		}
		return result;
	}

	/**
	 * The non-blank texts of a localized value: the default and the translations.
	 */
	private static List<String> strings(Localized localized) {
		List<String> result = new ArrayList<String>();
		List<String> all = new ArrayList<String>(localized.getValues().values());
		// The default text goes first, so it is reported before any translation.
		all.add(0, localized.getDefaultValue());
		for (String next : all) {
			if (!AppDescriptorModelPlugin.isBlank(next)) {
				result.add(next.trim());
			}
		}
		return result;
	}
}
