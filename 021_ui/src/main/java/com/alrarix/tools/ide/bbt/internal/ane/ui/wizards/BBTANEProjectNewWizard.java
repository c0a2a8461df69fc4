/*
 * Specializes the generic BBT new-project wizard for AIR Native Extension projects by adjusting
 * pages the base wizard creates. The main page gets an ANE-specific description, and the basics
 * page has its category IDs set to the ANE category alone.
 */
package com.alrarix.tools.ide.bbt.internal.ane.ui.wizards;

import com.alrarix.tools.ide.bbt.internal.core.mbs.NewProjectDescriptor;
import com.alrarix.tools.ide.bbt.internal.ui.wizards.BBTProjectNewWizard;
import com.alrarix.tools.ide.bbt.internal.ui.wizards.ProjectBasicsWizardPage;

import java.util.Collections;

import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

public class BBTANEProjectNewWizard extends BBTProjectNewWizard {

	public BBTANEProjectNewWizard() {
	}
	
	@Override
	protected WizardNewProjectCreationPage createMainPage() {
		WizardNewProjectCreationPage page = super.createMainPage();
		page.setDescription("Create a new C/C++ AIR Native Extension project " +
				"targeting BlackBerry OS on the simulator and device.");
		return page;
	}
	
	@Override
	protected ProjectBasicsWizardPage createBasicsPage(NewProjectDescriptor model, IWizardContainer container) {
		ProjectBasicsWizardPage page;
		page = super.createBasicsPage(model, container); 
		// The page's category IDs become an immutable one-element list that holds only the ANE
		// category.
		page.setCategoryIDs(Collections.singletonList("com.alrarix.tools.ide.bbt.ane")); //$NON-NLS-1$
		return page;
	}
	

}
