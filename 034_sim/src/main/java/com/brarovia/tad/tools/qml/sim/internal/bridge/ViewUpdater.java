package com.brarovia.tad.tools.qml.sim.internal.bridge;

import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IFlag;
import com.brarovia.tad.tools.qml.core.model.IModel;
import com.brarovia.tad.tools.qml.core.model.IModelChangeEvent;
import com.brarovia.tad.tools.qml.core.model.IProperty;
import com.brarovia.tad.tools.qml.sim.control.NativeObject;

import java.util.Collection;
import java.util.logging.Logger;

/**
 * This class updates the view representing the model.
 * @param <M> the type of model translated.
 * @param <V> the type of view widget.
 */
public abstract class ViewUpdater<M, V> {
	/**
	 * Updaters are stateless singletons shared by all callers; get() hands out these instances
	 * cast to whatever type parameters the caller asks for.
	 */
	private static final ViewUpdater<?, ?> DEFAULT = new DefaultViewUpdater();
	private static final ViewUpdater<?, ?> COMPONENT = new ComponentUpdater();
	private static final ViewUpdater<?, ?> PROPERTY = new PropertyUpdater();
	private static final ViewUpdater<?, ?> SCENE = new RootSceneUpdater();
	
	protected final static Logger logger = Logger.getLogger("simulator.sync");

	/**
	 * Gets updater for specific type of model and view.
	 * @param model the model whose view we want to update.
	 * @return updater capable of keeping the view in sync with the model.
	 */
	public static <M, V> ViewUpdater<M, V> get(final M model) {
		ViewUpdater<?, ?> translator = null;
		// Order matters: a model that is both an IComponent and an IModel gets the component
		// updater, so the IComponent test must stay ahead of the IModel test.
		if (model instanceof IComponent) {
			translator = ViewUpdater.COMPONENT;
		} else if (model instanceof IModel) {
			translator = ViewUpdater.SCENE;
		} else if (IProperty.class.isAssignableFrom(model.getClass())) {
			translator = ViewUpdater.PROPERTY;
		} else {
			translator = ViewUpdater.DEFAULT;
		}
		// The cast is unchecked; a caller choosing a V that does not match the real view type only
		// fails later, inside a subclass.
		@SuppressWarnings("unchecked")
		final ViewUpdater<M, V> result = (ViewUpdater<M, V>) translator;
		return result;
	}

	/**
	 * Performs actual updates of view in response to a model change.
	 * @param model the model whose view needs updating.
	 * @param view the view to be updated.
	 * @param event the description of modification.
	 * @param manager the access to wrappers of native objects.
	 */
	@SuppressWarnings("unchecked")
	public void update(
			final M model,
			final V view,
			final IModelChangeEvent event,
			final IViewManager<?, NativeObject> manager,
			final Collection<IFlag> flags) {
		// Base checks shared by all updaters; subclasses are expected to call super.update before
		// touching the view.
		if (model == null) {
			throw new IllegalArgumentException("Cannot update from null model.");
		}
		if (view == null) {
			throw new IllegalArgumentException("Cannot update null view.");
		}
		if (event == null) {
			throw new IllegalArgumentException("Cannot update with null event.");
		}
		if (flags == null) {
			throw new IllegalArgumentException("Cannot update with null flags");
		}
		if (manager == null) {
			throw new IllegalArgumentException("Cannot update with null view manager");
		}
		if (manager.isDisposed()) {
			throw new IllegalStateException("Supplied manager is already disposed.");
		}
		// Updates require read access to the model context from the event; this is asserted before
		// any logging or subclass work.
		event.getContext().assertReadAccess();

		logger.finer(String.format("Translate %s into %s ", model, view));
	}
}
