/*
 * Adapts target configurations to the ITarget model by returning the configuration's own
 * descriptor, and only when that descriptor implements ITarget, as BBTTargetDescriptor does.
 */
package com.alrarix.tools.ide.bbt.target.core;

import com.alrarix.tools.bbt.core.targets.ITarget;
import com.alrarix.tools.ide.target.core.ITargetConfiguration;
import com.alrarix.tools.ide.target.qconn.internal.core.QconnTargetConfiguration;
import com.alrarix.tools.ide.target.qconn.internal.core.QconnTargetDescriptor;

import org.eclipse.core.runtime.IAdapterFactory;

/**
 * This class provides target model adapters.
 */
public class TargetModelAdapterFactory implements IAdapterFactory {

    /**
     * Adapt target config object to target models.
     * {@inheritDoc}
     */
    public Object getAdapter(Object adaptableObject, @SuppressWarnings("rawtypes")
    Class adapterType) {
        // Any other object or adapter type falls through to null, which matches the single type
        // announced by getAdapterList.
        if (adaptableObject instanceof ITargetConfiguration && adapterType == ITarget.class) {
            if (adaptableObject instanceof QconnTargetConfiguration) {
                QconnTargetDescriptor desc = ((QconnTargetConfiguration)adaptableObject).getDescriptor();
                // A plain QconnTargetDescriptor that does not implement ITarget yields no adapter.
                if (desc instanceof ITarget) {
                    return (ITarget)desc;
                }
            }

        }
        return null;
    }

    /**
     * Returns ITarget as supported adapter class.
     * {@inheritDoc}
     */
    @SuppressWarnings("rawtypes")
    public Class[] getAdapterList() {
        return new Class[]{ITarget.class};
    }

}
