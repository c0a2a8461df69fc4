package com.alrarix.tools.bb.project.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alrarix.tools.ide.bbt.internal.core.mbs.BuildStyle;
import com.alrarix.tools.ide.bbt.internal.core.mbs.Language;
import com.alrarix.tools.ide.project.ui.model.NewProject;
import com.alrarix.tools.model.AnnotationModel;

import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/** The defaults the generator gives a model and how the selectors read and write it. */
class GenerationRulesTest {

	@Test
	void workingSetTypesAreAddedOnlyToAModelWithoutThem() {
		AnnotationModel model = new AnnotationModel();
		// An empty model gets both working-set types, CDT first.
		new BlackBerryProjectGenerator().assignDefaults(model);
		assertEquals(List.of(BlackBerryProjectGenerator.CDT_WORKING_SET_ID, BlackBerryProjectGenerator.RESOURCE_WORKING_SET_ID),
				model.get(NewProject.SUPPORTED_WORKING_SET_TYPES));

		AnnotationModel chosen = new AnnotationModel();
		chosen.add(NewProject.SUPPORTED_WORKING_SET_TYPES, "other");
		// An existing value is kept as is. The defaults are not appended to it.
		new BlackBerryProjectGenerator().assignDefaults(chosen);
		assertEquals(List.of("other"), chosen.get(NewProject.SUPPORTED_WORKING_SET_TYPES));
	}

	@Test
	void selectorsDefaultToCppAndManagedAndKeepAnExplicitChoice() {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			LanguageSelector language = new LanguageSelector();
			BuildStyleSelector style = new BuildStyleSelector();
			// Controls must exist before initFrom and applyTo.
			language.createControl(shell, null);
			style.createControl(shell, null);
			AnnotationModel empty = new AnnotationModel();
			// An empty model reads as C++ with a managed build.
			language.initFrom(empty);
			style.initFrom(empty);
			language.applyTo(empty);
			style.applyTo(empty);
			assertEquals(Language.CPP, empty.get(BlackBerryProjectGenerator.LANGUAGE));
			assertEquals(BuildStyle.MANAGED, empty.get(BlackBerryProjectGenerator.BUILD_STYLE));

			// Recreated, so the second case starts from fresh controls rather than the first
			// case's state.
			language.disposeControl();
			style.disposeControl();
			language.createControl(shell, null);
			style.createControl(shell, null);
			AnnotationModel chosen = new AnnotationModel();
			chosen.set(BlackBerryProjectGenerator.LANGUAGE, Language.C);
			chosen.set(BlackBerryProjectGenerator.BUILD_STYLE, BuildStyle.MAKEFILE);
			language.initFrom(chosen);
			style.initFrom(chosen);
			// Applied to a new model, so the values can only come from the controls.
			AnnotationModel applied = new AnnotationModel();
			language.applyTo(applied);
			style.applyTo(applied);
			assertEquals(Language.C, applied.get(BlackBerryProjectGenerator.LANGUAGE));
			assertEquals(BuildStyle.MAKEFILE, applied.get(BlackBerryProjectGenerator.BUILD_STYLE));
		} finally {
			// Disposed in finally, so a failed assertion leaves no shell open.
			shell.dispose();
		}
	}
}
