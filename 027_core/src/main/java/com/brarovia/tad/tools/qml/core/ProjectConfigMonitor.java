/*
 * Keeps a generated qmake include file, config.pri, in each open QML-nature project in step with
 * the project's C/C++ sources, headers, precompiled header and the locales listed in
 * bar-descriptor.xml. The static start() creates one monitor per such project and registers a
 * workspace listener and a CDT project description listener that create monitors for projects
 * appearing later, while stop() unregisters them. Each monitor reacts to resource deltas by
 * scheduling a job that gathers paths, builds an element tree through ConfigurationTranslator,
 * adds top-level settings and translations, renders the tree to qmake text and writes config.pri.
 * A per-monitor flag lets the monitor skip the change event caused by its own write. The same
 * folder walks also answer the CascadesProjectConfiguration queries for source, header and QML
 * files.
 */
package com.brarovia.tad.tools.qml.core;

import com.brarovia.tad.tools.qml.core.internal.CascadesProjectConfiguration;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.conf.AbstractElement;
import com.brarovia.tad.tools.qml.core.internal.conf.ConfigurationTranslator;
import com.brarovia.tad.tools.qml.core.internal.conf.Element;
import com.brarovia.tad.tools.qml.core.internal.conf.ParentElement;
import com.brarovia.tad.tools.qml.core.internal.conf.VariableElement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.IPathEntry;
import org.eclipse.cdt.core.settings.model.CProjectDescriptionEvent;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionListener;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * One instance per monitored project; the static fields hold the registry of instances and the two
 * shared listeners, so start() and stop() act on all instances together.
 */
public class ProjectConfigMonitor implements IResourceChangeListener, CascadesProjectConfiguration {
    /**
     * Name of the main configuration file.
     */
    private static final String FILE_CONFIG_PRI = "config.pri"; //$NON-NLS-1$
    /**
     * Name of the file to be used as precompiled header file.
     */
    private static final String PRECOMPILED_H = "precompiled.h"; //$NON-NLS-1$

    /**
     * Project description listener. Needs to be stored in order to have a way to unregister it later.
     */
    private static ICProjectDescriptionListener projectDescriptionListener;

    /**
     * Simple pattern used to detect C source files by their extensions.
     */
    private static Matcher MATCH_C_SOURCE = Pattern.compile("c(c|pp|\\+\\+|xx)?").matcher(""); //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * Simple pattern used to detect C header files by their extensions.
     */
    private static Matcher MATCH_C_HEADER = Pattern.compile("h(pp|\\+\\+|xx|h)?").matcher(""); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Project associated with this monitor.
     */
    private IProject project;
    /**
     * Cached pointer to the C language aspect of the project reference.
     */
    private ICProject cProject;

    /**
     * Lists of active monitors.
     */
    private static final List<ProjectConfigMonitor> monitors = new LinkedList<ProjectConfigMonitor>();
    /**
     * Main listener which is responsible for detecting new projects in the
     * workspace.
     */
    private static IResourceChangeListener masterListener;

    /**
     * Set to true after this monitor writes config.pri and cleared by resourceChanged when it sees
     * the matching content change, so the monitor's own write does not trigger another
     * regeneration.
     */
    private AtomicBoolean configChangeExpected = new AtomicBoolean(false);

    /**
     * Resolves the CDT view of the project and registers the monitor as a workspace listener at
     * once; callers add it to the monitors registry themselves, and stop() only unregisters
     * monitors found there. A project with no CDT model makes construction fail with
     * IllegalArgumentException.
     */
    private ProjectConfigMonitor(IProject project) {
        this.project = project;
        this.cProject = CoreModel.getDefault().create(project);
        if (cProject == null) {
            throw new IllegalArgumentException("Supplied project is not Cascades project.");
        }
        ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
    }

