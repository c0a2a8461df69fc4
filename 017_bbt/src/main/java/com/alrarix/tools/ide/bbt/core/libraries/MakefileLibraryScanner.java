/*
 * Finds library binaries in a library project by reading their ELF attributes, then picks one that
 * suits a target CPU variant and build and returns a path to it. The constructor first works out
 * the workspace root on disk from the dependent project's paths. It then walks the library
 * project, with visit adding one descriptor for each readable binary to allLibBinaries.
 * findVariant narrows those descriptors by CPU and endianness, then by debug flag, takes the first
 * match and turns its location into a path. Warnings about each choice are kept in a set that
 * getWarnings returns; each findVariant call clears it, so read it after the call it belongs to.
 */
package com.alrarix.tools.ide.bbt.core.libraries;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.alrarix.tools.ide.bbt.internal.core.mbs.BuildVariant;
import com.alrarix.tools.ide.utils.target.TargetCPU;
import com.alrarix.tools.utils.PathUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.utils.AR;
import org.eclipse.cdt.utils.elf.Elf;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public class MakefileLibraryScanner implements IResourceVisitor {

    /**
     * Filesystem path of the workspace root, set in the constructor; findVariant uses it to choose
     * between a workspace_loc expression and an absolute path.
     */
    private IPath projectWorkspaceRoot;
    /**
     * Name of the library project; it appears only in warning text.
     */
    private String libraryName;
    /**
     * Filled by visit while the constructor runs; findVariant only filters views of it, in scan
     * order.
     */
    private List<LibraryBinaryDescriptor> allLibBinaries;
    /**
     * Cleared at the start of each findVariant call, so it holds the warnings from the latest call
     * only.
     */
    private Set<String> warnings = new HashSet<String>();

    /**
     * ELF attributes of one library binary plus its resource, as read by visit.
     */
    private static class LibraryBinaryDescriptor {

        private boolean isShared;
        private IResource binaryResource;
        private String cpu;
        private boolean isLittleEndian;
        private boolean isDebug;

        public boolean isShared() {
            return this.isShared;
        }

        public void setShared(boolean isShared) {
            this.isShared = isShared;
        }

        public IResource getBinaryResource() {
            return binaryResource;
        }

        public void setBinaryResource(IResource binaryResource) {
            this.binaryResource = binaryResource;
        }

        public String getCpu() {
            return cpu;
        }

        public void setCpu(String cpu) {
            this.cpu = cpu;
        }

        public boolean isLittleEndian() {
            return isLittleEndian;
        }

        public void setLittleEndian(boolean isLittleEndian) {
            this.isLittleEndian = isLittleEndian;
        }

        public boolean isDebug() {
            return isDebug;
        }

        public void setDebug(boolean isDebug) {
            this.isDebug = isDebug;
        }

        @Override
        public String toString() {
            return binaryResource.getFullPath().toString();
        }
    }

    /**
     * Accepts a binary whose ELF CPU string equals the variant's CPU key and whose byte order
     * agrees with the variant's endianness.
     */
    private static class CompatibilityMatcher implements Predicate<LibraryBinaryDescriptor> {

        private TargetCPU.Variant cpuVariant;

        public CompatibilityMatcher(TargetCPU.Variant cpu) {
            this.cpuVariant = cpu;
        }

        @Override
        public boolean apply(LibraryBinaryDescriptor lib) {
            // For example, a LITTLE variant matches only descriptors with isLittleEndian true, and
            // then only if the CPU key also matches.
            boolean cpuMatch = lib.getCpu().equals(cpuVariant.cpu().key()), endianMatch = lib.isLittleEndian()
                    == (cpuVariant.endian() == TargetCPU.Endian.LITTLE);

            if (cpuMatch && endianMatch) {
                return true;
            }
            return false;
        }

    }

    /**
     * Accepts a binary whose debug flag equals the one given, which findVariant takes from the
     * build variant.
     */
    private static class DebugMatcher implements Predicate<LibraryBinaryDescriptor> {

        private boolean isDebug;

        public DebugMatcher(boolean isDebug) {
            this.isDebug = isDebug;
        }

        @Override
        public boolean apply(LibraryBinaryDescriptor lib) {
            if (lib.isDebug() == isDebug) {
                return true;
            }
            return false;
        }
    }

    /**
     * Scans the library project for makefile based library binaries, so that the one matching a given
     * cpu and {@link BuildVariant} can later be found with {@link #findVariant}.
     * 
     * @param dependentProject
     * @param libraryProject
     */
    public MakefileLibraryScanner(IProject dependentProject, IProject libraryProject) {
        this.allLibBinaries = new ArrayList<MakefileLibraryScanner.LibraryBinaryDescriptor>();

        this.libraryName = libraryProject.getName();
        IPath relativePath = dependentProject.getFullPath();
        IPath absolutePath = dependentProject.getLocation();
        // Start comparing from the last segment of each path.
        int rel = relativePath.segmentCount() - 1;
        int abs = absolutePath.segmentCount() - 1;
        // Strip the common suffix of both paths; what remains of the
        // absolute path is the workspace root.
        while (rel >= 0 && abs >= 0 && absolutePath.segment(abs).equals(relativePath.segment(rel))) {
            --rel;
            --abs;
        }
        // Example: full path /proj and location /x/ws/proj give rel 0 and abs 2. "proj" matches,
        // so rel becomes -1 and abs 1, and the loop stops. uptoSegment(2) then yields /x/ws.
        this.projectWorkspaceRoot = absolutePath.uptoSegment(abs + 1);

        try {
            // accept calls visit for the project and, while visit returns true, for its members.
            // On a CoreException the trace is printed and whatever descriptors were added so far
            // remain.
            libraryProject.accept(this);
        } catch (CoreException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean visit(IResource resource) throws CoreException {
        // Missing, team-private and dot-named resources return false, so none of their children
        // are visited.
        if (resource.exists() && !resource.isTeamPrivateMember() && !resource.getName().startsWith(".")) {
            if (resource.getType() == IResource.FILE) {
                String resourceName = resource.getName();
                // The name test matches ".so" anywhere, so a versioned name such as libfoo.so.1
                // also counts.
                boolean maybeStaticLib = false, maybeSharedLib = resourceName.contains(".so");

                if (maybeSharedLib || maybeStaticLib) {
                    Elf elf = null;
                    String osResourceLocation = resource.getLocation().toOSString();
                    try {
                        if (maybeSharedLib) {
                            elf = new Elf(osResourceLocation);
                        } else {
                            AR archive = new AR(osResourceLocation);
                            AR.ARHeader[] headers = archive.getHeaders();
                            long offset = headers[0].getObjectDataOffset();
                            elf = new Elf(osResourceLocation, offset);
                        }
                        // CPU, byte order and debug presence all come from the ELF attributes of
                        // the file.
                        Elf.Attribute attributes = elf.getAttributes();
                        LibraryBinaryDescriptor descriptor = new LibraryBinaryDescriptor();
                        descriptor.setShared(maybeSharedLib);
                        descriptor.setBinaryResource(resource);
                        descriptor.setCpu(attributes.getCPU());
                        descriptor.setLittleEndian(attributes.isLittleEndian());
                        descriptor.setDebug(attributes.hasDebug());
                        allLibBinaries.add(descriptor);
                    } catch (IOException e) {
                        return true;
                    } finally {
                        // Releases the Elf object on both the success and the IOException paths.
                        if (elf != null) {
                            elf.dispose();
                        }
                    }
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * @param cpu
     * @param build
     * @return path to the <em>single</em> library binary that stands out, among the many binaries found
     *         for a <em>compatible</em> CPU variant and build style, or {@code null} if none was found.
     */
    public IPath findVariant(TargetCPU.Variant cpu, BuildVariant build) {
        warnings.clear();
        // Collections2.filter returns a live view, so each size() or iteration runs the predicate
        // again over allLibBinaries.
        Collection<LibraryBinaryDescriptor> compatibleLibs = Collections2.filter(allLibBinaries,
                new CompatibilityMatcher(cpu));

        // Debug narrowing applies only when several binaries are compatible. If none has the
        // wanted debug flag, the whole compatible set is kept, and the mismatch is warned about
        // further down.
        if (compatibleLibs.size() > 1) {
            Collection<LibraryBinaryDescriptor> debugMatchedLibs = Collections2.filter(compatibleLibs,
                    new DebugMatcher(build.isDebug()));
            if (debugMatchedLibs.size() > 0) {
                compatibleLibs = debugMatchedLibs;
            }
        }

        LibraryBinaryDescriptor lib = null;

        if (compatibleLibs.size() > 0) {
            Iterator<LibraryBinaryDescriptor> libs = compatibleLibs.iterator();

            // The first match in scan order wins; any second match triggers the arbitrary-choice
            // warning.
            lib = libs.next();

            if (libs.hasNext()) {
                String explanation = new StringBuilder("Arbitrarily chose ").append(
                        lib.getBinaryResource().getFullPath()).append(" for ").append(cpu).append(" ").append(build)
                        .append(" configuration of ").append(libraryName).append(" library, although ").append(
                                libs.next().getBinaryResource().getFullPath()).toString();
                // Example: with 4 compatible binaries the message names the first two, and
                // otherMatches is 2, so " and 2 others" is appended.
                int otherMatches = compatibleLibs.size() - 2;

                if (otherMatches > 1) {
                    explanation = new StringBuilder(explanation).append(" and ").append(otherMatches).append(" others")
                            .toString();
                }

                explanation = new StringBuilder(explanation).append(" matched as well.").toString();
                warnings.add(explanation);
            }
        }

        IPath libPath = null;

        if (lib != null) {
            // A chosen binary can differ in debug flag only when the debug filter found nothing
            // and was skipped above.
            if (lib.isDebug() != build.isDebug()) {
                String libraryMode = lib.isDebug() ? "debug" : "release";
                String projectMode = build.isDebug() ? "debug" : "release";

                warnings.add(new StringBuilder("Could not find ").append(projectMode).append(" version of ").append(
                        libraryName) //
                        .append(" library to match with ").append(projectMode).append(" project build, linked to ")
                        .append(libraryMode).append(" version of library instead.").toString());
            }
            IResource libResource = lib.getBinaryResource();
            IPath libLocation = libResource.getLocation();
            // A binary under the dependent project's workspace root is referenced through its
            // workspace full path. That path is wrapped as a workspace_loc expression, so it does
            // not depend on the disk layout.
            if (projectWorkspaceRoot.isPrefixOf(libLocation)) {
                libPath = libResource.getFullPath();
                // Translate 'libPath' to ${workspace_loc:...} variable
                // expression.
                libPath = PathUtil.workspaceLoc(libPath);
            } else {
                // Fall back to absolute filesystem path.
                libPath = libLocation;
                warnings.add(new StringBuilder("Used absolute path to ").append(libraryName).append(
                        " library since project and library do not share a common workspace ").append("root (one or both are linked), ")
                        .append("which may be fragile to changes in the future.").toString());
            }
        }

        // libPath is null only when no compatible binary was found, and this warning covers that
        // case.
        if (libPath == null) {
            warnings.add(new StringBuilder("Could not find ").append(libraryName)
                    .append(" library's binary for a ").append(cpu).append(" ").append(build)
                    .append(" configuration, ").append("please make sure binaries are built for makefile ")
                    .append("based libraries before using this wizard.").toString());
        }

        return libPath;
    }

    /**
     * Returns the live set itself, which the next findVariant call clears and refills.
     */
    public Set<String> getWarnings() {
        return warnings;
    }

}
