package com.alrarix.tools.ide.bbt.internal.core.mbs;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.alrarix.tools.ide.bbt.internal.core.BBTCorePlugin;
import com.alrarix.tools.utils.RegistryReader;
import com.alrarix.tools.utils.StringUtil;

import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.eclipse.cdt.utils.Platform;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Path;

public class ProjectTemplateRegistry {
	/**
	 * Template category for applications.
	 */
	public static final String CATEGORY_APPLICATION = "com.alrarix.tools.ide.bbt.core.application";

	/**
	 * Template category for shared libraries.
	 */
	public static final String CATEGORY_SHARED_LIBRARY = "com.alrarix.tools.ide.bbt.core.shlib";

	/**
	 * Template category for static libraries.
	 */
	public static final String CATEGORY_ARCHIVE = "com.alrarix.tools.ide.bbt.core.archive";

	/**
	 * Template category for custom BBT project.
	 */
	public static final String CATEGORY_CUSTOM_BUILD = "com.alrarix.tools.ide.bbt.core.customBuild";

	/**
	 * ID of template for empty application project.
	 */
	public static final String TEMPLATE_EMPTY_APPLICATION = "com.alrarix.tools.ide.bbt.core.app.empty";

	/**
	 * ID of template for empty shared library project.
	 */
	public static final String TEMPLATE_EMPTY_SHARED_LIBRARY = "com.alrarix.tools.ide.bbt.core.shlib.empty";

	/**
	 * ID of template for empty archive (static library) project.
	 */
	public static final String TEMPLATE_EMPTY_ARCHIVE = "com.alrarix.tools.ide.bbt.core.archive.empty";

	/**
	 * ID of template for empty custom project.
	 */
	public static final String TEMPLATE_EMPTY_CUSTOM_BUILD = "com.alrarix.tools.ide.bbt.core.customBuild.empty";

	/**
	 * ID of template for empty screen application project.
	 */
	public static final String TEMPLATE_EMPTY_SCREEN_APP = "com.alrarix.tools.ide.bbt.core.app.screen";

	/**
	 * The singleton instance.
	 */
	public static final ProjectTemplateRegistry INSTANCE = new ProjectTemplateRegistry();

	/**
	 * All three maps are immutable and fixed when the singleton is built; extensions added later
	 * are not seen.
	 */
	private final Map<String, Category> categories;
	private final Map<String, ProjectTemplate> templates;
	/**
	 * A set multimap, so a repeated category-ref for the same template is stored once.
	 */
	private final Multimap<String, String> templateCategories; // <template ID, category ID>

	private ProjectTemplateRegistry() {
		Reader reader = new Reader();
		reader.readRegistry();
		categories = reader.getCategories();
		templates = reader.getTemplates();
		templateCategories = reader.getTemplateCategories();
	}

	/**
	 * Get collection of all recognized {@link Category} instances.
	 */
	public Collection<Category> getCategories() {
		return categories.values();
	}

	/**
	 * Get all categories in which the {@link ProjectTemplate} instance identified by <code>templateID</code> is found.
	 */
	public Collection<Category> getCategories(String templateID) {
		// Category references to ids with no registered category are dropped rather than returned
		// as null.
		return ImmutableList.copyOf(Iterables.filter(Iterables.transform(templateCategories.get(templateID), new Function<String, Category>() {

			@Override
			public Category apply(String input) {
				return getCategory(input);
			}

		}), Predicates.notNull()));
	}

	/**
	 * Get all {@link Category} instances in which the given {@link ProjectTemplate} instance is found.
	 */
	public Collection<Category> getCategories(ProjectTemplate template) {
		return getCategories(template.getID());
	}

	/**
	 * Get category with ID <code>id</code>, or <code>null</code> if none exists.
	 */
	public Category getCategory(String id) {
		return categories.get(id);
	}

	/**
	 * Get collection of all well-formed {@link ProjectTemplate} instances.
	 */
	public Collection<ProjectTemplate> getTemplates() {
		return templates.values();
	}

	/**
	 * Get template with ID <code>id</code>, or <code>null</code> if no such template exists.
	 */
	public ProjectTemplate getTemplate(String id) {
		return templates.get(id);
	}

	/**
	 * Get all {@link ProjectTemplate} instances in the category identified by <code>categoryID</code>.
	 */
	public Collection<ProjectTemplate> getTemplates(String categoryID) {
		return getTemplates(Collections.singleton(categoryID));
	}

	/**
	 * Get all {@link ProjectTemplate} instances bound to any of the categories in <code>categoryIDs</code>.
	 */
	public Collection<ProjectTemplate> getTemplates(final Collection<String> categoryIDs) {
		final Collection<ProjectTemplate> result;
		// A null or empty set of categories means no filter, returning every template.
		if (categoryIDs == null || categoryIDs.isEmpty()) {
			result = getTemplates();
		} else {
			result = ImmutableList.copyOf(Maps.filterKeys(templates, new Predicate<String>() {

				@Override
				public boolean apply(String input) {
					// A template is kept if it shares at least one category with the request;
					// templates with no category refs never match a filter.
					return !Collections.disjoint(templateCategories.get(input), categoryIDs);
				}

			}).values());
		}
		return result;
	}

