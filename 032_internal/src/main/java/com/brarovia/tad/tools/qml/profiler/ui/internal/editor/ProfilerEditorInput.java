/*
 * Describes one profiling session for the editor: project, target host, trace connector, launch
 * number and whether to profile from start. Equality uses only the project name, host and launch
 * number, so the workbench treats two requests for the same launch as one input. exists returns
 * false and getPersistable returns null, so the workbench keeps no record from which to restore
 * the editor later.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.editor;

import com.brarovia.tad.tools.qml.profiler.ProfilerDebugTraceConnector;
import com.brarovia.tad.tools.qml.profiler.ui.internal.ProfilerUIPlugin;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public final class ProfilerEditorInput implements IEditorInput {

    private final String projectName;
    private final String targetDeviceHostName;
    private final ProfilerDebugTraceConnector connector;
    private final int launchNo;
    private final boolean profileFromStart;

    public ProfilerEditorInput(String projectName,
                               String targetDeviceHostName,
                               ProfilerDebugTraceConnector connector,
                               int launchNo,
                               boolean profileFromStart) {
        this.projectName = projectName;
        this.targetDeviceHostName = targetDeviceHostName;
        this.launchNo = launchNo;
        this.profileFromStart = profileFromStart;
        // A null host name is logged and rejected with the RuntimeException thrown by
        // ProfilerUIPlugin.error, since equals calls a method on it; the connector is stored
        // without any check.
        if (this.targetDeviceHostName == null) {
            throw ProfilerUIPlugin.error(Messages.ProfilerEditorInput_Null_Targed);
        }
        this.connector = connector;
    }

    public String getTargetDeviceHostName() {
        return this.targetDeviceHostName;
    }

    public String getProjectName() {
        // A null project name is reported as "<undefined>", and equals compares through this
        // getter: two inputs with a null project, host "dev1" and launch 3 are equal.
        if (projectName == null) {
            return "<undefined>";
        }

        return this.projectName;
    }

    public ProfilerDebugTraceConnector getConnector() {
        return this.connector;
    }

    public int getLaunchNo() {
        return launchNo;
    }

    public Object getAdapter(Class adapter) {
        // deliberately do nothing
        return null;
    }

    @Override
    public boolean exists() {
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        ProfilerEditorInput other = (ProfilerEditorInput)obj;
        // The connector and the profile-from-start flag are not compared, so inputs that differ
        // only in those count as equal.
        if (this.getProjectName().equals(other.getProjectName())
                && this.targetDeviceHostName.equals(other.getTargetDeviceHostName())
                && this.launchNo == other.getLaunchNo()) {
            return true;
        }

        return false;
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        return ProfilerUIPlugin.getImageDescriptor(ProfilerUIPlugin.IMAGE_PROFILER);
    }

    @Override
    public String getName() {
        // Fills the three-argument pattern with project, host and launch number in that order.
        return String.format(Messages.ProfilerEditorInput_Project_On_Targed,
                             projectName,
                             targetDeviceHostName,
                             launchNo);
    }

    @Override
    public IPersistableElement getPersistable() {
        return null; // don't save this
    }

    @Override
    public String getToolTipText() {
        return "";
    }

    public boolean isProfileFromStart() {
        return profileFromStart;
    }

}
