package com.alrarix.tools.bbt.appdescriptor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorResource;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.ExcludePattern;
import com.alrarix.tools.bbt.appdescriptor.internal.resource.SAXBBTXMLLoader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.ecore.resource.Resource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppDescriptorResourceTest {

	@TempDir
	Path dir;

	@Test
	void loadsAndSavesBackEqualThenWritesChanges() throws Exception {
		AppDescriptorResource res = Descriptors.load(dir, Descriptors.DEMO);
		AppDescriptor app = res.getAppDescriptor();
		assertTrue(res.getErrors().isEmpty() && res.getWarnings().isEmpty(), () -> res.getErrors() + " " + res.getWarnings());
		assertEquals("com.example.demo", app.getPackageName());
		assertEquals("Demo App", app.getAppName().getDefaultValue());
		assertEquals("Appli Demo", app.getAppName().getValues().get("fr"));
		assertEquals("1.0.0", app.getPackageVersion());
		assertEquals("assets/icon.png", app.getIconList().getImages().get(0).getDefaultValue());
		Asset entry = app.getAssets().get(0);
		assertTrue(entry.isEntry());
		assertEquals("Qnx/Elf", entry.getType());
		Asset folder = app.getAssets().get(1);
		assertEquals("assets", folder.getTargetPath());
		assertEquals(Arrays.asList("**/*.qml", "*.png"), folder.getIncludes().stream().map(i -> i.getName()).collect(Collectors.toList()));
		assertTrue(app.getActions().get(0).isSystem());
		assertEquals(Arrays.asList("-verbose"), app.getArguments());
		assertEquals(Descriptors.DEMO, save(res));

		// model changes are written into the text in place and read back
		app.setPackageVersion("2.1");
		ExcludePattern exclude = AppDescriptorFactory.eINSTANCE.createExcludePattern();
		exclude.setName("**/*.bak");
		folder.getExcludes().add(exclude);
		app.getArguments().add("-debug");
		Asset library = AppDescriptorFactory.eINSTANCE.createAsset();
		library.setSourcePath("lib/libx.so");
		app.getAssets().add(library);
		String saved = save(res);
		assertTrue(saved.contains("<versionNumber>2.1</versionNumber>") && saved.contains("<excludes name=\"**/*.bak\"/>")
				&& saved.contains("<arg>-debug</arg>") && saved.contains("<asset path=\"lib/libx.so\"/>"), saved);
		AppDescriptor reloaded = Descriptors.load(dir.resolve("again"), saved).getAppDescriptor();
		assertEquals("2.1", reloaded.getPackageVersion());
		assertEquals("**/*.bak", reloaded.getAssets().get(1).getExcludes().get(0).getName());
		assertEquals(Arrays.asList("-verbose", "-debug"), reloaded.getArguments());
		assertEquals("lib/libx.so", reloaded.getAssets().get(2).getSourcePath());
	}

	@Test
	void renamedPackagedPathsAreWrittenInTheFormReadAndReloaded() throws Exception {
		// the packaged path as the element text, as "dest" beside includes, and as "dest" alone
		AppDescriptorResource res = Descriptors.load(dir, Descriptors.DEMO.replace("    <action", "    <asset path=\"lib\" dest=\"lib\"/>\n    <action"));
		List<Asset> assets = res.getAppDescriptor().getAssets();
		assets.get(0).setTargetPath("bin/app");
		assets.get(1).setTargetPath("res");
		assets.get(2).setTargetPath("lib2");
		String saved = save(res);
		assertTrue(saved.contains("<asset path=\"app\" entry=\"true\" type=\"Qnx/Elf\">bin/app</asset>")
				&& saved.contains("<asset path=\"assets\" dest=\"res\">") && saved.contains("<asset path=\"lib\">lib2</asset>"), saved);
		List<Asset> reloaded = Descriptors.load(dir.resolve("again"), saved).getAppDescriptor().getAssets();
		assertEquals(Arrays.asList("bin/app", "res", "lib2"), reloaded.stream().map(Asset::getTargetPath).collect(Collectors.toList()));
	}

	@Test
	void editsWrittenOneAfterTheOtherOnOneLineLandAtTheTextsNewPlaces() throws Exception {
		AppDescriptorResource res = Descriptors.load(dir, Descriptors.DEMO.replace("    <action", "    <asset path=\"icon.png\">icon.png</asset>\n    <action"));
		Asset icon = res.getAppDescriptor().getAssets().get(2);
		// the path attribute is written first; the text after it on that line has moved
		icon.setSourcePath("appicon.png");
		save(res);
		icon.setTargetPath("appicon.png");
		String saved = save(res);
		assertTrue(saved.contains("\n    <asset path=\"appicon.png\">appicon.png</asset>\n"), saved);
		icon.setSourcePath("app.png");
		save(res);
		icon.setTargetPath("app.png");
		assertEquals(Descriptors.DEMO.replace("    <action", "    <asset path=\"app.png\">app.png</asset>\n    <action"), save(res));
	}

	@Test
	void newLinesTakeTheTextsCarriageReturnLineEnds() throws Exception {
		AppDescriptorResource res = Descriptors.load(dir, Descriptors.DEMO.replace("\n", "\r\n"));
		res.getAppDescriptor().getArguments().add("-debug");
		String saved = save(res);
		assertTrue(saved.contains("<arg>-debug</arg>") && !saved.replace("\r\n", "").contains("\n"), saved);
	}

	@Test
	void clearingEitherArgumentListClearsBoth() throws Exception {
		AppDescriptor app = Descriptors.load(dir, Descriptors.DEMO).getAppDescriptor();
		app.getArguments().add("-debug");
		app.getArguments().clear();
		assertTrue(app.getArgValues().isEmpty(), () -> app.getArgValues().toString());
		app.getArguments().addAll(Arrays.asList("-a", "-b"));
		app.getArgValues().clear();
		assertTrue(app.getArguments().isEmpty(), () -> app.getArguments().toString());
	}

	@Test
	void aChildInsideAValueElementLeavesTheFollowingElementsInPlace() throws Exception {
		AppDescriptor app = Descriptors.load(dir, Descriptors.DEMO.replace("1.0.0</versionNumber>", "1.0.0<build/></versionNumber>"))
				.getAppDescriptor();
		assertEquals("1.0.0", app.getPackageVersion());
		assertEquals(2, app.getAssets().size());
		assertEquals(Arrays.asList("-verbose"), app.getArguments());
	}

	@Test
	void reportsMalformedAndUnexpectedXml() throws Exception {
		AppDescriptorResource broken = Descriptors.load(dir, Descriptors.DEMO.replace("</name>", ""));
		assertEquals(Diagnostic.ERROR, broken.getParseDiagnostic().getSeverity());
		assertEquals(Arrays.asList(SAXBBTXMLLoader.FATAL_PARSE_ERROR), codes(broken.getErrors()));
		// the unclosed <name> is found at the closing </qnx>: zero-based line 15
		assertEquals(15, broken.getErrors().get(0).getLine());
		// what was read before the fault stays in the model
		assertEquals("com.example.demo", broken.getAppDescriptor().getPackageName());

		AppDescriptorResource odd = Descriptors.load(dir.resolve("odd"), Descriptors.DEMO
				.replace("<versionNumber>", "<publisher>Acme</publisher><colour>red</colour><versionNumber>")
				.replace("entry=\"true\"", "entry=\"maybe\" size=\"1\""));
		assertEquals(Arrays.asList(SAXBBTXMLLoader.INVALID_ATTRIBUTE_VALUE), codes(odd.getErrors()));
		assertEquals(Arrays.asList(SAXBBTXMLLoader.DEPRECATED, SAXBBTXMLLoader.UNKNOWN_ELEMENT, SAXBBTXMLLoader.UNKNOWN_ATTRIBUTE),
				codes(odd.getWarnings()));
		assertEquals("Acme", odd.getAppDescriptor().getAuthorName());
		assertEquals(Diagnostic.OK, odd.getParseDiagnostic().getSeverity());
	}

	private static List<Integer> codes(List<Resource.Diagnostic> diagnostics) {
		return diagnostics.stream().map(d -> ((Diagnostic) d).getCode()).collect(Collectors.toList());
	}

	private static String save(Resource res) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		res.save(out, null);
		return out.toString(StandardCharsets.UTF_8);
	}
}