    public static void start() {
        final IWorkspace workspace = ResourcesPlugin.getWorkspace();
        // Initial sweep across existing workspace, so if there is already existing monitors that
        // fact will be reflected in the internal registry of active monitors.
        for (IProject project : workspace.getRoot().getProjects()) {
            // Each project is checked in its own try block, so a failing nature lookup logs a
            // warning and the sweep goes on with the next project.
            try {
                // Only open projects carrying the QML nature id are monitored; this sweep does not
                // call resourceChanged, so config.pri is not regenerated until a later change or
                // description event.
                if (project.isOpen() && project.getNature("com.brarovia.tad.tools.qml.core.qmlNature") != null) {
                    monitors.add(new ProjectConfigMonitor(project));
                }
            } catch (CoreException e) {
                QMLCorePlugin.getDefault().getLog().log(new Status(IStatus.WARNING, "com.brarovia.tad.tools.qml.core",
                        "Problem occurred when detecting required nature for project: " +
                                project, e));
            }
        }
        // Add new master listener. This listener detects QML projects appearing in the
        // workspace which are not monitored yet and starts monitoring them.
        masterListener = new IResourceChangeListener() {

            @Override
            public void resourceChanged(final IResourceChangeEvent evt) {
                switch (evt.getType()) {
                case IResourceChangeEvent.POST_CHANGE: {
                    for (final IResourceDelta child : evt.getDelta().getAffectedChildren()) {
                        final IResource resource = child.getResource();
                        if (resource.getType() == IResource.PROJECT) {
                            IProject project = (IProject) resource;
                            try {
                                if (project.isOpen() && QMLNature.isQMLProject(project)) {
                                    // The lookup and the add happen under the registry lock, so
                                    // this listener and the description listener cannot both
                                    // create a monitor for the same project.
                                    synchronized (monitors) {
                                        ProjectConfigMonitor monitoredBy = getMonitor(resource);
                                        if (monitoredBy == null) {
                                            monitoredBy = new ProjectConfigMonitor(project);
                                            monitors.add(monitoredBy);
                                            // Force to detect changes and synchronize workspace.
                                            monitoredBy.resourceChanged(evt);
                                        }
                                    }
                                }
                            } catch (CoreException e) {
                                QMLCorePlugin.getDefault().getLog().log(
                                        new Status(IStatus.WARNING, "com.brarovia.tad.tools.qml.core",
                                                "Problem occurred when detecting required nature for project: " +
                                                        project, e));
                            }
                        }
                    }
                }
                break;
                }
            }

        };
        workspace.addResourceChangeListener(masterListener);
        // Any CDT description change for a QML project, such as edited source entries, finds or
        // creates the monitor and then regenerates the configuration unconditionally, without
        // looking at what changed.
        projectDescriptionListener = new ICProjectDescriptionListener() {

            @Override
            public void handleEvent(CProjectDescriptionEvent event) {
                IProject project = event.getProject();
                try {
                    if (project.isOpen() && QMLNature.isQMLProject(project)) {
                        synchronized (monitors) {
                            ProjectConfigMonitor monitoredBy = getMonitor(project);
                            if (monitoredBy == null) {
                                monitoredBy = new ProjectConfigMonitor(project);
                                monitors.add(monitoredBy);
                            }
                            monitoredBy.updateConfiguration();
                        }
                    }
                } catch (CoreException e) {
                    QMLCorePlugin.getDefault().getLog().log(
                            new Status(IStatus.WARNING, "com.brarovia.tad.tools.qml.core",
                                    "Problem occurred when detecting required nature for project: " +
                                            project, e));
                }
            }

        };
        CoreModel.getDefault().addCProjectDescriptionListener(projectDescriptionListener, 4);
    }

    /**
     * Linear search that compares only names, so the resource passed in must be a project; returns
     * null when no registered monitor has that project name. Both callers in start() hold the
     * monitors lock.
     */
    private static ProjectConfigMonitor getMonitor(final IResource resource) {
        final String name = resource.getName();

        ProjectConfigMonitor monitoredBy = null;
        for (ProjectConfigMonitor monitor : monitors) {
            if (name.equals(monitor.project.getName())) {
                monitoredBy = monitor;
                break;
            }
        }
        return monitoredBy;
    }

    private static void printDelta(String prefix, IResourceDelta delta) {
        if (delta != null) {
            System.out.printf("Change [%d]: %s [%d] %n", delta.getKind(), delta.getFullPath(), //$NON-NLS-1$
                    delta.getFlags());
            IResourceDelta [] children = delta.getAffectedChildren();
            prefix += "   .";
            for (IResourceDelta child : children) {
                printDelta(prefix, child);
            }
        }
    }

    /**
     * Unregisters every monitor held in the registry and both static listeners, then nulls the
     * static listener fields; after this, registered monitors no longer receive workspace events.
     */
    public static void stop() {
        final IWorkspace workspace = ResourcesPlugin.getWorkspace();
        for (ProjectConfigMonitor monitor : monitors) {
            workspace.removeResourceChangeListener(monitor);
        }

        workspace.removeResourceChangeListener(masterListener);
        masterListener = null;

        CoreModel.getDefault().removeCProjectDescriptionListener(projectDescriptionListener);
        projectDescriptionListener = null;
    }

