package com.alrarix.tools.ide.bbt.examples.wizards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.ide.bbt.internal.core.mbs.NewProjectDescriptor;
import com.alrarix.tools.utils.BasicSettings;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import testing.InPlatform;

/**
 * The example wizard's configuration from plugin.xml and its sample list, in the platform: the
 * samples are the folders of the SDK target's sample folder (QNX_TARGET, set by the pom) that hold
 * a manifest.
 */
class ExamplesTest {

	@Test
	void theSamplesOfTheSdkAreListedAndTheChosenOneBecomesTheTemplate() throws Throwable {
		InPlatform.run(ExamplesTest.class, "samples");
	}

	/**
	 * Created beta first, yet the page must list Alpha before Beta; "unpacked" has no manifest and
	 * must not be listed.
	 */
	static void samples() throws Exception {
		File samples = new File(System.getenv("QNX_TARGET"), "usr/share/samples/ndk");
		for (String name : new String[] {"beta", "alpha"}) {
			// "beta" becomes "Beta", the template and project name the table should show.
			String title = Character.toUpperCase(name.charAt(0)) + name.substring(1);
			new File(samples, name).mkdirs();
			Files.writeString(new File(samples, name + "/.manifest.properties").toPath(), "template.name=" + title
					+ "\ntemplate.description=The " + name + " sample.\nproject.type=app\nproject.name=" + title + "\nsources=main.c\n");
		}
		new File(samples, "unpacked").mkdirs();

		// the wizard as plugin.xml registers it (the New dialog's extension point is the workbench's)
		Element wizard = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("plugin.xml"))
				.getElementsByTagName("wizard").item(0);
		// Absent attributes must come back as null, as the missing-attribute test expects.
		WizardConfiguration configuration = new WizardConfiguration(element(name -> wizard.hasAttribute(name) ? wizard.getAttribute(name) : null));
		// Before any selection the template is "Hello World".
		assertEquals("Hello World", configuration.getTemplate().getName());
		List<String> changes = new ArrayList<String>();
		configuration.addListener(() -> changes.add(configuration.getTemplate().getName()));

		Shell shell = new Shell(Display.getDefault());
		try {
			QnxExamplesProjectSelectionPage page = new QnxExamplesProjectSelectionPage(configuration,
					new NewProjectDescriptor(ResourcesPlugin.getWorkspace(), new BasicSettings("test")));
			page.createControl(shell);
			Table table = find((Composite) page.getControl());
			List<String> names = new ArrayList<String>();
			for (TableItem next : table.getItems()) {
				names.add(next.getText());
			}
			assertEquals(List.of("Alpha", "Beta"), names);
			// Nothing is selected yet, so the page cannot be complete.
			assertFalse(page.isPageComplete());

			table.select(1);
			// Table.select sends no event in SWT, so the selection listener is fired by hand.
			table.notifyListeners(SWT.Selection, null);
			assertEquals("Beta", configuration.getTemplate().getName());
			assertEquals("The beta sample.", page.getDescription());
			// Exactly one change event, for the one selection.
			assertEquals(List.of("Beta"), changes);
			assertTrue(page.isPageComplete());
		} finally {
			// In finally, so a failed assertion still disposes the shell and the page's widgets.
			shell.dispose();
		}
	}

	/** A configuration element whose attributes are those the function gives. */
	private static IConfigurationElement element(Function<String, String> attributes) {
		// Only getAttribute answers; every other method returns null, which fails for a primitive
		// return type.
		return (IConfigurationElement) Proxy.newProxyInstance(ExamplesTest.class.getClassLoader(), new Class<?>[] {IConfigurationElement.class},
				(proxy, method, args) -> "getAttribute".equals(method.getName()) ? attributes.apply((String) args[0]) : null);
	}

	/**
	 * Depth-first; the first table found wins, and null means there is none.
	 */
	private static Table find(Composite parent) {
		for (Control next : parent.getChildren()) {
			Table result = next instanceof Table ? (Table) next : next instanceof Composite ? find((Composite) next) : null;
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	@Test
	void aMissingAttributeGivesAMarkerWhenRequiredAndNothingWhenOptional() {
		WizardConfiguration configuration = new WizardConfiguration(element(name -> null));
		// A missing required attribute reads as "!" plus its name; a missing optional one reads as
		// "".
		assertEquals("!name", configuration.getName());
		assertEquals("!finalPerspective", configuration.getFinalPerspective());
		assertEquals("", configuration.getOpenCheatsheet());
	}
}
