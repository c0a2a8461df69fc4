package com.alrarix.tools.ide.bbt.internal.ui.wizards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.ide.bbt.internal.core.mbs.BuildStyle;
import com.alrarix.tools.ide.bbt.internal.core.mbs.Language;
import com.alrarix.tools.ide.bbt.internal.core.mbs.MBSUtil;
import com.alrarix.tools.ide.bbt.internal.core.mbs.NewProjectDescriptor;
import com.alrarix.tools.ide.bbt.internal.core.mbs.ProjectTemplateRegistry;
import com.alrarix.tools.ide.bbt.ui.datasources.BuildConfigurationDataSource;
import com.alrarix.tools.utils.BasicSettings;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import testing.InPlatform;

/** The basics page of the new-project wizard and the configurations a project offers, in the platform. */
class NewProjectPagesTest {

	@Test
	void theBasicsPageOffersItsCategoriesTemplatesAndRefusesAnUnsuitableLanguage() throws Throwable {
		InPlatform.run(NewProjectPagesTest.class, "basics");
	}

	static void basics() {
		Shell shell = new Shell(Display.getDefault());
		try {
			NewProjectDescriptor model = new NewProjectDescriptor(ResourcesPlugin.getWorkspace(), new BasicSettings("test"));
			ProjectBasicsWizardPage page = new ProjectBasicsWizardPage(model);
			// Categories must be set before createControl, which reads them once.
			page.setCategoryIDs(List.of(ProjectTemplateRegistry.CATEGORY_SHARED_LIBRARY));
			page.createControl(shell);
			// The category's first template is selected on creation and reaches the descriptor.
			assertEquals(ProjectTemplateRegistry.INSTANCE.getTemplate(ProjectTemplateRegistry.TEMPLATE_EMPTY_SHARED_LIBRARY), model.getTemplate());
			assertTrue(page.isPageComplete());
			assertNull(page.getErrorMessage());

			// the template's only source is C
			choose((Composite) page.getControl(), "C", "C++");
			assertEquals(Language.CPP, model.getLanguage());
			assertEquals("The template is not written in C++.", page.getErrorMessage());
			assertFalse(page.isPageComplete());
			// Only the second radio of each group listens, so this click on C updates nothing; the
			// next click, on the build style, makes update read C back into the descriptor.
			choose((Composite) page.getControl(), "C++", "C");
			choose((Composite) page.getControl(), BuildStyle.MANAGED.displayName(), BuildStyle.MAKEFILE.displayName());
			assertEquals(BuildStyle.MAKEFILE, model.getBuildStyle());
			assertTrue(page.isPageComplete());
		} finally {
			shell.dispose();
		}
	}

	/** Moves the radio selection from one button to another, as a click does. */
	private static void choose(Composite parent, String from, String to) {
		find(parent, from).setSelection(false);
		Button button = find(parent, to);
		button.setSelection(true);
		// setSelection sends no event in SWT, so the listener is called by hand, as a click would
		// call it.
		button.notifyListeners(SWT.Selection, null);
	}

	/**
	 * Searches depth-first and returns the first button with exactly this text, or null.
	 */
	private static Button find(Composite parent, String text) {
		for (Control next : parent.getChildren()) {
			Button result = next instanceof Button && text.equals(((Button) next).getText()) ? (Button) next
					: next instanceof Composite ? find((Composite) next, text) : null;
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	@Test
	void theDataSourceListsTheConfigurationsOfOneCpuAfterABlank() throws Throwable {
		InPlatform.run(NewProjectPagesTest.class, "configurations");
	}

	static void configurations() throws Exception {
		NewProjectDescriptor model = new NewProjectDescriptor(ResourcesPlugin.getWorkspace(), new BasicSettings("test"));
		model.setTemplate(ProjectTemplateRegistry.INSTANCE.getTemplate(ProjectTemplateRegistry.TEMPLATE_EMPTY_SHARED_LIBRARY));
		model.setProjectName("configs");
		ResourcesPlugin.getWorkspace().run(model, null);
		IProject project = model.getProject();

		List<String> all = list(new BuildConfigurationDataSource().getElements(project));
		List<String> simulator = list(new BuildConfigurationDataSource().filter(MBSUtil.SIMULATOR).includeBlank(true).getElements(project));
		// The blank stands first, then the simulator's configurations in the project's order.
		assertEquals("", simulator.get(0));
		assertTrue(simulator.contains("Simulator-Debug"));
		List<String> expected = new ArrayList<String>(List.of(""));
		// The simulator's configurations are taken to be those named Simulator-, so the filtered
		// list must be the blank followed by these, in order.
		for (String next : all) {
			if (next.startsWith("Simulator-")) {
				expected.add(next);
			}
		}
		assertEquals(expected, simulator);
		assertTrue(all.contains("Device-Debug"));
	}

	private static List<String> list(Iterable<? extends String> names) {
		List<String> result = new ArrayList<String>();
		names.forEach(result::add);
		return result;
	}
}
