/*
 * Project nature for QML projects. Configuring it adds the QML file builder, schedules a
 * background build with that builder and reads the project's target device. Deconfiguring removes
 * the builder and stores the target device back. Static helpers add the nature to an open project
 * and decide whether a project counts as a QML project. A project counts when it has the nature,
 * or has a bar-descriptor.xml and a top-level .pro file with a line containing "cascades"; in that
 * case the nature is added in a background job.
 */
package com.brarovia.tad.tools.qml.core;

import com.alrarix.tools.bbt.core.device.IDeviceDescriptor;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.indexer.FileIndexerManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public final class QMLNature implements IProjectNature {

    /**
     * The id of QML nature.
     */
    public static final String NATURE_ID = "com.brarovia.tad.tools.qml.core.qmlNature";

    private IProject project;
    private IDeviceDescriptor targetDevice;

    @Override
    public void configure() throws CoreException {
        QMLFileBuilder.addBuilderToProject(project);

        // The build runs in its own job so configure returns without waiting; a failed build is
        // only logged as a warning.
        new Job("QML file indexing") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    project.build(IncrementalProjectBuilder.AUTO_BUILD, "com.brarovia.tad.tools.qml.core.qmlFileBuilder",
                            null, monitor);
                } catch (CoreException e) {
                    QMLCorePlugin.warning(e);
                }

                return Status.OK_STATUS;
            }
        }.schedule();

        targetDevice = DeviceListAccessor.get().getTargetDevice(project);
    }

    /**
     * A single-element list holding the handle of the project's "assets" folder, whether or not
     * that folder exists.
     */
    public List<? extends IResource> getAssetFolders() {
        return Arrays.asList(project.getFolder("assets"));
    }

    @Override
    public void deconfigure() throws CoreException {
        QMLFileBuilder.removeBuilderFromProject(project);

        // The current target device is persisted before the field is cleared.
        DeviceListAccessor.get().storeTargetDevice(project, targetDevice);
        targetDevice = null;
    }

    @Override
    public IProject getProject() {
        return project;
    }

    @Override
    public void setProject(IProject project) {
        this.project = project;
    }

    /**
     * Returns true only when the nature was actually added; a closed project, one that already has
     * the nature, or a CoreException all give false. The ids go into a new list so one more can be
     * appended to the array's contents.
     */
    public static boolean addNature(IProject project) {

        if (project.isOpen()) {
            try {
                IProjectDescription descr = project.getDescription();
                List<String> newIds = new ArrayList<String>();
                newIds.addAll(Arrays.asList(descr.getNatureIds()));

                if (newIds.contains(NATURE_ID)) {
                    return false;
                }

                newIds.add(NATURE_ID);
                descr.setNatureIds(newIds.toArray(new String[newIds.size()]));
                project.setDescription(descr, null);

                return true;
            } catch (CoreException e) {
                QMLCorePlugin.warning(e);
                return false;
            }
        }

        return false;
    }

    public IDeviceDescriptor getTargetDevice() {
        return targetDevice;
    }

    /**
     * Stores the device as soon as it is set, not only on deconfigure.
     */
    public void setTargetDevice(IDeviceDescriptor targetDevice) throws CoreException {
        this.targetDevice = targetDevice;
        DeviceListAccessor.get().storeTargetDevice(project, targetDevice);
    }

    /**
     * Only top-level members are scanned for .pro files. It returns true as soon as one line
     * contains "cascades", before the scheduled job has added the nature. The IOException is
     * wrapped in a CoreException with warning severity.
     */
    public static boolean isQMLProject(IProject project) throws CoreException {
        // Check the existence of the QML nature.
        if (project.hasNature(QMLNature.NATURE_ID)) {
            return true;
        }

        // Check the existence of the "bar-descriptor.xml" file.
        final IFile bard = project.getFile("bar-descriptor.xml");

        if (!bard.exists()) {
            return false;
        }

        // Check the existence of any BlackBerry 10 ".pro" file.
        for (IResource member : project.members()) {
            if (member.getType() != IResource.FILE || !"pro".equals(member.getFileExtension())) {
                continue;
            }

            IFile file = (IFile) member;
            // Check the content of the file.
            InputStream contents = file.getContents();
            // Reads with the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(contents));
            String line;

            try {
                while ((line = reader.readLine()) != null) {
                    // We assume that the presence of the "cascades" key words
                    // indicates that we're dealing with a BlackBerry 10 .pro
                    // file.
                    if (line.contains("cascades")) {
                        // A BlackBerry 10 project file.
                        Job job = new Job("Adding QML nature.") {
                            @Override
                            protected IStatus run(IProgressMonitor monitor) {
                                // On success the project's indexer is then requested from the
                                // indexer manager; if the nature was not added, the job ends with
                                // an error status.
                                if (QMLNature.addNature(project)) {
                                    final FileIndexerManager indexerManager = (FileIndexerManager) FileIndexerManager.getInstance();
                                    indexerManager.getProjectIndexer(project);
                                    return new Status(IStatus.OK, "com.brarovia.tad.tools.qml.core", "Success.");
                                } else {
                                    return new Status(IStatus.ERROR, "com.brarovia.tad.tools.qml.core",
                                            "Nature was not added.");
                                }
                            }
                        };

                        job.schedule();

                        // Returning here still runs the finally block, which closes the reader and
                        // the file stream.
                        return true;
                    }
                }

            } catch (IOException e) {
                // A .pro file that cannot be read is reported as a warning.
                throw new CoreException(new Status(IStatus.WARNING, "com.brarovia.tad.tools.qml.core",
                        "Cannot guess if project is QML project.", e));

            } finally {
                // Close the reader and the underlying stream.
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    contents.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

}