    /**
     * Events without a delta are ignored. A closed project makes the monitor remove itself from
     * the registry and the workspace; if the project is reopened, the master listener creates a
     * fresh monitor. Otherwise the checks run in order: bar-descriptor.xml, then config.pri, then
     * files under source and asset folders, and the first match schedules one update and returns.
     */
    @Override
    public void resourceChanged(IResourceChangeEvent event) {
        if (event.getDelta() == null) {
            return;
        }
        if (!project.isOpen()) {
            final IWorkspace workspace = ResourcesPlugin.getWorkspace();
            monitors.remove(this);
            workspace.removeResourceChangeListener(this);
            return;
        }
        // Check if BAR descriptor has been changed.
        final IResourceDelta member = event.getDelta().findMember(new Path(project.getName()));
        if (member != null) {
            try {
                IResourceDelta resDelta = member.findMember(
                        project.getFile("bar-descriptor.xml").
                        getProjectRelativePath());
                // A content change to bar-descriptor.xml may change its locales, so TRANSLATIONS
                // must be regenerated.
                if (isInterestingChange(resDelta)) {
                    updateConfiguration();
                    return;
                }
                // If the config file has been changed by someone else, regenerate it.
                resDelta = member.findMember(
                        project.getFile(FILE_CONFIG_PRI).
                        getProjectRelativePath());
                // The && short-circuits, so the flag is only consumed on a real content change.
                // Trace: writeConfiguration sets the flag to true; the resulting delta is
                // interesting, compareAndSet(true, false) succeeds and returns true, the negation
                // is false, no update runs and the flag is back to false. A later edit by the user
                // finds the flag false, compareAndSet fails, and the file is regenerated,
                // overwriting the edit.
                if (isInterestingChange(resDelta) && !configChangeExpected.compareAndSet(true, false)) {
                    updateConfiguration();
                    return;
                }
                // Check all proposed folders of interest against changes in the
                // event delta.
                final List<IResource> foldersOfInterest = getFoldersOfInterest();
                try {
                    // This is the entry point where inspection of the
                    // events for the folders of interest deltas performed.
                    checkDeltas(member.getAffectedChildren(), foldersOfInterest);
                } catch (SuccessException e) {
                    // Something has changed details. We need to update our config.
                    updateConfiguration();
                }
            } catch (CoreException e) {
                QMLCorePlugin.warning(e);
            }
        }
    }

