/*
 * Loads project templates from root URLs and gives them to the new-project wizard. The roots come
 * from the constructor or from the "location" children of an extension. For each root, parse reads
 * a templates.properties index; if that cannot be read, it treats each entry of the root directory
 * as a user template with its own manifest.properties. Templates collect in a copy-on-write list,
 * and getTemplates starts parsing while iterator does not.
 */
package com.brarovia.tad.tools.qml.project.internal;

import com.alrarix.tools.ide.project.ui.model.IProjectTemplateProvider;
import com.brarovia.tad.tools.qml.project.QMLProjectPlugin;
import com.brarovia.tad.tools.qml.project.internal.wizard.QMLNewProjectWizard;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;

@SuppressWarnings("restriction")
public class TemplateProvider implements Iterable<IProjectTemplate>,IProjectTemplateProvider,IExecutableExtension {

    /**
     * Copy-on-write, so iterators already handed out keep their snapshot while parse adds
     * templates.
     */
    private List<IProjectTemplate> templates = new CopyOnWriteArrayList<IProjectTemplate>();
    /**
     * Each root is expected to end with a separator, because file names are appended to it
     * directly.
     */
    private String[] directories;
    private AtomicBoolean parsed = new AtomicBoolean(false);

    public TemplateProvider() {
    }

    public TemplateProvider(String... directories) {
        if (directories == null) {
            throw new IllegalArgumentException("Cannot process null directories.");
        }
        this.directories = directories;
    }

    public void parse() {
        if (parsed.get()) {
            return;
        }
        for (String directory : directories) {
            if (directory == null) {
                continue;
            }
            try {
                templates.addAll(parse(directory));
            } catch (Exception e) {
                QMLProjectPlugin.error(String.format("'%s' is not valid templates directory.", directory), e);
            }
        }
        // A root that failed has been logged and skipped but still counts as done, so it is not
        // tried again.
        parsed.set(true);
    }

    private Collection<? extends IProjectTemplate> parse(String dir) throws Exception {
        // Example: root "platform:/plugin/x/templates/" gives
        // "platform:/plugin/x/templates/templates.properties".
        String urlFrom = dir + "templates.properties";
        // An error from resolve is outside the try, so it reaches parse(), which logs the root as
        // invalid.
        URL url = FileLocator.resolve(new URL(urlFrom));
        try {
            Properties props = new Properties();
            props.load(url.openStream());
            return parseFromProperties(props, dir);
        } catch (IOException e) {
            // Only an IOException while reading the index switches to scanning the directory.
            return tryParseAsUserDir(dir);
        }
    }

    private Collection<? extends IProjectTemplate> parseFromProperties(Properties props, String dir) {
        String templatesList = props.getProperty("templates", "");
        // Example: "app lib" gives two templates, whose keys are app.name, app.icon, app.shared
        // and so on.
        String[] registered = templatesList.split("\\s+");
        Collection<IProjectTemplate> result = new ArrayList<IProjectTemplate>(registered.length);
        for (String template : registered) {
            String name = props.getProperty(template + ".name", template);
            String description = props.getProperty(template + ".description", String
                    .format("Creates a project based on %s template", template));
            String icon = props.getProperty(template + ".icon");
            // Each listed template lives in a child folder of the root named after its key, for
            // example root + "app/".
            String templateDir = dir + template + "/";
            // Only "true", in any case, makes a shared template. Its constructor can throw
            // IllegalArgumentException, which drops every template of this root.
            boolean shared = Boolean.parseBoolean(props.getProperty(template + ".shared", "false"));
            AbstractTemplate abstractTemplate;
            if (shared) {
                abstractTemplate = new SharedProjectTemplate(name, templateDir);
            } else {
                abstractTemplate = new StandardProjectTemplate(name, templateDir);
            }
            abstractTemplate.setDescription(description);
            abstractTemplate.setIconUrlFragment(icon);
            result.add(abstractTemplate);
        }
        return result;
    }

    private Collection<? extends IProjectTemplate> tryParseAsUserDir(String dir) throws Exception {
        // The root is converted to a local file URL so that it can be listed as a directory.
        URL resolved = FileLocator.toFileURL(new URL(dir));
        File dirToParse = new File(resolved.getFile());
        if (dirToParse.isDirectory()) {
            File[] content = dirToParse.listFiles();
            // listFiles returns null on an I/O error, which is treated as an empty root.
            if (content == null) {
                return Collections.emptyList();
            }
            Collection<IProjectTemplate> result = new ArrayList<IProjectTemplate>(content.length);
            for (File templateDir : content) {
                try {
                    // Every entry, plain files included, is tried. One without a readable
                    // manifest.properties is logged and skipped, and the rest go on.
                    result.add(parseUserTemplate(templateDir));
                } catch (IOException e) {
                    QMLProjectPlugin.error(String.format("Cannot parse directory %s. User template is skipped.", templateDir), e);
                }
            }
            return result;
        }
        return Collections.emptyList();
    }

    private IProjectTemplate parseUserTemplate(File dir) throws IOException {
        Properties manifest = getTemplateManifest(dir);
        String name = manifest.getProperty("template.name", "Unknown");
        String path = dir.getAbsolutePath();
        // Example: "/home/u/t" becomes "file:/home/u/t/". A path without a leading slash, such as
        // a drive path, gets "file:/" prepended.
        AbstractTemplate template = new StandardProjectTemplate(name, (path.startsWith("/") ? "file:" : "file:/") + path + "/");
        template.setDescription(manifest.getProperty("template.desc", "User defined template"));
        template.setIconUrlFragment(manifest.getProperty("template.icon", null));
        template.setManifest(manifest);
        return template;
    }

    private Properties getTemplateManifest(File dir) throws IOException {
        File manifest = new File(dir, "manifest.properties");
        Properties properties = new Properties();
        properties.load(new FileInputStream(manifest));
        return properties;
    }

    public Iterator<IProjectTemplate> iterator() {
        // Does not call parse, so it stays empty until getTemplates or parse has run.
        return Collections.unmodifiableList(templates).iterator();
    }

    @Override
    public Collection<? extends com.alrarix.tools.ide.project.ui.model.IProjectTemplate> getTemplates() {
        parse();
        return Collections.unmodifiableList(templates);
    }

    @Override
    public void setInitializationData(IConfigurationElement config, String propertyName, Object data)
            throws CoreException {
        // With no "location" children, directories keep their earlier value. A location that
        // cannot be converted is logged and left out.
        IConfigurationElement[] locations = config.getChildren("location");
        if (locations.length > 0) {
            Collection<String> templateRoots = new ArrayList<String>(locations.length);
            for (IConfigurationElement location : locations) {
                try {
                    templateRoots.add(QMLNewProjectWizard.convertToDirectory(location));
                } catch (Exception e) {
                    QMLProjectPlugin.error(String.format("Cannot convert location '%s' into template root", location.getValue()), e);
                }
            }
            this.directories = templateRoots.toArray(new String[templateRoots.size()]);
        }
    }
}
