/*
 * Collects the changes a library-dependency wizard will make as typed summary items and renders
 * them into one HTML report. Callers add items through addItem or getProjectReference. report then
 * pulls each kind out by class, in insertion order, and writes its sections in a fixed sequence:
 * the project-kind notice, makefile instructions, warnings, per-configuration project references,
 * then the BAR descriptor note. Items are kept in a linked set whose equality rests on each item's
 * bean, so an item equal to one already held is not added twice.
 */
package com.alrarix.tools.ide.bbt.core.libraries;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.alrarix.tools.ide.bbt.internal.core.BBTCorePlugin;
import com.alrarix.tools.ide.bbt.internal.core.mbs.BuildStyle;
import com.alrarix.tools.utils.Bean;
import com.alrarix.tools.utils.PathUtil;
import com.alrarix.tools.utils.Reflector;
import com.alrarix.tools.utils.collect.Block;
import com.alrarix.tools.utils.collect.Iterables2;
import com.alrarix.tools.utils.ui.controls.HTMLBuilder;

import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.osgi.util.NLS;

public class AddLibraryDependencySummary { 
    
    /**
     * Works out the project's build style when constructed and renders the heading that sets how
     * the rest of the report reads; report requires one of these to be present.
     */
    public static class ProjectKind extends SummaryItem {
        
        public static final String PROPERTY_KIND = "kind";
        
        /**
         * First .pro file found among the project's top-level members; it stays null for managed
         * projects, when no such file exists, or when listing the members fails.
         */
        private IFile qmakeProjectFile;
                
        public ProjectKind(IProject project) {
            // A project matching the MANAGED predicate is managed; every other project is treated
            // as makefile-based.
            BuildStyle kind = BuildStyle.MANAGED.matchesProject().apply(project) ? 
                    BuildStyle.MANAGED :
                    BuildStyle.MAKEFILE;
            
            bean.set(PROPERTY_KIND, kind);
            
            if (kind == BuildStyle.MAKEFILE) {
                // See if this looks like a qmake project
                IFile dotProFile = null;
                try {
                    // Only the project's direct members are scanned, and the loop stops at the
                    // first match, so with two .pro files the one listed first wins.
                    for (IResource resource : project.members()) {
                        if (resource instanceof IFile && resource.getName().endsWith(".pro")) {
                        dotProFile = (IFile) resource;
                            break;
                        }
                    }
                } catch (CoreException e) {
                    // A failed scan is logged rather than thrown, which leaves the project treated
                    // as a plain makefile project.
                    BBTCorePlugin.error("Error while scanning project for qmake .pro file", e);
                }
                qmakeProjectFile = dotProFile;
            }
        }
        
        public BuildStyle getKind() {
            return (BuildStyle) bean.get(PROPERTY_KIND);
        }
        
        public boolean isQmakeProject() {
            return qmakeProjectFile != null;
        }
        
        @Override
        public void apply(HTMLBuilder input) {
            // Makefile projects get a warning heading. qmake ones are told their paths will be
            // updated, and the others are told their makefiles need manual edits.
            switch (getKind()) {
            case MAKEFILE:
                input.warningHeading("Manual intervention required");

                if (isQmakeProject()) {
                    input.paraStart();
                    input.text("Project indexer settings and C/C++ include path will be updated.");
                    input.paraEnd();
                } else {
                    input.paraStart()
                    .text("The wizard will update indexer settings, but is ")
                    .boldOn().text("unable to update makefiles; ").boldOff()
                    .text("only provide instructions on how to ")
                    .boldOn().text("update them manually.").boldOff()
                    .paraEnd();
                }
                break;
    
            case MANAGED:
                input.heading("Updates to build configurations");
                input.paraStart()
                .text("The project build configurations will be updated by Momentics.")
                .paraEnd();
                break;
            }
        }
        
        @Override
        public String toString() {
            return getKind().toString();
        }
    }
    
    public static class Libname extends SummaryItem {
        
        public static final String PROPERTY_LIBNAME = "libname";
        
        public Libname(String libname) {
            bean.set(PROPERTY_LIBNAME, libname);
        }
        
        public String getLibname() {
            return (String) bean.get(PROPERTY_LIBNAME);
        }
        
        public void apply(HTMLBuilder input) {
            input.text(getLibname());
        }
    }
    
    /**
     * Shared rendering for path items: a workspace location is shown relative to the workspace
     * with an italic note, and any other path is shown verbatim.
     */
    abstract static class DirectoryPath extends SummaryItem {
        
        public static final String PROPERTY_PATH = "path";
        
