package com.alrarix.tools.ide.bbt.target.core.internal;

import com.alrarix.tools.bbt.core.deployment.DeviceInfo;
import com.alrarix.tools.ide.target.core.ITargetConfigurationWorkingCopy;
import com.alrarix.tools.ide.target.core.ITargetConnectionType;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.target.qconn.internal.core.QconnTargetConfiguration;
import com.alrarix.tools.ide.target.qconn.internal.core.QconnTargetConfigurationWorkingCopy;

import org.eclipse.core.runtime.CoreException;

/**
 * Represents BBT target configurations.
 */
public class BBTTargetConfiguration extends QconnTargetConfiguration {

    /**
     * Set by setDeviceInfo and only held here; it is null until something caches device info.
     */
    DeviceInfo fDeviceInfo;
    
    /**
     * Create a working copy of this target configuration.
     * 
     * @return an {@link ITargetConfigurationWorkingCopy}.
     */
    public ITargetConfigurationWorkingCopy getWorkingCopy() throws CoreException {
        // The working copy gets a freshly initialised BBTTargetDescriptor for the same project, so
        // it reads the persisted properties rather than sharing this descriptor object.
        return new QconnTargetConfigurationWorkingCopy(new BBTTargetDescriptor().init(descriptor.getProject()), name);
    }
    
    /**
     * Returns the type of this configuration.
     * 
     * @return target configuration type.
     */
    @Override
    public ITargetConnectionType getType() {
        // This id must match the BBT target type registered with the target registry, or null is
        // returned.
        return TargetCorePlugin.getDefault().getTargetRegistry().getTargetConfigurationType("com.alrarix.tools.ide.bbt.target.core.BBTTarget");
    }
    
    /**
     * Caches the device information for this target.
     * @param deviceInfo device metadata.
     */
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.fDeviceInfo = deviceInfo;
    }

    /**
     * Returns device metadata from connection this target is associated with.
     * @return device metadata.
     */
    public DeviceInfo getDeviceInfo() {
        return fDeviceInfo;
    }
}
