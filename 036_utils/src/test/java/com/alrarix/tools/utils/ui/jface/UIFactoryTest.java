package com.alrarix.tools.utils.ui.jface;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/** Forms built with the factory: callbacks, enablement ties and filtered combos. */
class UIFactoryTest {

	private final List<String> calls = new ArrayList<>();

	/**
	 * Reached only by name through UIFactory.callback, hence the suppressed warning.
	 */
	@SuppressWarnings("unused")
	private void useDefaultChecked(boolean useDefault) {
		calls.add("useDefault=" + useDefault);
	}

	@Test
	void controlsRunTheirCallbackThenTheFactorys() {
		Shell shell = new Shell(Display.getDefault());
		try {
			// validate runs after each control's own callback.
			UIFactory factory = UIFactory.on(shell, input -> calls.add("validate"));
			Composite group = factory.groupBox("Packaging", 3);
			Button useDefault = factory.checkbox("Use default", true, UIFactory.callback(this, "useDefaultChecked", Boolean.class));
			Text folder = factory.text("", null);
			factory.checkbox("Build", true, new UIFactory.SyncBlock<Boolean>() {
				@Override
				protected void doApply(Boolean input) {
					calls.add("build=" + input);
				}
			});
			ComboViewer combo = factory.combo(new IDataSource<String>() {
				@Override
				public Iterable<? extends String> getElements(Object input) {
					return Arrays.asList("Device-Debug", "Simulator-Debug", "Device-Release");
				}

				@Override
				public String getText(String element) {
					return element.toUpperCase();
				}
			}, s -> s.startsWith("Device"), true);
			combo.setInput(new Object());
			assertSame(group, factory.pop());
			// Creating the controls ran only the SyncBlock, with its initial value. Neither the
			// named callback nor validate ran yet.
			assertEquals(Arrays.asList("build=true"), calls);
			assertEquals(Arrays.asList("DEVICE-DEBUG", "DEVICE-RELEASE"), Arrays.asList(combo.getCombo().getItems()));

			// A checked useDefault disables folder.
			UIFactory.tieDisablement(useDefault, folder);
			assertFalse(folder.getEnabled());
			useDefault.setSelection(false);
			// setSelection fires no SWT event, so the click is sent by hand.
			useDefault.notifyListeners(SWT.Selection, null);
			assertTrue(folder.getEnabled());
			// The named callback runs first, then validate.
			assertEquals(Arrays.asList("build=true", "useDefault=false", "validate"), calls);
		} finally {
			shell.dispose();
		}
	}
}