        public DirectoryPath(String path) {
            bean.set(PROPERTY_PATH, path);
        }
        
        public String getPath() {
            return (String) bean.get(PROPERTY_PATH);
        }
        
        public void apply(HTMLBuilder input) {            
            String path = getPath();
            if (PathUtil.isWorkspaceLoc(path)) {
                input.text(PathUtil.workspaceRelativePath(path));
                input.text(" (").italOn().text("in the workspace").italOff().text(")");
            } else {
                input.text(path);
            }
        }
    }
    
    /**
     * LibraryPath and IncludePath are sibling classes, so items(Class) keeps them apart even
     * though both hold only a path property.
     */
    public static class LibraryPath extends DirectoryPath {

        public LibraryPath(String path) {
            super(path);
        }

    }
    
    public static class IncludePath extends DirectoryPath {

        public IncludePath(String path) {
            super(path);
        }
    }
    
    public static class ProjectReference extends SummaryItem {
        
        public static final String PROPERTY_PROJECT_NAME = "projectName";
        public static final String PROPERTY_CONFIGURATIONS = "configurations";
        
        public ProjectReference(String projectName) {
            bean.set(PROPERTY_PROJECT_NAME, projectName);
            // Starts with an empty insertion-ordered map, so configurations render in the order
            // they were added.
            bean.set(PROPERTY_CONFIGURATIONS, Maps.<String, String>newLinkedHashMap());
        }
        
        public String getProjectName() {
            return (String) bean.get(PROPERTY_PROJECT_NAME);
        }
        
        /**
         * Passes the pair to the bean under the configurations property, whose map apply later
         * lists; fromConfig belongs to the owning project and toConfig to the referenced one.
         */
        public void addReference(String fromConfig, String toConfig) {
            bean.set(PROPERTY_CONFIGURATIONS, fromConfig, toConfig);
        }
        
        public Map<String, String> getConfigurations() {
            return (Map<String, String>) bean.get(PROPERTY_CONFIGURATIONS);
        }
        
        @Override
        public void apply(HTMLBuilder input) {
            input.text("Reference project ").text(getProjectName()).text(":");
            input.ulistStart();
            // One bullet per from-configuration: Debug mapped to Release renders as Configuration
            // "Debug" references Release of the referenced project.
            for (Map.Entry<String, String> next : getConfigurations().entrySet()) {
                input.item(NLS.bind("Configuration \"{0}\" references {1} of the referenced project",
                                    next.getKey(), next.getValue()));
            }
            input.ulistEnd();
        }
    }
    
    public static class Warning extends SummaryItem {
        
        public static final String WARNING = "warnings";
        
        public Warning(String warning) {
            bean.set(WARNING, warning);
        }
        
        public String getWarning() {
            return (String) bean.get(WARNING);
        }
        
        @Override
        public void apply(HTMLBuilder input) {
            input.text(getWarning());
        }
    }
    
    /**
     * Holds no properties; its presence alone makes report append the BAR packaging note.
     */
    public static class UpdateBARDescriptor extends SummaryItem {
        @Override
        public void apply(HTMLBuilder input) {
            input.heading("Update application BAR descriptor file");
            input.paraStart().text("You must add the required shared libraries to the BAR package if they are not installed in the target OS.")
            .paraEnd();
        }
    }
    
    /**
     * Insertion order is kept, so report and items(Class) list items in the order they were added;
     * items equal by bean collapse into one.
     */
    private final Set<SummaryItem> items = Sets.newLinkedHashSet();
    
    public AddLibraryDependencySummary() {
        
    }

    public void addItem(SummaryItem item) {
        items.add(item);
    }
    
