package com.alrarix.tools.ide.bbt.core.libraries;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.alrarix.tools.ide.bbt.internal.core.BBTCorePlugin;
import com.alrarix.tools.utils.StringUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * Meta-information about a library. Library descriptors capture {@code -l}
 * linker flags and other subsets of the state of the library.
 */
public class LibraryDescriptor {

	/**
	 * Package-visible placeholder with no libnames or directories, returned for CPU variants a
	 * library does not apply to.
	 */
	static final LibraryDescriptor EMPTY = new LibraryDescriptor("<empty>", "No library.", null, Collections.<String> emptyList(),
			Collections.<String> emptyList(), Collections.<String> emptyList(), Collections.<String> emptyList());

	private final String name;
	private final String description;
	private final LibraryCategory category;

	private final List<String> libnames;
	private final List<String> libraryDirs;
	private final List<String> includeDirs;

	private final List<String> warnings;

	/**
	 * Lists are copied into immutable lists, so later changes to the arguments have no effect.
	 */
	protected LibraryDescriptor(String name, String description, LibraryCategory category, Iterable<String> libnames, Iterable<String> libraryDirs,
			Iterable<String> includeDirs, Iterable<String> warnings) {
		super();

		this.name = name;
		this.description = description;
		this.category = category;
		this.libnames = ImmutableList.copyOf(libnames);
		this.libraryDirs = ImmutableList.copyOf(libraryDirs);
		this.includeDirs = ImmutableList.copyOf(includeDirs);
		this.warnings = ImmutableList.copyOf(warnings);

		// link to my category
		if (category != null) {
			// Construction registers this descriptor with its category as a side effect, so each
			// descriptor built with a category is added to it.
			category.addLibrary(this);
		}
	}

	/**
	 * Obtain the name of this library.
	 * 
	 * @return my name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Obtain my user-readable description, if any.
	 * 
	 * @return my description. May be {@code null}
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Obtain my category, if I am one of the libraries supplied with the
	 * SDK.
	 * 
	 * @return my category, or {@code null} if these are an arbitrary set of
	 *         library options
	 */
	public LibraryCategory getCategory() {
		return category;
	}

	/**
	 * Obtain my libname(s).
	 * 
	 * @return my libname(s)
	 */
	public List<String> getLibnames() {
		return libnames;
	}

	/**
	 * Obtain my library search path(s).
	 * 
	 * @return my library search path(s), or an empty list if my paths are not
	 *         defined
	 */
	public List<String> getLibraryDirs() {
		return libraryDirs;
	}

	/**
	 * Obtain my include path(s).
	 * 
	 * @return my include path(s)
	 */
	public List<String> getIncludeDirs() {
		return includeDirs;
	}

	public List<String> getWarnings() {
		return warnings;
	}

	@Override
	public String toString() {
		return String.format("Library(%s: %s)", name, Joiner.on(", ").join(libnames));
	}

	/**
	 * Create a new, empty builder.
	 * 
	 * @return a new empty builder
	 */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Create a new builder factory.
	 * 
	 * @return a new builder factory
	 */
	public static BuilderFactory builderFactory() {
		return new BuilderFactory();
	}

	//
	// Nested types
	//

	/**
	 * A builder of library descriptor instances.
	 */
	public static class Builder {
		/**
		 * Name, description and category follow last-non-blank-wins; the list fields accumulate in
		 * call order, duplicates included.
		 */
		private String name;
		private String description;
		private LibraryCategory category;
		/**
		 * Tracked separately because ImmutableList.Builder cannot report whether it is empty;
		 * validate relies on this flag.
		 */
		private boolean hasLibname;

		private final ImmutableList.Builder<String> libnames = ImmutableList.builder();
		private final ImmutableList.Builder<String> includeDirs = ImmutableList.builder();
		private final ImmutableList.Builder<String> libraryDirs = ImmutableList.builder();
		/**
		 * Lets callers skip the makefile scan when directories were already supplied.
		 */
		private boolean hasLibraryDirs = false;
		private final ImmutableList.Builder<String> warnings = ImmutableList.builder();

		protected Builder() {
			super();
		}

		public Builder addName(String name) {
			// Blank names are ignored, so a blank value never replaces an earlier one.
			if (!StringUtil.isBlank(name)) {
				this.name = name;
			}

			return this;
		}

		public Builder addDescription(String description) {
			if (!StringUtil.isBlank(description)) {
				this.description = description;
			}

			return this;
		}

		public Builder addLibname(String libname) {
			if (!StringUtil.isBlank(libname)) {
				hasLibname = true;
				libnames.add(libname);
			}

			return this;
		}

		public Builder addIncludeDir(String includeDir) {
			if (!StringUtil.isBlank(includeDir)) {
				includeDirs.add(includeDir);
			}

			return this;
		}

		public Builder addLibraryDir(String libraryDir) {
			if (!StringUtil.isBlank(libraryDir)) {
				libraryDirs.add(libraryDir);
				hasLibraryDirs = true;
			}

			return this;
		}

		public boolean hasLibraryDirs() {
			return hasLibraryDirs;
		}

		public Builder addCategory(LibraryCategory category) {
			if (category != null) {
				this.category = category;
			}

			return this;
		}

		/**
		 * Add scanner warnings.
		 * 
		 * @param warnings
		 *            possibly empty set of warnings
		 */
		public void addWarnings(Set<String> warnings) {
			// Passing null throws; use an empty set to mean no warnings.
			this.warnings.addAll(warnings);
		}

		/**
		 * Add scanner warnings.
		 * 
		 * @param warnings
		 *            possibly empty array of warnings
		 */
		public void addWarnings(String... warnings) {
			this.warnings.addAll(Arrays.asList(warnings));
		}

		/**
		 * Validate my state. In particular, check that I have all required
		 * data for a valid library.
		 * 
		 * @return the validation status. Not {@code null}
		 */
		public IStatus validate() {
			// The name is checked before the libname, so only the first missing item is reported.
			IStatus result = Status.OK_STATUS;

			if (StringUtil.isBlank(name)) {
				result = BBTCorePlugin.status(IStatus.ERROR, "Library name is required in library descriptor.", null);
			} else if (!hasLibname) {
				result = BBTCorePlugin.status(IStatus.ERROR, NLS.bind("Library libname is required for library \"{0}\".", name), null);
			}

			return result;
		}

		/**
		 * build does not call validate, so a descriptor without a name or libname can still be
		 * built.
		 */
		public LibraryDescriptor build() {
			return new LibraryDescriptor(name, description, category, libnames.build(), libraryDirs.build(), includeDirs.build(), warnings.build());
		}
	}

	/**
	 * A provider of specific {@link LibraryDescriptor} builder types, like the
	 * project library builder.
	 */
	public static class BuilderFactory {
		protected BuilderFactory() {
			super();
		}

		public Builder createBuilder() {
			return new Builder();
		}

		/**
		 * This returns the project-specific subtype, which LibraryDependencyManager needs for
		 * finding matching configurations.
		 */
		public ProjectBuilder createBuilder(ICProjectDescription projectDescription) {
			return new ProjectBuilder(projectDescription);
		}
	}
}
