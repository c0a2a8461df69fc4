package com.alrarix.tools.ide.qde.managedbuilder.internal.core.templates;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A file created from a template: the template's text with each <code>$(name)</code> of its
 * variables replaced by the variable's value (other <code>$(...)</code> references stay as they
 * are). An existing file is replaced only where the overwrite predicate accepts it (by default it
 * is).
 *
 * @param <T> the kind of resource created
 */
public class TemplateFile<T extends IResource> {
	private final IQNXProjectContext context;
	private final IPath path;
	private final T resource;
	private final URL template;
	private Map<String, String> variables = Collections.emptyMap();
	private Predicate<? super T> overwrite = Predicates.alwaysTrue();

	private TemplateFile(IQNXProjectContext context, IPath path, T resource, URL template) {
		this.context = context;
		this.path = path;
		this.resource = resource;
		this.template = template;
	}

	/**
	 * @param project the project to create the file in
	 * @param path its project-relative path
	 * @param template the template's text
	 */
	public static TemplateFile<IFile> createWorkspaceFile(IProject project, IPath path, URL template) {
		return new TemplateFile<IFile>(IQNXProjectContext.Factory.INSTANCE.create(project), path,
				project.getFile(path), template);
	}

	/**
	 * The map itself is kept, so later changes to it show in createFile. It must not be null,
	 * because createFile iterates its entries.
	 */
	public TemplateFile<T> withVariables(Map<String, String> newVariables) {
		variables = newVariables;
		return this;
	}

	/**
	 * The predicate is asked only when the resource already exists.
	 */
	public TemplateFile<T> withOverwritePredicate(Predicate<? super T> predicate) {
		overwrite = predicate;
		return this;
	}

	/**
	 * Creates the file, or replaces the existing one where the overwrite predicate accepts it.
	 *
	 * @return the file
	 */
	public T createFile() throws CoreException {
		// An existing file that the predicate rejects is returned untouched, before the template
		// is checked, so a null template is no error in that case.
		if (resource.exists() && !overwrite.apply(resource)) {
			return resource;
		}

		// The template is only needed once the file is to be written, so this check comes after
		// the overwrite check.
		if (template == null) {
			throw new CoreException(new Status(IStatus.ERROR, QNXProjectLayout.PLUGIN_ID,
					"No template for " + path)); //$NON-NLS-1$
		}

		String text;
		try (InputStream input = template.openStream()) {
			// The whole template is read into memory as UTF-8 text.
			text = new String(input.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, QNXProjectLayout.PLUGIN_ID,
					"Cannot read the template of " + path + ": " + template, e)); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// Only references whose name is a key of the map change. For example, with version=1.0.0,
		// "$(version)" becomes "1.0.0" while "$(CPUVARDIR)" stays as it is. With an empty map the
		// text is written unchanged. A value that itself holds "$(key)" may or may not be
		// replaced, depending on the map's iteration order.
		for (Map.Entry<String, String> next : variables.entrySet()) {
			text = text.replace("$(" + next.getKey() + ")", next.getValue()); //$NON-NLS-1$ //$NON-NLS-2$
		}

		context.writeFile(path, text);
		return resource;
	}
}
