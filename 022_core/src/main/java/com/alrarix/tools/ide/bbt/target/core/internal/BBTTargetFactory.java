package com.alrarix.tools.ide.bbt.target.core.internal;

import com.alrarix.tools.ide.target.qconn.core.IQconnTargetFactory;
import com.alrarix.tools.ide.target.qconn.internal.core.QconnTargetConfiguration;
import com.alrarix.tools.ide.target.qconn.internal.core.QconnTargetDescriptor;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * This class provides factory methods for BBT target descriptors and creates
 * instances of the BBT target configuration and descriptor. 
 */
public class BBTTargetFactory implements IQconnTargetFactory {

    /**
     * Creates an {@link QconnTargetConfiguration} object for the given
     * {@link QconnTargetDescriptor} object.
     * 
     * @param descriptor a qconn target descriptor
     * @param configurationProject the project whose name names the configuration
     * @return a qconn target configuration
     */
    public QconnTargetConfiguration createConfiguration(QconnTargetDescriptor descriptor,
                                                        IProject configurationProject) {
        // The configuration is named after the project that holds it, which need not be the
        // descriptor's project.
        return new BBTTargetConfiguration().init(descriptor, configurationProject.getName());
    }

    /**
     * Construct a {@link QconnTargetDescriptor} for the given
     * {@link IProject}.
     * 
     * @param project an Eclipse project
     * @return a qconn target descriptor, or <code>null</code> on error
     */
    public QconnTargetDescriptor createDescriptor(IProject project) {
        try {
            return new BBTTargetDescriptor().init(project);
        } catch (CoreException e) {
            // Callers must handle null, since the init failure is dropped without logging.
            return null;
        }
    }

}
