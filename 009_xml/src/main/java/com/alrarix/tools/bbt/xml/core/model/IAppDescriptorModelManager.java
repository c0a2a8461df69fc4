package com.alrarix.tools.bbt.xml.core.model;

import com.alrarix.tools.bbt.xml.internal.core.model.AppDescriptorModelManager;

/**
 * A manager for models that gives access to the model for a given underlying
 * file. The returned reference is shared per file system location and owns an
 * {@link AppDescriptorResource} as content of the control.
 */
public interface IAppDescriptorModelManager {

	/**
	 * Created once when the interface is initialized, as the single shared manager.
	 */
	public static final IAppDescriptorModelManager INSTANCE = new AppDescriptorModelManager();

	/**
	 * Obtains the model reference for an object associated to an application
	 * descriptor.
	 *
	 * @param object
	 *            the object obtained from a {@link AppDescriptorResource}
	 * @return the reference or <code>null</code>.
	 */
	public IAppDescriptorModelReference getModel(Object object);

}
