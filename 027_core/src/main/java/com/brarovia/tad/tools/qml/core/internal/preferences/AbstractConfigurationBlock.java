package com.brarovia.tad.tools.qml.core.internal.preferences;

/**
 * Base of the blocks of the QML preference pages: works on the page's overlay store, which the
 * page loads, propagates and resets around the block.
 */
public abstract class AbstractConfigurationBlock implements IPreferenceConfigurationBlock {

	/**
	 * The page, not the block, loads, propagates and resets this store.
	 */
	private final OverlayPreferenceStore store;

	public AbstractConfigurationBlock(OverlayPreferenceStore store) {
		this.store = store;
	}

	protected final OverlayPreferenceStore getPreferenceStore() {
		return store;
	}

	public void initialize() {
		// the controls read the store as they are made
	}

	public void performOk() {
		// the page propagates the store
	}

	public void performDefaults() {
		// the page resets the store
	}

	/**
	 * A block never vetoes cancelling.
	 */
	public boolean performCancel() {
		return true;
	}

	public void dispose() {
		// no resources of its own
	}
}
