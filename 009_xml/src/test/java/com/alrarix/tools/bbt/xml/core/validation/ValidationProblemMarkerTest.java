package com.alrarix.tools.bbt.xml.core.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorResource;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.util.StandAloneSetup;
import com.alrarix.tools.bbt.appdescriptor.util.TextLocationResolver;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The builder's rules: model diagnostics, including problems attached to model objects, become
 * problem markers on the descriptor file at the lines of the objects they blame.
 */
class ValidationProblemMarkerTest {

	static final String XML = String.join("\n",
			"<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"no\"?>",
			"<qnx xmlns=\"http://www.alrarix.com/schemas/application/1.0\">",
			"    <id>com.example.demo</id>",
			"    <name>Demo</name>",
			"    <versionNumber>1.0.0</versionNumber>",
			"    <asset path=\"app\" entry=\"true\" type=\"Qnx/Elf\">app</asset>",
			"    <asset path=\"data/notes.txt\">notes.txt</asset>",
			"    <asset path=\"data\" dest=\"data\">",
			"        <includes name=\"a\"/>",
			"        <includes name=\"b\"/>",
			"        <includes name=\"c\"/>",
			"        <includes name=\"d\"/>",
			"        <includes name=\"e\"/>",
			"    </asset>",
			"    <action system=\"true\">run_native</action>",
			"</qnx>",
			"");

	@TempDir
	Path dir;

	/** Writes the descriptor, the entry point and data/notes.txt into a folder and loads it. */
	static AppDescriptorResource load(Path dir, String xml) throws Exception {
		// Every path the descriptor names exists, so the unchanged descriptor validates with no
		// problem.
		Files.createDirectories(dir.resolve("data"));
		// The entry asset is declared Qnx/Elf, and its file begins with the ELF magic number.
		Files.write(dir.resolve("app"), new byte[] { 0x7f, 'E', 'L', 'F' });
		Files.write(dir.resolve("data/notes.txt"), new byte[0]);
		Path file = dir.resolve("bar-descriptor.xml");
		Files.write(file, xml.getBytes(StandardCharsets.UTF_8));
		AppDescriptorResource result = (AppDescriptorResource) StandAloneSetup.createResourceSet()
				.createResource(URI.createFileURI(file.toString()), "com.alrarix.tools.bbt.core.bbtxml");
		result.load(null);
		return result;
	}

	/** A descriptor file that records the attributes of the markers made on it. */
	static IFile file(List<Map<String, Object>> markers) {
		// The only call allowed is createMarker with the problem marker type; any other call fails
		// the test.
		return (IFile) Proxy.newProxyInstance(IFile.class.getClassLoader(), new Class<?>[] { IFile.class }, (p, m, a) -> {
			assertEquals("createMarker", m.getName());
			assertEquals(ValidationProblemMarker.TYPE, a[0]);
			// Each marker call is taken to carry its attribute map first; the map is copied so
			// later changes by the caller do not alter what was recorded.
			return Proxy.newProxyInstance(IMarker.class.getClassLoader(), new Class<?>[] { IMarker.class }, (mp, mm, ma) -> {
				@SuppressWarnings("unchecked")
				Map<String, Object> attributes = (Map<String, Object>) ma[0];
				markers.add(new HashMap<String, Object>(attributes));
				return null;
			});
		});
	}