    /**
     * Writes the sections in a fixed order, whatever order the items were added in. A ProjectKind
     * item must already be held, because its result is used without a null check. stylesheet and
     * noHtml are passed straight to HTMLBuilder.
     */
    public String report(URL stylesheet, boolean noHtml) {

        HTMLBuilder result = new HTMLBuilder(stylesheet, noHtml);
        
        ProjectKind projKind = any(ProjectKind.class);
        projKind.apply(result);

        if (projKind.getKind() == BuildStyle.MAKEFILE) {
            
            // qmake projects skip the manual instructions because, as the ProjectKind heading
            // tells the user, their include paths are updated for them.
            if (!projKind.isQmakeProject()) {
                Collection<Libname> libnames = items(Libname.class);
                Collection<LibraryPath> libPaths = items(LibraryPath.class);
                Collection<IncludePath> incPaths = items(IncludePath.class);

                addMakeInstructions(result, libnames, libPaths, incPaths);

                if (!incPaths.isEmpty()) {
                    result.paraStart()
                    .text("The include paths listed above will be added to the project's indexer settings.")
                    .paraEnd();
                }
            }
            
            // Warnings are shown for every makefile project, qmake or not, and are never shown for
            // managed projects.
            Collection<Warning> warnings = items(Warning.class);
            if (!warnings.isEmpty()) {
                result.paraStart().text("The following warnings were generated while attempting to match makefile configurations:");
                result.ulistStart();
                for (Warning warning : warnings) {
                    result.itemStart()
                    .colorOn("#D13838")
                    .text(warning.getWarning())
                    .colorOff()
                    .itemEnd();
                }
                result.ulistEnd();
                result.paraEnd();
            }
        }
        
        // Project references are listed whatever the build style.
        Collection<ProjectReference> projRefs = items(ProjectReference.class);
        if (!projRefs.isEmpty()) {
            result.heading("Project references");
            result.paraStart()
            .text("Project references will be set up on a per-configuration basis as follows:");
            result.ulistStart();
            result.items(projRefs);
            result.ulistEnd();
        }
        
        UpdateBARDescriptor barDesc = any(UpdateBARDescriptor.class);
        // The null check covers reports that hold no BAR descriptor item.
        if (barDesc != null) {
            barDesc.apply(result);
        }
        
        return result.done();
    }

    private void addMakeInstructions(HTMLBuilder result,
            Collection<Libname> libnames, Collection<LibraryPath> libPaths,
            Collection<IncludePath> incPaths) {
        // The outer list is opened and closed even when all three collections are empty, which
        // yields an empty list; each non-empty collection becomes one item holding a nested list.
        result.ulistStart();
        if (!libnames.isEmpty()) {
            result.itemStart()
            .text("Add library names to the linker command (")
            .beginTT().text("-l").endTT()
            .text(" option):")
            .ulistStart();
            result.items(libnames);
            result.ulistEnd();
            result.itemEnd();
        }
        
        if (!libPaths.isEmpty()) {
            result.itemStart()
            .text("Add directories to the linker's library search path (")
            .beginTT().text("-L").endTT()
            .text(" option):")
            .ulistStart();
            result.items(libPaths);
            result.ulistEnd();
            result.itemEnd();
        }
        
        if (!incPaths.isEmpty()) {
            result.itemStart()
            .text("Add directories to the compiler's include path (")
            .beginTT().text("-I").endTT()
            .text(" option):")
            .ulistStart();
            result.items(incPaths);
            result.ulistEnd();
            result.itemEnd();
        }
        result.ulistEnd();
    }
    
    /**
     * Returns one held item of the given type; callers treat a null result as none being present.
     */
    private <I extends SummaryItem> I any(Class<I> type) {
        return Iterables2.any(items, type);
    }
    
    <I extends SummaryItem> List<I> items(Class<I> type) {
        // A snapshot copy filtered by runtime type, so it keeps insertion order, includes
        // subclasses of the type, and is not affected by items added afterwards.
        return ImmutableList.copyOf(Iterables.filter(items, type));
    }

    /**
     * Finds the reference for projectName, or creates and registers an empty one, so repeated
     * calls for the same name return the same object and their addReference calls accumulate.
     * projectName must be non-null, since equals is called on it.
     */
    public ProjectReference getProjectReference(final String projectName) {
        ProjectReference result = Iterables2.any(Iterables.filter(items, ProjectReference.class), 
                 new Predicate<ProjectReference>() {
                    @Override
                    public boolean apply(ProjectReference input) {
                        return projectName.equals(input.getProjectName());
                    }
                 });
        if (result == null) {
            result = new ProjectReference(projectName);
            addItem(result);
        }
        return result;
    }

    /**
     * Base for every report entry: subclasses keep their state in the bean, and equality, hashing
     * and text all delegate to it. State held outside the bean, such as ProjectKind's .pro file,
     * therefore does not affect equality.
     */
    public abstract static class SummaryItem implements Block<HTMLBuilder> {
        protected final Bean bean = new Bean(this);
        @Override
        public int hashCode() {
            return bean.hashCode();
        }
        @Override
        public boolean equals(Object obj) {
            // A null from tryCast means the other object cannot be compared, which gives false.
            SummaryItem other = Reflector.tryCast(obj, SummaryItem.class);
            if (other != null && Objects.equal(other.bean, bean)) {
                return true;
            }
            return false;
        }
        @Override
        public String toString() {
            return bean.toString();
        }
    }
    
    @Override
    public String toString() {
        return items.toString();
    }
}
