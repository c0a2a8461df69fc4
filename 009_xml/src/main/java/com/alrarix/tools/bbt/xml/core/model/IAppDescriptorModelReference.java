package com.alrarix.tools.bbt.xml.core.model;

import com.google.common.base.Supplier;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorResource;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Executor;

import org.eclipse.emf.ecore.resource.ResourceSet;
import org.xml.sax.InputSource;

/**
 * A shared reference to the model.
 */
public interface IAppDescriptorModelReference extends Supplier<AppDescriptorResource> {

	/**
	 * @return the resource set the model belongs to.
	 */
	public ResourceSet getResourceSet();

	/**
	 * @return <code>true</code> if the model has been loaded or modified.
	 */
	public boolean isLoaded();

	/**
	 * Marks this model as dirty.
	 */
	public void markDirty();

	/**
	 * @return whether this model has been marked as dirty since loading or
	 *         saving.
	 */
	public boolean isDirty();

	/**
	 * @return <code>true</code> if this model corresponds to an actual file on
	 *         disk.
	 */
	public boolean exists();

	/**
	 * Loads the model unless it has already been loaded.
	 *
	 * @param options
	 *            the load options or <code>null</code>.
	 * @throws IOException
	 *             in case the model could not be loaded.
	 */
	public void load(Map<?, ?> options) throws IOException;

	/**
	 * Loads the model unless it has already been loaded.
	 * 
	 * @param source
	 *            the source to read data from
	 * @param options
	 *            the load options or <code>null</code>.
	 * @throws IOException
	 *             in case the model could not be loaded.
	 */
	public void load(InputSource source, Map<?, ?> options) throws IOException;

	/**
	 * Reloads the model.
	 *
	 * @param options
	 *            the load options or <code>null</code>.
	 * @throws IOException
	 *             in case the model could not be reloaded.
	 */
	public void reload(Map<?, ?> options) throws IOException;

	/**
	 * Reloads the model from the given input source.
	 * 
	 * @param source
	 *            the source to read data from
	 * @param options
	 *            the load options or <code>null</code>.
	 * @throws IOException
	 *             in case the model could not be reloaded.
	 */
	public void reload(InputSource source, Map<?, ?> options) throws IOException;

	/**
	 * Defines how this control saves the managed model.
	 *
	 * @param handler
	 *            the handler invoked within the dedicated save executor.
	 */
	public void setSaveHandler(Supplier<? extends Runnable> handler);

	/**
	 * Saves the model.
	 *
	 * @throws IOException
	 *             in case the model could not be saved.
	 */
	public void save() throws IOException;

	/**
	 * Unloads the model but maintains the reference which may be reloaded
	 * later.
	 */
	public void unload();

	/**
	 * Releases the model but maintains the reference which may be loaded again.
	 */
	public void release();

	/**
	 * Defines the executor in which to perform the save operation. Must be
	 * called before the save operation is called.
	 *
	 * @param executor
	 *            the serial executor that alters the model.
	 */
	public void setExecutor(Executor executor);

	/**
	 * Registers a listener for a model with the underlying viewer.
	 *
	 * @param listener
	 *            the listener to register
	 */
	public void addAppDescriptorModelListener(IAppDescriptorModelListener listener);

	/**
	 * Removes a listener previously added with addAppDescriptorModelListener.
	 */
	public void removeAppDescriptorModelListener(IAppDescriptorModelListener listener);

}
