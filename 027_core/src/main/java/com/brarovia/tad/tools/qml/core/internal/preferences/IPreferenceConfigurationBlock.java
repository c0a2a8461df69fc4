package com.brarovia.tad.tools.qml.core.internal.preferences;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Part of a preference page that the page drives through its own lifecycle: createControl, then
 * initialize, then the performOk, performDefaults or performCancel hook, and finally dispose.
 */
public interface IPreferenceConfigurationBlock {
	
	/**
	 * Creates page for hover preferences.
	 *
	 * @param parent the parent composite
	 * @return the control for the preference page
	 */
	Control createControl(Composite parent);

	/**
	 * Initializes itself from store.
	 */
	void initialize();

	/**
	 * Performs special processing when this page's Performs Ok button has been pressed.
	 * <p>
	 * This is a framework hook method for sublasses to do special things when
	 * the Ok button has been pressed.
	 * </p>
	 *
	 * @see DialogPage#performOk()
	 *
	 */
	void performOk();

	/**
	 * Performs special processing when this page's Performs Defaults button has been pressed.
	 * <p>
	 * This is a framework hook method for sublasses to do special things when
	 * the Defaults button has been pressed.
	 * Subclasses may override, but should call <code>super.performDefaults()</code>.
	 * </p>
	 *
	 * @see DialogPage#performDefaults()
	 */
	void performDefaults();

	/**
	 * Performs special processing when this page's Cancel button has been pressed.
	 * <p>
	 * This is a framework hook method for sublasses to do special things when
	 * the Cancel button has been pressed.
	 * </p>
	 * @return <code>true</code> if there is no unsaved data or if the user wants to exit
	 * 
	 * @see DialogPage#performCancel()
	 */
	boolean performCancel();

	/**
	 * Releases the resources held by this block.
	 */
	void dispose();
}
