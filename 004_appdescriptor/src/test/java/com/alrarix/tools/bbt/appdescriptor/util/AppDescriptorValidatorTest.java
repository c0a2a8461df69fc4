package com.alrarix.tools.bbt.appdescriptor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorResource;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.Localized;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EObjectValidator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppDescriptorValidatorTest {

	@TempDir
	Path dir;

	@Test
	void reportsAnEmptyRequiredField() throws Exception {
		assertEquals(Diagnostic.OK, validate(Descriptors.DEMO, Collections.emptyMap()).getSeverity());

		Diagnostic result = validate(Descriptors.DEMO.replace("com.example.demo", ""), Collections.emptyMap());
		assertEquals(Diagnostic.ERROR, result.getSeverity());
		Diagnostic missing = result.getChildren().get(0);
		assertEquals(EObjectValidator.EOBJECT__EVERY_MULTIPCITY_CONFORMS, missing.getCode());
		assertEquals(AppDescriptorPackage.Literals.APP_DESCRIPTOR__PACKAGE_NAME, missing.getData().get(1));
	}

	@Test
	void checksTheDescriptorRules() throws Exception {
		// Each edit is meant to break one descriptor rule: the id starts with a digit, the version
		// has a letter, the name exceeds 25 characters, the added elements carry a bad locale and
		// an unlisted platform version, and no asset is marked as the entry point.
		String xml = Descriptors.DEMO.replace("com.example.demo", "9lives").replace("1.0.0", "1.x")
				.replace("Demo App", "A name longer than twenty-five characters")
				.replace("<versionNumber>", "<packageId>short</packageId><packageLocale>fr,en-us,e1</packageLocale>"
						+ "<buildId>40000</buildId><platformVersion>10.2</platformVersion><versionNumber>")
				.replace(" entry=\"true\"", "");
		Map<Object, Object> context = new HashMap<Object, Object>();
		// Only 10.3.1 is accepted here, so the 10.2 in the descriptor is reported.
		context.put(AppDescriptorValidator.VALID_PLATFORM_VERSIONS, Arrays.asList("10.3.1"));
		Map<Integer, Object> problems = problems(validate(xml, context), Diagnostic.ERROR);
		// own constraints are numbered from 1; those evaluated by the constraints delegate from 1024
		assertEquals(Arrays.asList(2, 4, 5, 6, 7, 8, 1024, 1025), new ArrayList<Integer>(problems.keySet()));
		// the delegate blames the object named in the constraint
		assertTrue(problems.get(1024) instanceof Localized);
		// The stream does not filter by source, so another validator's code 8 would also match
		// here.
		assertEquals("'e1' is not a valid locale", validate(xml, context).getChildren().stream()
				.filter(d -> d.getCode() == 8).findFirst().get().getMessage());
	}

	@Test
	void checksTheAssetRules() throws Exception {
		// a.png appears twice as an image and twice as an asset, "app" points at a folder, and
		// build/lib.so and gone.txt name files that do not exist.
		String xml = Descriptors.DEMO.replace("<image>assets/icon.png</image>", "<image>a.png</image><image>b.png</image><image>a.png</image>")
				.replace("<action", "<asset path=\"a.png\">a.png</asset><asset path=\"b.png\">b.png</asset>"
						+ "<asset path=\"a.png\">a.png</asset><asset path=\"app\">assets/qml/app</asset>"
						+ "<asset path=\"build/lib.so\" type=\"elf\">lib.so</asset><asset path=\"gone.txt\">app</asset><action");
		// Real PNG files let the image checks read a size.
		writeImage("a.png");
		writeImage("b.png");
		Map<Object, Object> context = new HashMap<Object, Object>();
		Map<Integer, Object> errors = problems(validate(xml, context), Diagnostic.ERROR);
		Map<Integer, Object> warnings = problems(validate(xml, context), Diagnostic.WARNING);
		// sourceExists (twice), isUnique, validType; notRepeated (asset and icon), isFolderUnique, uniqueSize
		assertEquals(Arrays.asList(10, 11, 15), new ArrayList<Integer>(errors.keySet()));
		assertEquals(Arrays.asList(12, 14, 16), new ArrayList<Integer>(warnings.keySet()));

		// a derived file may be missing; dependencies reported missing must be packaged; a filter
		// can turn a check off
		context.put(DerivedAssetDetector.class, (DerivedAssetDetector) (asset, location) -> location.endsWith("lib.so"));
		context.put(AssetDependencyAnalyzer.class, (AssetDependencyAnalyzer) (asset, app, properties) ->
				"lib.so".equals(asset.getTargetPath()) ? Arrays.asList("libm.so") : Collections.<String>emptyList());
		// Dropping validType removes code 15 from the errors.
		context.put(ConstraintFilter.class, (ConstraintFilter) (target, eClass, name) -> !"validType".equals(name));
		Diagnostic result = validate(xml, context);
		assertTrue(result.getChildren().stream().anyMatch(d -> d.getMessage().equals("'libm.so', needed by 'lib.so', is not packaged")));
		assertEquals(Arrays.asList(10, 11), new ArrayList<Integer>(problems(result, Diagnostic.ERROR).keySet()));
		// Data 0 of a sourceExists problem is a setting whose object is the failing asset.
		assertEquals("gone.txt", ((Asset) ((EStructuralFeature.Setting) problems(result, Diagnostic.ERROR).get(10)).getEObject()).getSourcePath());

		// an image that no asset packages
		Map<Integer, Object> imageErrors = problems(validate(Descriptors.DEMO.replace("assets/icon.png", "icons/icon.png"), context), Diagnostic.ERROR);
		assertEquals(Arrays.asList(1), new ArrayList<Integer>(imageErrors.keySet()));
	}

	@Test
	void normalizesAndValidatesLocales() {
		assertEquals("en_US", AppDescriptorValidator.normalizeLocale(" EN-us"));
		assertEquals("zh_Hant_TW", AppDescriptorValidator.normalizeLocale("zh_hant_tw"));
		assertEquals(Diagnostic.OK, AppDescriptorValidator.validateLocale("zh_Hant_TW", null).getSeverity());
		assertEquals(Diagnostic.ERROR, AppDescriptorValidator.validateLocale(" ", null).getSeverity());
		// Only "not OK" is asserted, whether warning or error.
		assertFalse(AppDescriptorValidator.validateLocale("en_US_x!", null).getSeverity() == Diagnostic.OK);
	}

	private void writeImage(String name) throws IOException {
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", dir.resolve(name).toFile());
	}

	private Diagnostic validate(String xml, Map<?, ?> context) throws Exception {
		// The files are rewritten and the descriptor reloaded on each call, so every validation
		// sees a fresh resource.
		AppDescriptorResource res = Descriptors.load(dir, xml);
		return AppDescriptorDiagnostician.INSTANCE.validate(res, context);
	}

	/**
	 * The first blamed object of each problem of this model's validator with the given severity,
	 * by code.
	 */
	private static Map<Integer, Object> problems(Diagnostic result, int severity) {
		Map<Integer, Object> found = new TreeMap<Integer, Object>();
		for (Diagnostic next : result.getChildren()) {
			// Children from other sources, such as the multiplicity check, are left out; the
			// delegate's 1024+ codes still pass, so they share this source.
			if (AppDescriptorValidator.DIAGNOSTIC_SOURCE.equals(next.getSource()) && next.getSeverity() == severity) {
				// putIfAbsent keeps the first blamed object when a code repeats.
				found.putIfAbsent(next.getCode(), next.getData().get(0));
			}
		}
		return found;
	}

}
