package com.alrarix.tools.bbt.xml.internal.core.refactoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorResource;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.appdescriptor.Localized;
import com.alrarix.tools.bbt.xml.core.model.IPathResolver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.ltk.core.refactoring.Change;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The path updates the participants make in a descriptor: each change finds its element in the
 * loaded descriptor it was made for, performs, and its undo restores the descriptor.
 */
class AppDescriptorChangeTest {

	/**
	 * Asset indices are fixed by this text: 0 app, 1 notes, 2 more.
	 */
	static final String XML = String.join("\n",
			"<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"no\"?>",
			"<qnx xmlns=\"http://www.alrarix.com/schemas/application/1.0\">",
			"    <id>com.example.demo</id>",
			"    <name>Demo</name>",
			"    <icon><image>res/icon.png</image></icon>",
			"    <asset path=\"app\" entry=\"true\" type=\"Qnx/Elf\">app</asset>",
			"    <asset path=\"data/notes.txt\">notes.txt</asset>",
			"    <asset path=\"data/more.txt\">more.txt</asset>",
			"</qnx>",
			"");

	@TempDir
	Path dir;

	/**
	 * Each name gives its own file, so two names load two resources with different URIs.
	 */
	AppDescriptorResource load(String name) throws Exception {
		Path file = dir.resolve(name);
		Files.write(file, XML.getBytes(StandardCharsets.UTF_8));
		AppDescriptorResource result = (AppDescriptorResource) com.alrarix.tools.bbt.appdescriptor.util.StandAloneSetup
				.createResourceSet().createResource(URI.createFileURI(file.toString()), "com.alrarix.tools.bbt.core.bbtxml");
		result.load(null);
		return result;
	}

	/**
	 * A change must be bound to a loaded resource and pass isValid before it performs; perform
	 * returns the change that undoes it.
	 */
	static Change perform(AbstractAppDescriptorChange change, AppDescriptorResource res) throws Exception {
		change.setResolvedResource(res);
		assertTrue(change.isValid(null).isOK());
		return change.perform(null);
	}

	@Test
	void renamedPathsAreSetAndUndone() throws Exception {
		AppDescriptorResource res = load("bar-descriptor.xml");
		Asset notes = res.getAppDescriptor().getAssets().get(1);
		// The change finds the asset again through this URI.
		URI uri = EcoreUtil.getURI(notes);

		Change undoSource = perform(new AssetSourcePathChange(uri, "data/notes.txt", "data/readme.txt"), res);
		Change undoTarget = perform(new AssetTargetPathChange(uri, "data/notes.txt", "readme.txt"), res);
		assertEquals("data/readme.txt", notes.getSourcePath());
		assertEquals("readme.txt", notes.getTargetPath());
		// The undo changes are applied in reverse order of performing.
		perform((AbstractAppDescriptorChange) undoTarget, res);
		perform((AbstractAppDescriptorChange) undoSource, res);
		assertEquals("data/notes.txt", notes.getSourcePath());
		assertEquals("notes.txt", notes.getTargetPath());

		// an image path is stored the way the resolver writes it
		Localized icon = res.getAppDescriptor().getIconList().getImages().get(0);
		// Resolves against /ws/demo and strips that prefix when deresolving.
		IPathResolver resolver = new IPathResolver() {
			public String resolve(Container context, String path) {
				return "/ws/demo/" + path;
			}

			public String deresolve(Container context, String path) {
				return path.startsWith("/ws/demo/") ? path.substring("/ws/demo/".length()) : path;
			}
		};
		// The new path is absolute; the change stores it deresolved, as img/icon.png.
		Change undoImage = perform(new ImagePathChange(EcoreUtil.getURI(icon), "res/icon.png", "/ws/demo/img/icon.png", null, resolver), res);
		assertEquals("img/icon.png", icon.getDefaultValue());
		perform((AbstractAppDescriptorChange) undoImage, res);
		assertEquals("res/icon.png", icon.getDefaultValue());

		// a change made for another descriptor does not touch this one
		AssetSourcePathChange other = new AssetSourcePathChange(EcoreUtil.getURI(load("other.xml").getAppDescriptor().getAssets().get(1)),
				"data/notes.txt", "x");
		// The URI points into other.xml, so the change cannot find its element in this resource
		// and is not valid.
		other.setResolvedResource(res);
		assertFalse(other.isValid(null).isOK());
	}

	@Test
	void aDeletedAssetComesBackAtItsPlaceOnUndo() throws Exception {
		AppDescriptorResource res = load("bar-descriptor.xml");
		AppDescriptor app = res.getAppDescriptor();
		Asset notes = app.getAssets().get(1);

		Change undo = perform(new AssetDeleteChange(EcoreUtil.getURI(notes), "data/notes.txt"), res);
		// The list shrinks, and the asset after notes moves up to index 1.
		assertEquals(2, app.getAssets().size());
		assertEquals("data/more.txt", app.getAssets().get(1).getSourcePath());
		perform((AbstractAppDescriptorChange) undo, res);
		// Undo puts the asset back at index 1, not at the end.
		assertEquals("data/notes.txt", app.getAssets().get(1).getSourcePath());
		assertEquals("notes.txt", app.getAssets().get(1).getTargetPath());
	}
}
