package com.alrarix.tools.ide.bbt.target.core.internal;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * This class represents the BBT target nature.
 */
public class BBTTargetNature implements IProjectNature {

    /**
     * Stays null until the platform calls setProject.
     */
    private IProject fproject = null;

    /**
     * Default constructor
     */
    public BBTTargetNature() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void configure() throws CoreException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deconfigure() throws CoreException {
    }

    /**
     * Returns the Eclipse project that has this nature.
     * @return the Eclipse project that has this nature.
     */
    public IProject getProject() {
        return fproject;
    }

    /**
     * Associates the passed in Eclipse project to this project nature.
     * @param project the Eclipse project to associate to this nature.
     */
    @Override
    public void setProject(IProject project) {
        fproject = project;
    }

}
