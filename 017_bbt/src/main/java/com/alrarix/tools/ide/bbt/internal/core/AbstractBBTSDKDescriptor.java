/*
 * Describes an SDK from its descriptor: it keeps the name, version and host path, and builds
 * library categories, libraries, library search paths and permissions from the SDK configuration
 * elements. The constructor sets the fixed name, version and path once. The parse methods then
 * fill the mutable collections when parseElement meets a "libraries" or "permissions" element. The
 * getters fall back to empty collections or a default permission set if no parse has happened.
 * Categories must be parsed before libraries, because library parsing looks up categories by ID.
 */
package com.alrarix.tools.ide.bbt.internal.core;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.alrarix.tools.bbt.core.BlackBerryTabletHostConfiguration;
import com.alrarix.tools.bbt.core.permissions.IPermission;
import com.alrarix.tools.bbt.core.permissions.IPermissionSet;
import com.alrarix.tools.bbt.core.signing.ISigningCredentialsProviderRegistry;
import com.alrarix.tools.ide.bbt.core.libraries.ILibraryDescriptorProvider;
import com.alrarix.tools.ide.bbt.core.libraries.LibraryCategory;
import com.alrarix.tools.ide.bbt.core.libraries.LibraryDescriptor;
import com.alrarix.tools.ide.bbt.core.permissions.Permission;
import com.alrarix.tools.ide.bbt.core.permissions.PermissionSet;
import com.alrarix.tools.ide.core.ISDKDescriptor;
import com.alrarix.tools.utils.DOMUtil;
import com.alrarix.tools.utils.StringUtil;
import com.alrarix.tools.utils.collect.Iterables2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Element;

/**
 * {@link AbstractBBTSDKDescriptor} provides functionality which is shared across
 * {@link IBlackBerryTabletSDKDescriptor} implementations.
 */
