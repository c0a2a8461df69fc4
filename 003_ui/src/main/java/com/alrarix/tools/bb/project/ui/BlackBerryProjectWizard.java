/*
 * New-project wizard registered under WIZARD_ID, whose page image and project-type icon come from
 * the plugin's image registry by key.
 */
package com.alrarix.tools.bb.project.ui;

import com.alrarix.tools.ide.core.ISDKDescriptor;
import com.alrarix.tools.ide.project.ui.AbstractNewProjectWizard;

import java.util.Iterator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class BlackBerryProjectWizard extends AbstractNewProjectWizard {

	public static final String WIZARD_ID = "com.alrarix.tools.bbt.project.ui.newBlackBerryProject";

	public BlackBerryProjectWizard() {
		super(WIZARD_ID, "New BlackBerry Project");
		setDefaultPageImageDescriptor(BlackBerryNewProjectPlugin.getDefault()
				.getImageRegistry().getDescriptor("defaultPageImage"));
	}

	@Override
	protected ImageDescriptor getDefaultIcon() {
		return BlackBerryNewProjectPlugin.getDefault().getImageRegistry()
				.getDescriptor("defaultProjectTypeIcon");
	}

	@Override
	protected Control createProjectTypeSelectionPageHeader(Composite parent) {
		// No header is built; the installed SDKs are only queried.
		Control header = null;
		// The registry is asked for its SDKs and the iterator is checked, but the header returned
		// is null in every case, so the selection page gets no header control.
		Iterator<ISDKDescriptor> installedSdks = ISDKDescriptor.IRegistry.INSTANCE
				.getSDKs().iterator();
		installedSdks.hasNext();
		return header;
	}

}
