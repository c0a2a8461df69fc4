package com.alrarix.tools.ide.target.qconn.core;

import com.alrarix.tools.ide.target.qconn.internal.core.QconnTargetConfiguration;
import com.alrarix.tools.ide.target.qconn.internal.core.QconnTargetDescriptor;

import org.eclipse.core.resources.IProject;

/**
 * Makes the descriptors and configurations of the target-agent targets whose projects have the
 * nature it is registered for (targetFactories extension point).
 */
public interface IQconnTargetFactory {

	/** @return the configuration, named after the project that holds it */
	QconnTargetConfiguration createConfiguration(QconnTargetDescriptor descriptor, IProject configurationProject);

	/** @return the descriptor of the project's target, or null when it cannot be read */
	QconnTargetDescriptor createDescriptor(IProject project);
}