	Multimap<String, String> getTemplateCategories() {
		return templateCategories;
	}

	/**
	 * Value type representing a project template category.
	 * 
	 */
	public static final class Category {

		private final String id;

		private final String name;

		private String description;

		private URL iconURL;

		Category(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Get unique ID string for this category.
		 */
		public String getID() {
			return id;
		}

		/**
		 * Get user-consumable name for this category.
		 */
		public String getName() {
			return name;
		}

		/**
		 * Get text describing this category.
		 */
		public String getDescription() {
			return description;
		}

		void setDescription(String description) {
			this.description = description;
		}

		/**
		 * Get URL to an icon image for this category.
		 */
		public URL getIconURL() {
			return iconURL;
		}

		void setIconURL(URL iconURL) {
			this.iconURL = iconURL;
		}

		/**
		 * Get all project templates bound to this category.
		 */
		public Collection<ProjectTemplate> getTemplates() {
			// Goes through the singleton, so it only works once the registry has been built.
			return INSTANCE.getTemplates(getID());
		}

	}

	private static class Reader extends RegistryReader {

		private final ImmutableMap.Builder<String, Category> categories = ImmutableMap.builder();

		private final ImmutableMap.Builder<String, ProjectTemplate> templates = ImmutableMap.builder();

		private final ImmutableMultimap.Builder<String, String> templateCategories = ImmutableSetMultimap.builder();

		/**
		 * Parse state: doAdd sees nested elements after their parent, so description and
		 * category-ref attach to the most recent open category or template, and finishedAdd clears
		 * it when that element closes.
		 */
		private String templateID;

		private Category category;

		Reader() {
			super("com.alrarix.tools.ide.bbt.core", "projectTemplates");
		}

		Map<String, Category> getCategories() {
			return categories.build();
		}

		Map<String, ProjectTemplate> getTemplates() {
			return templates.build();
		}

		Multimap<String, String> getTemplateCategories() {
			return templateCategories.build();
		}

		@Override
		protected boolean doAdd(IConfigurationElement config, String extensionID, String extensionName) {
			boolean result = false;
			final String configName = config.getName();
			if ("category".equals(configName)) {
				final String id = requireAttribute(config, "id");
				final String name = requireAttribute(config, "name");
				// A category missing id or name is not registered, but the element still counts as
				// handled so its children are not reported as unknown.
				if (id != null && name != null) {
					category = new Category(id, name);
					category.setIconURL(getIconURL(config));
					categories.put(id, category);
				}
				result = true;
			} else if ("description".equals(configName) && category != null) {
				category.setDescription(StringUtil.safeBlank(config.getValue()).trim());
				result = true;
			} else if ("template".equals(configName)) {
				final String id = requireAttribute(config, "id");
				final String storage = requireAttribute(config, "storage");
				if (id != null && storage != null) {
					templateID = id;
					try {
						// A template whose storage fails to load is logged and skipped, yet its
						// category-ref children are still recorded under its id.
						ProjectTemplate template = ProjectTemplate.fromBundle(config.getContributor().getName(), storage);
						template.setID(templateID);
						template.setIconURL(getIconURL(config));
						// ImmutableMap.Builder rejects duplicate keys when built, so two templates
						// or categories sharing an id make the registry fail to load.
						templates.put(id, template);
					} catch (CoreException e) {
						BBTCorePlugin.log(e.getStatus());
					}
				}
				result = true;
			} else if ("category-ref".equals(configName) && templateID != null) {
				final String id = requireAttribute(config, "id");
				if (id != null) {
					templateCategories.put(templateID, id);
				}
				result = true;
			}

			return result;
		}

		@Override
		protected void finishedAdd(IConfigurationElement config, String extensionID, String extensionName) {
			super.finishedAdd(config, extensionID, extensionName);
			if ("template".equals(config.getName())) {
				templateID = null;
			} else if ("category".equals(config.getName())) {
				category = null;
			}
		}

		private URL getIconURL(IConfigurationElement config) {
			URL result = null;
			String icon = config.getAttribute("icon");
			if (icon != null) {
				// The icon may be "bundle:path" to name another bundle; a colon at position 0 or
				// none means the contributing bundle, e.g. "other.plugin:icons/a.gif" looks in
				// other.plugin for icons/a.gif.
				final int colon = icon.indexOf(':');
				final String plugin;
				if (colon > 0) {
					plugin = icon.substring(0, colon);
					icon = icon.substring(colon + 1);
				} else {
					plugin = config.getContributor().getName();
				}
				// Returns null if the file is not found in the bundle.
				result = FileLocator.find(Platform.getBundle(plugin), new Path(icon), null);
			}
			return result;
		}
	}

}