    /**
     * Only CHANGED deltas with the CONTENT or REPLACED flag count; a null delta and ADDED or
     * REMOVED deltas give false. For example, first creating config.pri produces an ADDED delta
     * and therefore no update from this check.
     */
    private boolean isInterestingChange(IResourceDelta delta) {
        if (delta != null) {
            switch (delta.getKind()) {
            case IResourceDelta.CHANGED:
                int flags = delta.getFlags();
                if ((flags & IResourceDelta.CONTENT) != 0) {
                    return true;
                } else if ((flags & IResourceDelta.REPLACED) != 0) {
                    return true;
                } else if ((flags & IResourceDelta.MARKERS) != 0) {
                    // Marker changes are not reflected in the configuration file.
                    break;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * The work runs in a Job because resources must not be modified while a resource change
     * notification is being delivered. Using the project as scheduling rule serializes these jobs
     * with each other and with other jobs locking the project.
     */
    private void updateConfiguration() {
        final Job job = new Job("Updating project qmake configuration") {

            @Override
            protected IStatus run(IProgressMonitor monitor) {
                if (monitor != null) {
                    monitor.beginTask("Updating project configuration.", 1);
                }
                IStatus status = updateConfigurationImpl();
                // Warning statuses from the update are both logged and returned as the job result.
                if (!Status.OK_STATUS.equals(status)) {
                    QMLCorePlugin.getDefault().getLog().log(status);
                }
                if (monitor != null) {
                    monitor.done();
                }
                return status;
            }};

        job.setRule(project);
        job.schedule();
    }

    /**
     * Gathers paths, lets ConfigurationTranslator build the root element from sources and headers,
     * adds top-level settings and TRANSLATIONS, renders the tree and writes it. A CoreException
     * while gathering or translating is turned into a warning status, and config.pri is left
     * untouched.
     */
    private IStatus updateConfigurationImpl() {
        try {
            final Set<IPath> includePath = new HashSet<IPath>();
            final List<IPath> sources = new LinkedList<IPath>();
            final List<IPath> headers = new LinkedList<IPath>();
            final List<IPath> qmlSources = new LinkedList<IPath>();

            gatherPaths(includePath, sources, headers, qmlSources);
            // Prepare main element, which is used to store
            // content of the file.
            final ParentElement configRoot = ConfigurationTranslator.translate(project,
                    sources, headers);
            // Create new nodes in the tree representing main content of the config.
            appendTopLevelSettings(includePath, configRoot);
            // Process the BAR descriptor.
            processBarDescriptor(configRoot);

            // Rendering starts at the root with an empty indent; nested sections add four spaces
            // per level.
            final StringBuilder sb = traversElements("", new StringBuilder(), configRoot); //$NON-NLS-1$
            return writeConfiguration(sb);
        } catch (CoreException e) {
            return new Status(IStatus.WARNING, "com.brarovia.tad.tools.qml.core",
                    "Synchronization of configurations not successful.", e);
        }
    }

    /**
     * Refreshes the project at depth zero, then replaces the contents of config.pri with force and
     * history kept, or creates it if absent. The flag is set only after a successful write, so a
     * failed write leaves any later config.pri change treated as foreign. Bytes use the platform
     * default charset.
     */
    private IStatus writeConfiguration(final StringBuilder sb) {
        IFile file = project.getFile(FILE_CONFIG_PRI);
        ByteArrayInputStream inputStream = null;
        try {
            // Refresh the project itself before writing the configuration file.
            project.refreshLocal(IResource.DEPTH_ZERO, null);
            inputStream = new ByteArrayInputStream(sb.toString().getBytes());
            if (file.exists()) {
                file.setContents(inputStream, true, true, null);
            } else {
                file.create(inputStream, true, null);
            }
            // Note what kind of change is expected to be filed.
            configChangeExpected.set(true);
            return Status.OK_STATUS;
        } catch (CoreException e) {
            return new Status(IStatus.WARNING, "com.brarovia.tad.tools.qml.core",
                    "Config has not been written down.", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    QMLCorePlugin.getDefault().getLog().log(
                            new Status(IStatus.WARNING, "com.brarovia.tad.tools.qml.core",
                                    "Cannot close input stream.", e));
                }
            }
        }
    }

    /**
     * Produces one .ts entry per locale in bar-descriptor.xml plus the base file. Example: locales
     * "en-US" and "fr" give $${TARGET}_en_US.ts, $${TARGET}_fr.ts and then $${TARGET}.ts. Because
     * the base entry is added in finally, TRANSLATIONS has at least one value even when reading
     * the descriptor fails.
     */
    private void processBarDescriptor(ParentElement configRoot) {
        final VariableElement element = VariableElement.createNamedVariable(
                configRoot, "TRANSLATIONS", VariableElement.ValueType.SET);
        final List<String> localizationFiles = new LinkedList<String>();
        try {
            final BarDescriptorAccessor bda = new BarDescriptorAccessor(project);
            for (String locale : bda.getLocales()) {
                // Locales in QML are read using underscore and not dash as
                // stored in BAR descriptor. So during scanning we replace it.
                locale = locale.replaceAll("-", "_");
                localizationFiles.add(String.format(
                        "$${TARGET}_%s.ts", locale));
            }
            // Force the project to be refreshed after reading the descriptor.
            project.refreshLocal(IResource.DEPTH_ZERO, null);
        } catch (CoreException e) {
            QMLCorePlugin.warning(e);
        } finally {
            localizationFiles.add("$${TARGET}.ts");
        }
        element.setContent(localizationFiles.toArray(new String[localizationFiles.size()]));
    }

    /**
     * Walks every file under the source folders and sorts it by extension. Example:
     * src/ui/main.cpp goes into sources and adds src/ui to includePath; the set keeps each folder
     * once however many files it holds. Files without an extension are skipped, and qml files are
     * only collected into qmlSources.
     */
    private void gatherPaths(final Set<IPath> includePath, final List<IPath> sources,
            final List<IPath> headers, final List<IPath> qmlSources)
                    throws CoreException {
        final List<IResource> sourceFolders = getSourceFolders();
        final List<IResource> projectFiles = new LinkedList<IResource>();
        flatten(sourceFolders.toArray(new IResource[sourceFolders.size()]), projectFiles);
        for (final IResource file : projectFiles) {
            final IPath path = file.getProjectRelativePath();
            final String extension = path.getFileExtension();
            if ((extension != null) && !extension.isEmpty()) {
                // The shared matchers are reset to each extension and matches() needs the whole
                // extension, so sources are c, cc, cpp, c++ and cxx and headers are h, hh, hpp,
                // h++ and hxx, both case-sensitive, while the qml test ignores case.
                if (MATCH_C_SOURCE.reset(extension).matches()) {
                    sources.add(path);
                    includePath.add(path.removeLastSegments(1));
                } else if (MATCH_C_HEADER.reset(extension).matches()) {
                    headers.add(path);
                    includePath.add(path.removeLastSegments(1));
                } else if ("qml".equalsIgnoreCase(extension)) { //$NON-NLS-1$
                    qmlSources.add(path);
                }
            }
        }
    }

    private String[] getSourcePathsForLupdate() {
        final List<String> paths = new LinkedList<String>();
        final List<IResource> sourceFolders = getSourceFolders();

        for (final IResource file : sourceFolders) {
            paths.add("$$BASEDIR/../" + file.getProjectRelativePath() + "/*.c"); //$NON-NLS-1$ //$NON-NLS-2$
            paths.add("$$BASEDIR/../" + file.getProjectRelativePath() + "/*.c++"); //$NON-NLS-1$ //$NON-NLS-2$
            paths.add("$$BASEDIR/../" + file.getProjectRelativePath() + "/*.cc"); //$NON-NLS-1$ //$NON-NLS-2$
            paths.add("$$BASEDIR/../" + file.getProjectRelativePath() + "/*.cpp"); //$NON-NLS-1$ //$NON-NLS-2$
            paths.add("$$BASEDIR/../" + file.getProjectRelativePath() + "/*.cxx"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        final List<IResource> assetFolders = getAssetFolders();
        for (final IResource file : assetFolders) {
            paths.add("$$BASEDIR/../" + file.getProjectRelativePath() + "/*.qml"); //$NON-NLS-1$ //$NON-NLS-2$
            paths.add("$$BASEDIR/../" + file.getProjectRelativePath() + "/*.js"); //$NON-NLS-1$ //$NON-NLS-2$
            paths.add("$$BASEDIR/../" + file.getProjectRelativePath() + "/*.qs"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        return paths.toArray(new String[paths.size()]);
    }

    /**
     * Same scheme as the source globs, with five header extensions per source folder.
     */
    private String[] getHeadersPathsForLupdate() {
        final List<String> paths = new LinkedList<String>();
        final List<IResource> sourceFolders = getSourceFolders();
        for (final IResource file : sourceFolders) {
            paths.add("$$BASEDIR/../" + file.getProjectRelativePath() + "/*.h"); //$NON-NLS-1$ //$NON-NLS-2$
            paths.add("$$BASEDIR/../" + file.getProjectRelativePath() + "/*.h++"); //$NON-NLS-1$ //$NON-NLS-2$
            paths.add("$$BASEDIR/../" + file.getProjectRelativePath() + "/*.hh"); //$NON-NLS-1$ //$NON-NLS-2$
            paths.add("$$BASEDIR/../" + file.getProjectRelativePath() + "/*.hpp"); //$NON-NLS-1$ //$NON-NLS-2$
            paths.add("$$BASEDIR/../" + file.getProjectRelativePath() + "/*.hxx"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return paths.toArray(new String[paths.size()]);
    }

    /**
     * Adds BASEDIR and a header comment, INCLUDEPATH, optional precompiled-header settings and an
     * lupdate_inclusion section with SOURCES and HEADERS.
     */
    private void appendTopLevelSettings(final Set<IPath> includePath,
            final ParentElement configRoot) {
        VariableElement basedir = VariableElement.createNamedVariable(null,
                "BASEDIR", VariableElement.ValueType.SET);
        basedir.setContent("$$_PRO_FILE_PWD_");
        // Both inserts go to index 0, so the comment ends up first and BASEDIR second, ahead of
        // everything the translator produced.
        configRoot.add(0, basedir);
        configRoot.add(0, AbstractElement.comment(
                "Auto-generated by IDE. Any changes made by user will be lost!"));

        final Path basePath = new Path("$$BASEDIR");
        VariableElement element = VariableElement.createIncludePath(configRoot);
        // Each include folder is prefixed with $$BASEDIR; the order comes from a HashSet, so
        // entries may appear in a different order between regenerations.
        final String[] fullIncludePath = createPathList(includePath, basePath);
        element.setContent(fullIncludePath);
        // The precompiled header is only used when precompiled.h exists directly in the project
        // root, the same test hasPrecompiledHeaders makes.
        boolean usePrecompiledHeaders = project.getFile(PRECOMPILED_H).exists();
        if (usePrecompiledHeaders) {
            element = VariableElement.createNamedVariable(configRoot, "CONFIG",
                    VariableElement.ValueType.APPEND);
            element.setContent("precompile_header");
            // Without quoting the value is written bare instead of wrapped in $$quote(...).
            element.setQuote(false);
            element = VariableElement.createNamedVariable(configRoot, "PRECOMPILED_HEADER",
                    VariableElement.ValueType.SET);
            element.setContent("$$BASEDIR/" +
                    PRECOMPILED_H);
        }
        // Rendered by traversElements as a "lupdate_inclusion {" block with the variables indented
        // inside it.
        final ParentElement lupdateSection = ParentElement.createNamedSection(configRoot,
                "lupdate_inclusion");
        // Add C and QML sources.
        element = VariableElement.createNamedVariable(lupdateSection, "SOURCES",
                VariableElement.ValueType.APPEND);
        element.setContent(getSourcePathsForLupdate());
        // Add C headers.
        element = VariableElement.createNamedVariable(lupdateSection, "HEADERS",
                VariableElement.ValueType.APPEND);
        element.setContent(getHeadersPathsForLupdate());
    }

    /**
     * Recursively renders a parent element and returns the same builder. Elements with empty
     * content are skipped; sections print their name and an opening brace, then their children
     * with four more spaces; comments are written without indent. A blank line follows each
     * closing brace or variable except the last element of its list; for example a section with
     * variables A and B at top level gives "name {", "    A op values", an empty line, "    B op
     * values", "}".
     */
    private StringBuilder traversElements(final String indent, StringBuilder sb,
            final ParentElement root) {
        final List<Element<?>> content = root.getContent();
        for (int i = 0; i < content.size(); i++) {
            final Element<?> element = content.get(i);
            if (element.isContentEmpty()) {
                continue;
            }
            final Element.Type type = element.getType();
            switch (type) {
            case SECTION:
            case ROOT:
                sb.append(indent).append(element.getName()).append(" {\n"); //$NON-NLS-1$
                sb = traversElements(indent + "    ", sb, (ParentElement) element); //$NON-NLS-1$
                if (i != (content.size() - 1)) {
                    sb.append(indent).append("}\n\n"); //$NON-NLS-1$
                } else {
                    sb.append(indent).append("}\n"); //$NON-NLS-1$
                }
                break;
            case COMMENT:
                sb.append("# ").append(element.getName()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
                break;
            case VARIABLE:
                // A variable line is indent, name, operator and the values, whose continuation
                // lines are indented eight spaces past the current indent.
                final VariableElement va = (VariableElement) element;
                sb.append(indent).append(element.getName()).append(" "); //$NON-NLS-1$
                sb.append(va.getValueType().getOperator()).append(" "); //$NON-NLS-1$
                if (i != (content.size() - 1)) {
                    sb = appendList(sb, va, indent + "        ").append("\n\n"); //$NON-NLS-1$ //$NON-NLS-2$
                } else {
                    sb = appendList(sb, va, indent + "        ").append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                break;
            }
        }
        return sb;
    }

    /**
     * Writes the first value on the current line and each further value on a new line after a " \"
     * continuation, indented by prefix. With quoting on, values a and b give " $$quote(a) \", then
     * prefix plus " $$quote(b)".
     */
    private StringBuilder appendList(StringBuilder sb, final VariableElement va,
            final String prefix) {
        final String[] content = va.getContent();
        // With no values the line keeps only name and operator.
        if (content.length == 0) {
            return sb;
        }

        final Iterator<String> iterator = Arrays.asList(content).iterator();

        final boolean quote = va.isQuote();

        if (iterator.hasNext()) {
            String next = iterator.next();
            if (quote) {
                sb.append(" $$quote(");
            }
            sb.append(next);
            if (quote) {
                sb.append(")");
            }
        }

        while (iterator.hasNext()) {
            String next = iterator.next();
            sb.append(" \\\n").append(prefix);
            if (quote) {
                sb.append(" $$quote(");
            }
            sb.append(next);
            if (quote) {
                sb.append(")");
            }
        }

        return sb;
    }

    /**
     * Example: base $$BASEDIR and path src/ui give "$$BASEDIR/src/ui", since Path joins segments
     * with a forward slash.
     */
    private String[] createPathList(final Collection<IPath> paths, final Path basedir) {
        final List<String> strings = new LinkedList<String>();
        for (final IPath path : paths) {
            strings.add(basedir.append(path).toString());
        }
        return strings.toArray(new String[strings.size()]);
    }

    /**
     * Depth-first walk that collects files and descends into folders; other resource types are
     * ignored. A CoreException from members() ends the whole walk and reaches the caller.
     */
    private void flatten(final IResource[] inputs, final List<IResource> projectFiles)
            throws CoreException {
        for (IResource resource : inputs) {
            if (resource.getType() == IResource.FILE) {
                projectFiles.add(resource);
            } else if (resource.getType() == IResource.FOLDER) {
                final IFolder folder = (IFolder) resource;
                flatten(folder.members(), projectFiles);
            }
        }
    }

    /**
     * Same walk with a filter that applies only to files; folders are always descended whatever
     * the filter says.
     */
    private void flatten(final IResource[] inputs, final List<IResource> fileList,
            ResourceFilter filter) throws CoreException {
        for (IResource resource : inputs) {
            if ((resource.getType() == IResource.FILE) && filter.acceptable(resource)) {
                fileList.add(resource);
            } else if (resource.getType() == IResource.FOLDER) {
                final IFolder folder = (IFolder) resource;
                flatten(folder.members(), fileList, filter);
            }
        }
    }

    /**
     * Descends only into folders that are, or lie inside, a folder of interest, and only added or
     * removed files count; edits to existing files are ignored. Files directly in the project root
     * are checked too, because the walk starts at the project's children.
     */
    private void checkDeltas(final IResourceDelta[] children,
            final List<IResource> foldersOfInterest)
                    throws SuccessException {
        for (final IResourceDelta child : children) {
            final IResource resource = child.getResource();
            int resourceType = resource.getType();
            if (resourceType == IResource.FOLDER) {
                if (isFolderOfInterest(resource, foldersOfInterest)) {
                    checkDeltas(child.getAffectedChildren(), foldersOfInterest);
                }
            } else if ((resourceType == IResource.FILE)) {
                if ((child.getKind() == IResourceDelta.ADDED) ||
                        (child.getKind() == IResourceDelta.REMOVED)) {
                    IPath fullPath = child.getFullPath();
                    String s = fullPath.lastSegment();
                    // Match resource only if not exceptional.
                    if (!temporaryFileMatcher.reset(s).matches()) {
                        // Forcefully interrupt execution.
                        throw new SuccessException();
                    }
                }
            }
        }
    }

    /**
     * Walks from the resource up through its parents until the project or null is reached.
     * Example: with [src] of interest, src/ui/widgets fails, src/ui fails, src matches, so the
     * result is true.
     */
    private boolean isFolderOfInterest(final IResource resource, final List<IResource> foldersOfInterest) {
        IResource container = resource;
        while (!project.equals(container) && container != null) {
            if (foldersOfInterest.contains(container)) {
                return true;
            }
            container = container.getParent();
        }
        return false;
    }

    private List<IResource> getFoldersOfInterest() throws CoreException {
        // getSourceFolders returns a new mutable list on each call, so appending the asset folders
        // here does not affect other callers.
        List<IResource> result = getSourceFolders();
        result.addAll(getAssetFolders());
        return result;
    }

    /**
     * Carries no data; it is only a checked signal that ends the checkDeltas recursion at the
     * first relevant change.
     */
    static class SuccessException extends Exception {

    }

    /**
     * Returns a one-element fixed-size list holding the handle of the assets folder at the project
     * root, whether or not that folder exists; callers must not add to it.
     */
    @Override
    public List<IResource> getAssetFolders() {
        final IFolder assets = project.getFolder("assets");
        if (assets != null) {
            return Arrays.asList((IResource)assets);
        }
        return Collections.emptyList();
    }

    /**
     * C/C++ source files under the source folders; on a CoreException the warning is logged and
     * the files collected so far are returned.
     */
    @Override
    public List<IResource> getSourceFiles() {
        final List<IResource> sourceFolders = getSourceFolders();
        final List<IResource> projectFiles = new LinkedList<IResource>();
        try {
            flatten(sourceFolders.toArray(new IResource[sourceFolders.size()]), projectFiles,
                    new ResourceFilter() {
                        @Override
                        public boolean acceptable(IResource resource) throws CoreException {
                            IPath path = resource.getProjectRelativePath();
                            String extension = path.getFileExtension();
                            return extension != null && MATCH_C_SOURCE.reset(extension).matches();
                        }
            });
        } catch (CoreException e) {
            QMLCorePlugin.warning(e);
        }
        return projectFiles;
    }

    /**
     * Header files under the source folders, with the same partial result on a CoreException.
     */
    @Override
    public List<IResource> getHeaderFiles() {
        final List<IResource> sourceFolders = getSourceFolders();
        final List<IResource> projectFiles = new LinkedList<IResource>();
        try {
            flatten(sourceFolders.toArray(new IResource[sourceFolders.size()]), projectFiles,
                    new ResourceFilter() {
                        @Override
                        public boolean acceptable(IResource resource) throws CoreException {
                            IPath path = resource.getProjectRelativePath();
                            String extension = path.getFileExtension();
                            return extension != null && MATCH_C_HEADER.reset(extension).matches();
                        }
            });
        } catch (CoreException e) {
            QMLCorePlugin.warning(e);
        }
        return projectFiles;
    }

    /**
     * Walks source and asset folders; equalsIgnoreCase returns false for a null extension, so
     * files without one are skipped.
     */
    @Override
    public List<IResource> getQmlFiles() {
        final List<IResource> sourceFolders = getSourceFolders();
        // The source folder list is a new LinkedList, so the assets folder can be appended to it.
        sourceFolders.addAll(getAssetFolders());
        final List<IResource> projectFiles = new LinkedList<IResource>();
        try {
            flatten(sourceFolders.toArray(new IResource[sourceFolders.size()]), projectFiles,
                    new ResourceFilter() {
                        @Override
                        public boolean acceptable(IResource resource) throws CoreException {
                            IPath path = resource.getProjectRelativePath();
                            String extension = path.getFileExtension();
                            return "qml".equalsIgnoreCase(extension);
                        }
            });
        } catch (CoreException e) {
            QMLCorePlugin.warning(e);
        }
        return projectFiles;
    }

    /**
     * Defines a pattern to be used to detect a temporary preview file which
     * is ignored when created or deleted.
     */
    static final Matcher temporaryFileMatcher = Pattern.compile("^\\.preview-.*qml~$").matcher("");

    /**
     * Predicate used by the filtered flatten; a CoreException it throws aborts the walk.
     */
    interface ResourceFilter {

        boolean acceptable(IResource resource) throws CoreException;

    }

    /**
     * Keeps only configurations named Device-Debug, Device-Release, Simulator-Debug or
     * Device-Profile, in the project's order; any other name is dropped.
     */
    @Override
    public List<String> getValidConfigurationNames() {
        ICProjectDescription description = CoreModel.getDefault().getProjectDescription(project);
        ICConfigurationDescription [] configurations = description.getConfigurations();
        List<String> result = new LinkedList<String>();
        for (ICConfigurationDescription configuration : configurations) {
            String name = configuration.getName();
            if ("Device-Debug".equals(name) || //$NON-NLS-1$
                    "Device-Release".equals(name) || //$NON-NLS-1$
                    "Simulator-Debug".equals(name) || //$NON-NLS-1$
                    "Device-Profile".equals(name)) { //$NON-NLS-1$
                result.add(name);
            }
        }
        return result;
    }

    @Override
    public List<String> getSupportedLanguages() {
        return Collections.emptyList();
    }

    @Override
    public boolean hasPrecompiledHeaders() {
        return project.getFile(PRECOMPILED_H).exists();
    }

    /**
     * Returns the handle of precompiled.h at the project root whether or not the file exists;
     * hasPrecompiledHeaders tells which case applies.
     */
    @Override
    public IFile getPrecompiledHeadersFile() {
        return project.getFile(PRECOMPILED_H);
    }

    /**
     * Builds a new mutable list on every call from the project's raw CDT source entries; a
     * CModelException is logged and whatever was collected is returned.
     */
    @Override
    public List<IResource> getSourceFolders() {
        final List<IResource> result = new LinkedList<IResource>();
        try {
            // Only raw source path entries are used; the first segment, the project
            // name, is removed so the rest is relative to the project.
            if (cProject != null) {
                IPathEntry [] entries = CoreModel.getRawPathEntries(cProject);
                for (IPathEntry entry : entries) {
                    if (IPathEntry.CDT_SOURCE == entry.getEntryKind()) {
                        // Example: an entry path /myproject/src becomes src and maps to the folder
                        // handle project/src.
                        IPath path = entry.getPath().removeFirstSegments(1);
                        // An entry for the project root itself becomes an empty path and is
                        // skipped, so it contributes no folder.
                        if (!path.isEmpty()) {
                            result.add(project.getFolder(path));
                        }
                    }
                }
            }
        } catch (CModelException e) {
            QMLCorePlugin.warning(e);
        }
        return result;
    }
}