	@Test
	void aMissingAssetGetsAnErrorMarkerOnItsLine() throws Exception {
		// Points the notes asset at a file that does not exist.
		AppDescriptorResource res = load(dir, XML.replace("data/notes.txt\">", "data/gone.txt\">"));
		Diagnostic diagnostic = BBTXMLDiagnostician.INSTANCE.validate(res, new HashMap<Object, Object>());
		List<Map<String, Object>> markers = new ArrayList<Map<String, Object>>();
		// Every resource maps to the recording file.
		ValidationProblemMarker.createMarkers(diagnostic, r -> file(markers), res.getTextLocator());

		assertEquals(1, markers.size());
		Map<String, Object> marker = markers.get(0);
		assertEquals(IMarker.SEVERITY_ERROR, marker.get(IMarker.SEVERITY));
		assertTrue(((String) marker.get(IMarker.MESSAGE)).contains("data/gone.txt"));
		assertEquals(7, marker.get(IMarker.LINE_NUMBER));
		assertEquals("sourcePath", marker.get(ValidationProblemMarker.ATTR_FEATURE));
		Asset gone = res.getAppDescriptor().getAssets().get(1);
		// The blamed asset is named by its URI fragment within the resource.
		assertEquals(res.getURIFragment(gone), marker.get(ValidationProblemMarker.ATTR_ELEMENT));
		// the attribute's text is highlighted
		String text = XML.replace("data/notes.txt\">", "data/gone.txt\">");
		int start = (Integer) marker.get(IMarker.CHAR_START);
		assertTrue(text.substring(start, (Integer) marker.get(IMarker.CHAR_END)).contains("data/gone.txt"));

		// a valid descriptor makes no marker; nor does a problem of a resource outside the workspace
		assertEquals(0, ValidationProblemMarker.createMarkers(BBTXMLDiagnostician.INSTANCE.validate(load(dir, XML),
				new HashMap<Object, Object>()), r -> file(markers), res.getTextLocator()).size());
		// A null file from the lookup means the problem gets no marker.
		assertEquals(0, ValidationProblemMarker.createMarkers(diagnostic, r -> null, res.getTextLocator()).size());
	}

	@Test
	void anAttachedProblemIsReportedAndALongRangeIsCutToItsFirstLine() throws Exception {
		AppDescriptorResource res = load(dir, XML);
		Asset folder = res.getAppDescriptor().getAssets().get(2);
		// The diagnostic's data names the folder as the blamed object; demand adds the adapter if
		// the folder has none.
		ValidationProblemAdapter.demand(folder).addProblem(new BasicDiagnostic(Diagnostic.WARNING, "test", 42,
				"attached", new Object[] { folder }));
		Diagnostic diagnostic = BBTXMLDiagnostician.INSTANCE.validate(res, new HashMap<Object, Object>());
		// The attached problem is folded into validation and raises its severity to WARNING.
		assertEquals(Diagnostic.WARNING, diagnostic.getSeverity());

		List<Map<String, Object>> markers = new ArrayList<Map<String, Object>>();
		TextLocationResolver text = res.getTextLocator();
		ValidationProblemMarker.createMarkers(diagnostic, r -> file(markers), text);
		assertEquals(1, markers.size());
		Map<String, Object> marker = markers.get(0);
		assertEquals(IMarker.SEVERITY_WARNING, marker.get(IMarker.SEVERITY));
		assertEquals(42, marker.get(ValidationProblemMarker.ATTR_CODE));
		// the asset spans 7 lines: only its first line (index 7) is highlighted, to its end
		assertEquals(8, marker.get(IMarker.LINE_NUMBER));
		// CHAR_END stops at the end of line index 7, not at the end of the asset element.
		assertEquals(text.getOffsetOf(7, text.getLengthOfLine(7)), marker.get(IMarker.CHAR_END));

		// detaching the adapter discards the problem
		ValidationProblemAdapter.get(folder).dispose();
		assertEquals(Diagnostic.OK, BBTXMLDiagnostician.INSTANCE.validate(res, new HashMap<Object, Object>()).getSeverity());
	}

	@Test
	void aProblemNamingTwoSettingsIsMarkedAtTheSecondOne() throws Exception {
		AppDescriptorResource res = load(dir, XML);
		Asset app = res.getAppDescriptor().getAssets().get(0);
		Asset notes = res.getAppDescriptor().getAssets().get(1);
		EStructuralFeature path = notes.eClass().getEStructuralFeature("sourcePath");
		// The data holds two settings, the app's first and the notes asset's second.
		ValidationProblemAdapter.demand(app).addProblem(new BasicDiagnostic(Diagnostic.ERROR, "test", 7, "two settings",
				new Object[] { ((InternalEObject) app).eSetting(path), ((InternalEObject) notes).eSetting(path) }));
		List<Map<String, Object>> markers = new ArrayList<Map<String, Object>>();
		ValidationProblemMarker.createMarkers(BBTXMLDiagnostician.INSTANCE.validate(res, new HashMap<Object, Object>()),
				r -> file(markers), res.getTextLocator());
		assertEquals(1, markers.size());
		assertEquals(7, markers.get(0).get(IMarker.LINE_NUMBER));
	}
}
