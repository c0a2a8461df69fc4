/*
 * Turns a CDT managed-build project into a configuration element tree. translate makes a root with
 * "device" and "simulator" sections and, for each configuration named Device-Debug, Device-Release
 * or Simulator-Debug, adds a debug or release section filled from the tools' options. Include
 * paths, library paths and libraries are collected into per-key sets, then written as include
 * path, DEPENDPATH, LIBS, PRE_TARGETDEPS, SOURCES and HEADERS variables. ${workspace_loc:/...}
 * paths are rewritten against $$BASEDIR. A project CDT does not manage gets a new RootElement with
 * no sections added here.
 */
package com.brarovia.tad.tools.qml.core.internal.conf;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.cdt.core.settings.model.util.CDataUtil;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class ConfigurationTranslator {

    public static final String INCLUDE_PATH = "option.compiler.includePath"; //$NON-NLS-1$

    public static final String LIBRARY_PATH = "option.linker.libraryPaths"; //$NON-NLS-1$

    public static final String LIBRARIES = "option.linker.libraries"; //$NON-NLS-1$

    /**
     * Group 1 is a word prefix with its colon, group 2 a path starting with '/', surrounding
     * quotes optional: "${workspace_loc:/proj/inc}" gives "workspace_loc:" and "/proj/inc".
     */
    private static final Pattern PARAM_PATH_PTRN = Pattern.compile("\"?\\$\\{(\\w+:)(/.*)\\}\"?"); //$NON-NLS-1$

    /**
     * A single static matcher, reset by each processPath call.
     */
    private static final Matcher PARAM_MATCHER = PARAM_PATH_PTRN.matcher(""); //$NON-NLS-1$

    private final IProject project;

    /**
     * Set by translate before translateImpl runs; used only for SOURCES and HEADERS.
     */
    private List<IPath> sources;

    private List<IPath> headers;

    private ConfigurationTranslator(IProject project) {
        this.project = project;
    }

    public static ParentElement translate(IProject project, List<IPath> sources, List<IPath> headers) {
        if (ManagedBuildManager.manages(project)) {
            ConfigurationTranslator ct = new ConfigurationTranslator(project);
            ct.sources = sources;
            ct.headers = headers;
            return ct.translateImpl();
        }
        return new RootElement();
    }

    private RootElement translateImpl() {
        RootElement result = new RootElement();
        ParentElement device = ParentElement.createNamedSection(result, "device"); //$NON-NLS-1$
        ParentElement simulator = ParentElement.createNamedSection(result, "simulator"); //$NON-NLS-1$

        ICProjectDescription projectDescription = CoreModel.getDefault().getProjectDescription(project);
        for (ICConfigurationDescription configuration : projectDescription.getConfigurations()) {
            // Only three exact names pass, so a configuration called Simulator-Release, for
            // example, is skipped.
            if (isRecognized(configuration)) {
                // Names starting "Device-" go to the device section; the only other recognized
                // name, Simulator-Debug, goes to simulator.
                if (isDevice(configuration)) {
                    parse(device, configuration);
                } else {
                    parse(simulator, configuration);
                }
            }
        }
        return result;
    }

    private boolean isDevice(ICConfigurationDescription configuration) {
        if (configuration != null) {
            String name = configuration.getName();
            if (name != null && name.startsWith("Device-")) { //$NON-NLS-1$
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private boolean isDebug(ICConfigurationDescription configuration) {
        if (configuration != null) {
            String name = configuration.getName();
            if (name != null && name.endsWith("-Debug")) { //$NON-NLS-1$
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private Element<?> parse(ParentElement parent, ICConfigurationDescription configuration) {
        ParentElement configRoot;
        // A name ending "-Debug" gets a debug section, any other a release section.
        if (isDebug(configuration)) {
            configRoot = ParentElement.createDebugSection(parent);
        } else {
            configRoot = ParentElement.createReleaseSection(parent);
        }

        // Values from all tools merge into one set per key, which drops duplicates; being
        // HashSets, the written order need not follow option order.
        Map<String, Set<String>> parsedResults = new HashMap<String, Set<String>>();
        IConfiguration toolConfig = ManagedBuildManager.getConfigurationForDescription(configuration);
        for (ITool tool : toolConfig.getTools()) {
            if (tool != null) {
                for (IOption option : tool.getOptions()) {
                    try {
                        int valueType = option.getValueType();
                        // Other value types are ignored; a BuildException is printed and only that
                        // option is skipped.
                        switch (valueType) {
                        case IOption.INCLUDE_PATH:
                            putOption(parsedResults, INCLUDE_PATH, option.getIncludePaths(), true);
                            break;
                        case IOption.LIBRARY_PATHS:
                            putOption(parsedResults, LIBRARY_PATH, option.getLibraryPaths(), true);
                            break;
                        case IOption.LIBRARIES:
                            putOption(parsedResults, LIBRARIES, option.getLibraries(), false);
                            break;
                        }
                    } catch (BuildException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The same include set is written twice, as the include path variable and as an appended
        // DEPENDPATH.
        if (parsedResults.containsKey(INCLUDE_PATH)) {
            VariableElement includes = VariableElement.createIncludePath(configRoot);
            Set<String> strings = parsedResults.get(INCLUDE_PATH);
            String[] content = strings.toArray(new String[strings.size()]);
            includes.setContent(content);

            VariableElement dependPath = VariableElement.createNamedVariable(configRoot, "DEPENDPATH", VariableElement.ValueType.APPEND); //$NON-NLS-1$
            dependPath.setContent(content);
        }

        // Runs when either libraries or library paths were seen; SOURCES and HEADERS are written
        // only in this case.
        if (parsedResults.containsKey(LIBRARIES) || parsedResults.containsKey(LIBRARY_PATH)) {
            List<String> content = new LinkedList<String>();

            Set<String> strings = parsedResults.get(LIBRARIES);
            if (strings != null) {
                for (String string : strings) {
                    // Library names were stored without path processing and each gets "-l": "m"
                    // becomes "-lm".
                    content.add(new StringBuilder("-l").append(string).toString()); //$NON-NLS-1$
                }
            }

            VariableElement libs = VariableElement.createLibs(configRoot);
            libs.setContent(content.toArray(new String[content.size()]));
            // This first LIBS element is unquoted; the second one for library paths keeps the
            // default quoting.
            libs.setQuote(false);
            // The one list is reused, so it is cleared before each new variable.
            content.clear();

            strings = parsedResults.get(LIBRARY_PATH);
            if (strings != null) {
                for (String string : strings) {
                    // Stored paths were already processed, so "$$BASEDIR/..//lib" is written as
                    // "-L$$BASEDIR/..//lib".
                    content.add(new StringBuilder("-L").append(processPath(string)).toString()); //$NON-NLS-1$
                }
            }

            libs = VariableElement.createLibs(configRoot);
            libs.setContent(content.toArray(new String[content.size()]));

            // Lists the same library paths as the LIBS "-L" entries, without the prefix.
            VariableElement preTargetDeps = VariableElement.createNamedVariable(configRoot, "PRE_TARGETDEPS", //$NON-NLS-1$
                    VariableElement.ValueType.APPEND);
            strings = parsedResults.get(LIBRARY_PATH);
            content.clear();
            if (strings != null) {
                for (String string : strings) {
                    content.add(processPath(string));
                }
            }
            preTargetDeps.setContent(content.toArray(new String[content.size()]));

            // IPath.append joins this base with each path: "src/main.cpp" becomes
            // "$$BASEDIR/src/main.cpp".
            Path basePath = new Path("$$BASEDIR"); //$NON-NLS-1$
            VariableElement element = VariableElement.createNamedVariable(configRoot, "SOURCES", VariableElement.ValueType.APPEND); //$NON-NLS-1$
            element.setContent(createPathList(configuration, sources, basePath));

            element = VariableElement.createNamedVariable(configRoot, "HEADERS", VariableElement.ValueType.APPEND); //$NON-NLS-1$
            element.setContent(createPathList(configuration, headers, basePath));
        }

        return configRoot;
    }

    /**
     * Keeps only paths not excluded by the configuration's source entries and prefixes each with
     * basedir; an empty input gives an empty array.
     */
    private String[] createPathList(ICConfigurationDescription configuration, Collection<IPath> paths, Path basedir) {
        IConfiguration icfg = ManagedBuildManager.getConfigurationForDescription(configuration);
        ICSourceEntry[] entries = icfg.getSourceEntries();
        List<String> strings = new LinkedList<String>();
        for (IPath path : paths) {
            if (!CDataUtil.isExcluded(path, entries)) {
                strings.add(basedir.append(path).toString());
            }
        }
        return strings.toArray(new String[strings.size()]);
    }

    /**
     * The set for key is created on the first option of that type even if it yields no values, so
     * the writing code still emits that variable with empty content. Null and empty strings are
     * dropped, and paths go through processPath.
     */
    private void putOption(Map<String, Set<String>> storage, String key, String[] strings, boolean treatAsPath) {
        if (!storage.containsKey(key)) {
            storage.put(key, new HashSet<String>());
        }

        List<String> content = new LinkedList<String>();
        for (String string : strings) {
            if (string != null && !string.isEmpty()) {
                if (treatAsPath) {
                    content.add(processPath(string));
                } else {
                    content.add(string);
                }
            }
        }
        storage.get(key).addAll(content);
    }

    /**
     * Matching is exact and case-sensitive, so "device-debug" is not recognized.
     */
    private boolean isRecognized(ICConfigurationDescription configuration) {
        if (configuration != null) {
            String name = configuration.getName();
            if ("Device-Debug".equals(name) || "Device-Release".equals(name) || "Simulator-Debug".equals(name)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Example: "${workspace_loc:/proj/inc}" becomes "$$BASEDIR/../" plus "/proj/inc", i.e.
     * "$$BASEDIR/..//proj/inc"; a string not matching the pattern is returned as is.
     */
    private String processPath(String path) {
        Matcher matcher = PARAM_MATCHER.reset(path);
        if (matcher.matches()) {
            String prefix = matcher.group(1);
            StringBuilder sb = new StringBuilder(prefixToParentPath(prefix));
            sb.append(matcher.group(2));
            return sb.toString();
        } else {
            return path;
        }
    }

    /**
     * Only workspace_loc: is mapped, ignoring case; any other prefix is returned itself, so
     * "${project_loc:/x}" becomes "project_loc:/x" with the braces and quotes dropped.
     */
    private String prefixToParentPath(String prefix) {
        if ("workspace_loc:".equalsIgnoreCase(prefix)) { //$NON-NLS-1$
            return "$$BASEDIR/../"; //$NON-NLS-1$
        } else {
            return prefix;
        }
    }
}
