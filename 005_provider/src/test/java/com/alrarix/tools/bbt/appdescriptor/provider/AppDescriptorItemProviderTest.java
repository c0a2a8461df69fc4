package com.alrarix.tools.bbt.appdescriptor.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorResource;
import com.alrarix.tools.bbt.appdescriptor.util.StandAloneSetup;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.emf.edit.provider.IItemPropertySource;
import org.eclipse.emf.edit.provider.ITreeItemContentProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads a descriptor from a file and walks the item providers' tree, one label per item, indented
 * one space per level.
 */
class AppDescriptorItemProviderTest {

	/**
	 * Each element yields one expected label below; the French text becomes a child of the
	 * localized name rather than a label of its own.
	 */
	private static final String DESCRIPTOR = String.join("\n",
			"<qnx xmlns=\"http://www.alrarix.com/schemas/application/1.0\">",
			"  <id>com.example.demo</id>",
			"  <name>Demo App<text xml:lang=\"fr\">Appli Demo</text></name>",
			"  <initialWindow><aspectRatio>landscape</aspectRatio></initialWindow>",
			"  <icon><image>icon.png</image></icon>",
			"  <asset path=\"icon.png\">icon.png</asset>",
			"  <asset path=\"assets\" dest=\"assets\"><includes name=\"**/*.qml\"/></asset>",
			"  <configuration name=\"Device-Debug\"><asset path=\"app\" entry=\"true\">app</asset></configuration>",
			"  <action system=\"true\">run_native</action>",
			"  <env var=\"LANG\" value=\"fr\"/>",
			"</qnx>");

	@TempDir
	Path dir;

	@Test
	void labelsTheTreeOfALoadedDescriptor() throws Exception {
		Path file = dir.resolve("bar-descriptor.xml");
		Files.write(file, DESCRIPTOR.getBytes(StandardCharsets.UTF_8));
		// The content type id is given explicitly, so the file name does not decide how the file
		// is parsed.
		AppDescriptorResource res = (AppDescriptorResource) StandAloneSetup.createResourceSet()
				.createResource(URI.createFileURI(file.toString()), "com.alrarix.tools.bbt.core.bbtxml");
		res.load(null);
		AppDescriptor app = res.getAppDescriptor();
		AppDescriptorItemProviderAdapterFactory factory = new AppDescriptorItemProviderAdapterFactory();

		List<String> labels = new ArrayList<String>();
		label(factory, app, "", labels);
		// The order follows the providers' children, not the XML: the variable comes before the
		// action and the assets though it is written last.
		assertEquals(Arrays.asList("App Descriptor com.example.demo",
				" Localized Demo App", "  fr -> Appli Demo",
				" Icon List", "  Localized icon.png",
				" Initial Window landscape",
				" Variable LANG",
				" Action run_native",
				" Asset icon.png",
				// the patterns are entries of the filters feature map, labelled with their element
				" Asset assets", "  <includes> Include Pattern **/*.qml",
				" Configuration Device-Debug", "  Asset app"), labels);

		// The property id is the feature name; the display name comes from the provider's strings.
		IItemPropertySource properties = (IItemPropertySource) factory.adapt(app.getAssets().get(0), IItemPropertySource.class);
		assertEquals("Source Path", properties.getPropertyDescriptor(app.getAssets().get(0), "sourcePath").getDisplayName(null));
	}

	/**
	 * Depth first: the object's label, then each child one space deeper.
	 */
	private static void label(AppDescriptorItemProviderAdapterFactory factory, Object object, String indent, List<String> labels) {
		IItemLabelProvider provider = (IItemLabelProvider) factory.adapt(object, IItemLabelProvider.class);
		labels.add(indent + provider.getText(object));
		// every item has its icon
		assertNotNull(provider.getImage(object));
		for (Object child : ((ITreeItemContentProvider) factory.adapt(object, ITreeItemContentProvider.class)).getChildren(object)) {
			label(factory, child, indent + " ", labels);
		}
	}
}