public abstract class AbstractBBTSDKDescriptor extends AbstractBlackBerryDeviceSDKDescriptor
	implements ILibraryDescriptorProvider {

	/**
	 * Default package version.
	 */
	static public final String NO_VERSION = "0.0.0";

	/**
	 * Regular expression pattern used to validate package versions.
	 */
	static public final Pattern VERSION_PATTERN
		= Pattern.compile("\\d+(?:\\.\\d+){0,3}");

	/**
	 * Constructor
	 */
	public AbstractBBTSDKDescriptor(final ISDKDescriptor sdkDescriptor,
			final BlackBerryTabletHostConfiguration hostConfig,
			final ISigningCredentialsProviderRegistry signingCredentialsRegistry) {
		this(sdkDescriptor, hostConfig, signingCredentialsRegistry, null);
	}

	/**
	 * Constructor
	 */
	public AbstractBBTSDKDescriptor(final ISDKDescriptor sdkDescriptor,
			final BlackBerryTabletHostConfiguration hostConfig,
			final ISigningCredentialsProviderRegistry signingCredentialsRegistry,
			final IPath sdkConfigPath) {
		super(hostConfig, sdkConfigPath, signingCredentialsRegistry);

		// A null or blank descriptor name becomes "(Unknown SDK)".
		this.name = StringUtil.isBlank(sdkDescriptor.getName())
				? "(Unknown SDK)" : sdkDescriptor.getName();

		// The version is validated on its trimmed form and stored trimmed, so " 1.2 " becomes
		// "1.2", and "1.0-beta" or a blank value becomes NO_VERSION.
		this.version = isValidVersionString(sdkDescriptor.getVersion())
				? sdkDescriptor.getVersion().trim() : NO_VERSION;

		this.hostPath = sdkDescriptor.getHostPath();
	}

	/**
	 * Check if the given string is a valid package version.
	 *
	 * @param version A string containing a package version (optional).
	 * @return True if <code>version</code> is a proper version, false
	 * 		otherwise.
	 */
	private static boolean isValidVersionString(
			final String version) {
		// Trimming before matching lets surrounding whitespace pass; the blank check runs first so
		// that trim() is never called on null.
		if (StringUtil.isBlank(version)
				|| !VERSION_PATTERN.matcher(version.trim()).matches()) {
			return false;
		}
		return true;
	}

	/**
	 * Get the SDK name.
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Get the SDK version.
	 */
	public String getVersion() {
		return this.version;
	}

	public IPath getBasePath() {
		return this.hostPath;
	}

	public IPath getToolsPath() {
		// Appends a relative segment to the host path, so a base of /opt/sdk gives
		// /opt/sdk/usr/bin.
		return getBasePath().append("usr/bin");
	}

	public IPermissionSet getPermissions() {
		// If no permissions element produced a valid permission, a default PermissionSet built
		// only from this descriptor is created on first use and cached.
		if (this.permissions == null) {
			this.permissions = new PermissionSet(this);
		}
		// Callers receive fork() of the cached set rather than the cached instance itself.
		return this.permissions.fork();
	}

	@Override
	public List<String> getLibrarySearchPaths() {
		// Before any "libraries" element is parsed this is an immutable empty list; after parsing
		// it is the list built by parseLibrarySearchPaths.
		if (librarySearchPaths == null) {
			librarySearchPaths = Collections.emptyList();
		}
		return librarySearchPaths;
	}

	@Override
	public Collection<LibraryDescriptor> getLibraries() {
		if (libraries == null) {
			libraries = Collections.emptyList();
		}
		return libraries;
	}

	@Override
	public Collection<LibraryCategory> getLibraryCategories() {
		if (libraryCategories == null) {
			libraryCategories = Collections.emptyMap();
		}
		// Returns the values view of the category map, which after parseCategories includes the
		// uncategorized entry.
		return libraryCategories.values();
	}

	@Override
	public LibraryCategory getLibraryCategory(final String id) {
		// Returns null both before categories are parsed and for an ID with no matching category.
		return (libraryCategories == null) ? null : libraryCategories.get(id);
	}

	@Override
	public boolean parseElement(final Element element) {
		boolean result = false;

		if ("libraries".equals(element.getNodeName())) {
			// All three parsers are called into locals before the results are combined, so none is
			// skipped by short-circuiting; categories go first because parseLibraries looks up
			// categories by ID.
			final boolean categoriesResult = parseCategories(element);
			final boolean librariesResult = parseLibraries(element);
			final boolean libraryPathsResult = parseLibrarySearchPaths(element);

			// The versions defined here all return true, so the result is true whenever the
			// element is "libraries".
			result = librariesResult || categoriesResult || libraryPathsResult;
		} else if ("permissions".equals(element.getNodeName())) {
			result = parsePermissions(element);
		} else {
			// Any element name other than "libraries" or "permissions" is handed to the
			// device-descriptor superclass.
			result = super.parseElement(element);
		}

		return result;
	}

	private boolean parsePermissions(final Element element) {
		final List<IPermission> permList = Lists.newArrayList();

		for (final Element permission : DOMUtil.getElements(element, "permission")) {

			final Permission.Builder permBuilder = Permission.builder();

			// Each child element of a permission is passed to the switch parser built from the
			// case methods below, and each case stores the trimmed text in the builder.
			Iterables2.apply(
				DOMUtil.elements(permission),
				DOMUtil.switchParser(new Object() {
					private String toString(final Element element) {
						return element.getTextContent().trim();
					}

					public void caseId(final Element element) {
						permBuilder.addId(toString(element));
					}

					public void caseName(final Element element) {
						permBuilder.addName(toString(element));
					}

					public void caseDescription(final Element element) {
						permBuilder.addDescription(toString(element));
					}
				})
			);

			// A permission that fails validation is dropped without a log entry.
			if (permBuilder.validate().isOK()) {
				permList.add(permBuilder.build(this));
			}
		}

		// When nothing valid was parsed, the earlier permission set is kept, so getPermissions can
		// still fall back to the default set.
		if (!permList.isEmpty()) {
			this.permissions = new PermissionSet(this, permList);
		}

		return true;
	}

	private boolean parseLibrarySearchPaths(final Element element) {
		// Replaces any earlier list, so paths do not build up across repeated parses.
		this.librarySearchPaths = new ArrayList<String>();

		for (final Element searchPath : DOMUtil.getElements(element, "library-search-paths")) {
			// Every child element of each library-search-paths element adds its trimmed text, in
			// document order, whatever the child element's name.
			for (final Element path : DOMUtil.elements(searchPath)) {
				librarySearchPaths.add(path.getTextContent().trim());
			}
		}

		return true;
	}

	protected boolean parseLibraries(final Element element) {
		final ImmutableList.Builder<LibraryDescriptor> libDescriptors
			= ImmutableList.builder();

		// Looks for the uncategorized category among the parsed categories; this is why
		// parseElement runs parseCategories first.
		final LibraryCategory uncategorized
			= Iterables2.any(
				getLibraryCategories(),
				LibraryCategory.uncategorizedPredicate());

		for (final Element lib : DOMUtil.getElements(element, "library")) {

			final LibraryDescriptor.Builder libBuilder
				= LibraryDescriptor.builder();

			// Initialize all libraries with uncategorized category (this value
			// can be overridden using the "category" element).
			libBuilder.addCategory(uncategorized);

			Iterables2.apply(
				DOMUtil.elements(lib),
				DOMUtil.switchParser(new Object() {
					private String toString(final Element element) {
						return element.getTextContent().trim();
					}

					public void caseName(final Element element) {
						libBuilder.addName(toString(element));
					}

					public void caseDescription(final Element element) {
						libBuilder.addDescription(toString(element));
					}

					public void caseCategory(final Element element) {
						final String catID = toString(element);
						if (StringUtil.isNonBlank(catID)) {
							final LibraryCategory cat = getLibraryCategory(catID);
							if (cat == null) {
								// An unknown category ID is logged as a warning and the library is
								// still kept, with the categories it already had.
								BBTCorePlugin.warning(NLS.bind("No category \"{0}\" is defined in" +
										" the library descriptors.", catID),
										null);
							} else {
								libBuilder.addCategory(cat);
							}
						}
					}

					public void caseLibname(final Element element) {
						libBuilder.addLibname(toString(element));
					}

					public void caseLibraryPath(final Element element) {
						libBuilder.addLibraryDir(toString(element));
					}

					public void caseIncludePath(final Element element) {
						libBuilder.addIncludeDir(toString(element));
					}
				})
			);

			final IStatus status = libBuilder.validate();
			// Libraries whose validation severity is OK, INFO or WARNING are kept; ERROR or CANCEL
			// drops them.
			if (status.getSeverity() < IStatus.ERROR) {
				libDescriptors.add(libBuilder.build());
			}
		}

		// The immutable list replaces the previous libraries entirely on each parse.
		libraries = libDescriptors.build();

		return true;
	}

	protected boolean parseCategories(final Element element) {
		final ImmutableMap.Builder<String, LibraryCategory> categories
			= ImmutableMap.builder();

		// A fresh uncategorized category is put in the map first, so the map is never empty after
		// parsing.
		final LibraryCategory uncategorized = LibraryCategory.newUncategorizedInstance();
		categories.put(uncategorized.getID(), uncategorized);

		for (final Element cat : DOMUtil.getElements(element, "category")) {

			final LibraryCategory.Builder catBuilder
				= LibraryCategory.builder();

			Iterables2.apply(
				DOMUtil.elements(cat),
				DOMUtil.switchParser(new Object() {
					private String toString(final Element element) {
						return element.getTextContent().trim();
					}

					public void caseId(final Element element) {
						catBuilder.addID(toString(element));
					}

					public void caseName(final Element element) {
						catBuilder.addName(toString(element));
					}

					public void caseDescription(final Element element) {
						catBuilder.addDescription(toString(element));
					}
				})
			);

			final IStatus status = catBuilder.validate();
			if (status.getSeverity() < IStatus.ERROR) {
				final LibraryCategory product = catBuilder.build();
				// Guava's ImmutableMap.Builder throws IllegalArgumentException from build() on
				// duplicate keys, so two valid categories with the same ID, or one that reuses the
				// uncategorized ID, make this method fail.
				categories.put(product.getID(), product);
			}
		}

		libraryCategories = categories.build();

		return true;
	}

	private final String name;

	private final String version;

	/**
	 * Taken unchanged from the descriptor, and the base of getToolsPath.
	 */
	private final IPath hostPath;

	/**
	 * A collection containing the predefined {@link LibraryDescriptor} instances.
	 */
	private Collection<LibraryDescriptor> libraries;

	/**
	 * A Map containing the predefined {@link LibraryCategory} instances. The
	 * keys represent the ID's of each category and the values represent the
	 * resulting {@link LibraryCategory} instances.
	 */
	private Map<String, LibraryCategory> libraryCategories;

	/**
	 * A list containing the default library search paths. Search paths indicate
	 * the order in which to search the SDK for libraries.
	 */
	private List<String> librarySearchPaths;

}
