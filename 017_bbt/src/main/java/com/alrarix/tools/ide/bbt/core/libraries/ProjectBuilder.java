package com.alrarix.tools.ide.bbt.core.libraries;

import com.google.common.collect.ImmutableList;
import com.alrarix.tools.ide.bbt.internal.core.mbs.BuildStyle;
import com.alrarix.tools.ide.bbt.internal.core.mbs.BuildVariant;
import com.alrarix.tools.ide.bbt.internal.core.mbs.MBSUtil;
import com.alrarix.tools.ide.qde.managedbuilder.internal.core.templates.OutputKind;
import com.alrarix.tools.ide.qde.managedbuilder.internal.core.templates.QNXProjectLayout;
import com.alrarix.tools.ide.utils.target.TargetCPU;
import com.alrarix.tools.utils.PathUtil;

import java.util.Iterator;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Generates {@link LibraryDescriptor} from the <strong>current</strong> state of the {@link IProject project}
 * described by the given {@link ICProjectDescription}.
 */
public class ProjectBuilder extends LibraryDescriptor.Builder {

    private final ICProjectDescription projectDescription;

    private final IProject project;

    private final IPath basePath;

    private final BuildStyle buildStyle;

    ProjectBuilder(ICProjectDescription projectDescription) {
        this.projectDescription = projectDescription;
        this.project = projectDescription.getProject();
        // This base is a ${workspace_loc:/name} expression. Folders appended to it stay relative
        // to the project's workspace location.
        this.basePath = new Path(new StringBuilder("${workspace_loc:/").append(project.getName()).append("}")
                .toString());
        // The build style comes only from the active configuration when the builder is
        // constructed. Later changes to the project are not seen.
        this.buildStyle = MBSUtil.inferBuildStyle(projectDescription.getActiveConfiguration());
    }

    /**
     * Adds {@code cpu} {@code build} variant to the built library descriptor. Managed projects use the
     * configuration found by {@link #findConfiguration}; makefile projects are probed on disk for a
     * matching variant folder.
     * <p>
     * Problems discovering the makefile project layout are ignored.
     * </p>
     * 
     * @param cpu
     * @param build
     * @return this builder
     */
    public ProjectBuilder addVariant(TargetCPU.Variant cpu, BuildVariant build) {
        // Any build style other than MANAGED or MAKEFILE adds nothing and returns this builder
        // unchanged.
        switch (buildStyle) {
        case MANAGED: {
            IConfiguration result = findConfiguration(cpu, build);
            if (result != null) {
                addOutputLibname(result);
                addOutputLibraryDir(result);
            }
            break;
        }
        case MAKEFILE: {
            try {
                QNXProjectLayout layout = new QNXProjectLayout().discoverExisting(project);
                // The library name is added as soon as the layout is discovered, even if no
                // matching folder is found afterwards.
                addLibname(project.getName());

                // Probe project layout for something on disk matching 'cpu'
                // and 'build'.
                QNXProjectLayout.BuildVariant buildVariant = //
                build.isRelease() ? layout.getBuildVariant("") : layout.getBuildVariant("g");
                ImmutableList<OutputKind> outputs = ImmutableList.of(OutputKind.SHARED_LIB, OutputKind.STATIC_LIB);

                if (buildVariant != null) {
                    Iterator<IPath> folders = layout.getVariantFolders(cpu, buildVariant, outputs).iterator();
                    // Only the first matching variant folder is used, whether it is shared or
                    // static.
                    if (folders.hasNext()) {
                        addLibraryDir(PathUtil.append(basePath, folders.next()).toString());
                    }
                }
            } catch (CoreException e) {
                // Non-existent or invalid library project layout on filesystem.
            }
            break;
        }
        }

        return this;
    }

    public ProjectBuilder addIncludeFolders(Iterable<? extends IContainer> folders) {
        for (IContainer folder : folders) {
            IPath workspaceLoc = folder.getWorkspace().getRoot().getLocation();

            // Lift folders under the workspace root to workspace_loc expressions.
            if (workspaceLoc.isPrefixOf(folder.getLocation())) {
                addIncludeDir(PathUtil.append(basePath, folder.getProjectRelativePath()).toString());
            } else {
                addIncludeDir(folder.getLocation().toOSString());
            }
        }

        return this;
    }

    public ICProjectDescription getProjectDescription() {
        return projectDescription;
    }

    /**
     * Finds exact cpu and build matches for a cdt project definition. If an exact match cannot be found, a
     * debug configuration for the cpu is used when the build is not makefile compatible, otherwise the active
     * configuration.
     * 
     * @param cpu
     *            The {@link TargetCPU.Variant} to look for
     * @param build
     *            The {@link BuildVariant} to look for
     * @return the {@link IConfiguration} that matched, or the fallback configuration
     */
    IConfiguration findConfiguration(TargetCPU.Variant cpu, BuildVariant build) {
        // The active configuration is what gets returned when no configuration for this CPU
        // matches exactly.
        IConfiguration result = ManagedBuildManager.getConfigurationForDescription(projectDescription
                .getActiveConfiguration());

        // When several debug configurations qualify as fallbacks, the last one visited wins.
        for (ICConfigurationDescription next : projectDescription.getConfigurations()) {
            if (MBSUtil.getCPU(next) == cpu) {
                IConfiguration config = ManagedBuildManager.getConfigurationForDescription(next);

                // An exact match stops the search at once. A debug fallback is only provisional,
                // so later configurations can still replace it.
                if (build.matches(config)) {
                    result = config;
                    break;
                } else if (!build.isMakefileCompatible() && MBSUtil.isDebug(config)) {
                    // Prefer debug if unable to exactly match build config.
                    result = config;
                }
            }
        }

        return result;
    }

    private void addOutputLibname(IConfiguration config) {
        String libname = MBSUtil.getResolvedArtifactName(config);

        addLibname(libname);
    }

    private void addOutputLibraryDir(IConfiguration config) {
        addLibraryDir(config.getBuilder().getBuildPath());
    }
}
