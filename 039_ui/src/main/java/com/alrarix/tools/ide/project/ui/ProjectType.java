package com.alrarix.tools.ide.project.ui;

import com.alrarix.tools.ide.project.ui.model.IProjectGenerator;
import com.alrarix.tools.ide.project.ui.model.IProjectTemplateProvider;
import com.alrarix.tools.ide.project.ui.model.IProjectType;
import com.alrarix.tools.ide.project.ui.model.IProjectWizardPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * A project type of the extension point <code>com.alrarix.tools.ide.ui.projectTypes</code>:
 * <pre>
 * &lt;category id=".." name=".."/&gt;
 * &lt;projectType id=".." wizard="new-project wizard id" category="category id" name=".." description=".." icon=".."&gt;
 *    &lt;generator class="IProjectGenerator"/&gt;...  &lt;panel class="IProjectWizardPanel"/&gt;...
 *    &lt;templates class="IProjectTemplateProvider"&gt;...&lt;/templates&gt;
 * &lt;/projectType&gt;
 * </pre>
 */
final class ProjectType implements IProjectType {

	static final String POINT_ID = "com.alrarix.tools.ide.ui.projectTypes"; //$NON-NLS-1$

	private final IConfigurationElement element;
	private final ICategory category;

	private ProjectType(IConfigurationElement element, ICategory category) {
		this.element = element;
		this.category = category;
	}

	/** The types registered for the wizard, in registry order. */
	static List<ProjectType> forWizard(String wizardId) {
		// Categories are read in a first pass, so a type may name a category declared after it.
		IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(POINT_ID);
		Map<String, ICategory> categories = new HashMap<String, ICategory>();
		for (IConfigurationElement next : elements) {
			if ("category".equals(next.getName())) { //$NON-NLS-1$
				String name = next.getAttribute("name"); //$NON-NLS-1$
				categories.put(next.getAttribute("id"), () -> name); //$NON-NLS-1$
			}
		}
		List<ProjectType> result = new ArrayList<ProjectType>();
		for (IConfigurationElement next : elements) {
			// A type without a wizard attribute matches no wizard.
			if ("projectType".equals(next.getName()) && wizardId.equals(next.getAttribute("wizard"))) { //$NON-NLS-1$ //$NON-NLS-2$
				// A missing attribute becomes "null". A missing or unknown category id gives a
				// category named by the id itself.
				String categoryId = String.valueOf(next.getAttribute("category")); //$NON-NLS-1$
				ICategory category = categories.get(categoryId);
				result.add(new ProjectType(next, (category == null) ? () -> categoryId : category));
			}
		}
		return result;
	}

	@Override
	public String getName() {
		return element.getAttribute("name"); //$NON-NLS-1$
	}

	@Override
	public ICategory getCategory() {
		return category;
	}

	String getDescription() {
		String result = element.getAttribute("description"); //$NON-NLS-1$
		// A missing description reads as "".
		return (result == null) ? "" : result; //$NON-NLS-1$
	}

	/** The type's icon, or <code>null</code>. */
	ImageDescriptor getIcon() {
		String icon = element.getAttribute("icon"); //$NON-NLS-1$
		// The icon path is relative to the contributing plug-in.
		return (icon == null) ? null : AbstractUIPlugin.imageDescriptorFromPlugin(element.getNamespaceIdentifier(), icon);
	}

	List<IProjectGenerator> createGenerators() {
		return create("generator", IProjectGenerator.class); //$NON-NLS-1$
	}

	List<IProjectWizardPanel> createPanels() {
		return create("panel", IProjectWizardPanel.class); //$NON-NLS-1$
	}

	/** The type's template provider, or <code>null</code>. */
	IProjectTemplateProvider createTemplateProvider() {
		List<IProjectTemplateProvider> result = create("templates", IProjectTemplateProvider.class); //$NON-NLS-1$
		// Only the first templates element is used. With none, the type offers no templates.
		return result.isEmpty() ? null : result.get(0);
	}

	private <T> List<T> create(String child, Class<T> type) {
		List<T> result = new ArrayList<T>();
		// Each call creates new instances.
		for (IConfigurationElement next : element.getChildren(child)) {
			try {
				result.add(type.cast(next.createExecutableExtension("class"))); //$NON-NLS-1$
			} catch (CoreException | ClassCastException e) {
				ILog.of(ProjectType.class).error("Cannot create the " + child + " of project type " + getName(), e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return result;
	}
}
