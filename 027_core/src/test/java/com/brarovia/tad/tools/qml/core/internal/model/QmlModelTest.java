package com.brarovia.tad.tools.qml.core.internal.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarovia.tad.tools.qml.core.internal.indexer.FileIndexerUtil;
import com.brarovia.tad.tools.qml.core.internal.indexer.ImportResolver;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.GlobalModelInfo;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.StaticModelInfoLoader;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.ISimpleValue;
import com.brarovia.tad.tools.qml.core.model.ITypeInfo;
import com.brarovia.tad.tools.qml.core.model.SimpleValueKind;
import com.brarovia.tad.tools.qml.core.model.StringHolder;
import com.brarovia.tad.tools.qml.core.model.TypeInfoRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The QML model and its validation, on the model of the test resources. */
class QmlModelTest {

	static final String PAGE = "import bb.cascades 1.0\n\nContainer {\n    id: root\n    preferredWidth: 360\n    Label {\n        text: \"hello\"\n    }\n}\n";

	@Test
	void modelHoldsTheComponentsOfTheText() throws Exception {
		MasterModel context = QmlTestSupport.context(PAGE);
		context.readAccess(() -> {
			IComponent root = context.getModel().getRootComponent();
			assertEquals("Container", root.getComponentInfo().getQMLName(context.getModelInfo()));
			assertEquals("root", root.getInstanceID());
			// Literal numbers come back as a Number, so the value is read through intValue.
			assertEquals(360, ((Number) ((ISimpleValue) root.getPropertyFor("preferredWidth").getValue()).getValue()).intValue());
		});
	}

	@Test
	void settingAPropertyRewritesTheText() throws Exception {
		MasterModel context = QmlTestSupport.context(PAGE);
		// The component is taken under read access and changed later under write access, so it has
		// to stay usable between the two.
		IComponent label = context.readAccess(() -> labelOf(context));
		context.writeAccess("set", () -> label.getPropertyFor("text").setSimpleValue(SimpleValueKind.STRING, new StringHolder("bye")));
		assertTrue(context.getActualTextSnapshotText().contains("text: \"bye\""));
	}

	/**
	 * Child objects end up in the root's "controls" array; the Label is its first entry.
	 */
	private static IComponent labelOf(MasterModel context) {
		return ((com.brarovia.tad.tools.qml.core.model.IComponentValue) ((com.brarovia.tad.tools.qml.core.model.IArrayValue) context
				.getModel().getRootComponent().getPropertyFor("controls").getValue()).getValueList().get(0)).getComponent();
	}

	private static List<String> problems(String text) throws Exception {
		MasterModel context = QmlTestSupport.context(text);
		return context.readInSyncAccess(() -> context.getSemanticAnnotationList().stream()
				.map(a -> a.getKind() + " " + a.getMessage()).collect(Collectors.toList()));
	}

	@Test
	void validationReportsWhatTheModelDoesNotKnow() throws Exception {
		// "colour" is no Label property and "onTapped" no Label signal. A text with only an import
		// has no root. A Button with known members reports nothing.
		assertEquals(List.of("ERROR Invalid property"), problems("import bb.cascades 1.0\nLabel {\n    colour: 1\n}\n"));
		assertEquals(List.of("ERROR Invalid signal"), problems("import bb.cascades 1.0\nLabel {\n    onTapped: {}\n}\n"));
		assertEquals(List.of("ERROR Missing root component"), problems("import bb.cascades 1.0\n"));
		assertEquals(List.of(), problems("import bb.cascades 1.0\nButton {\n    text: \"ok\"\n    onClicked: {}\n}\n"));
	}

	@Test
	void theModelKnowsWhatTheListViewExampleUses() throws Exception {
		// Relative paths assume the working directory is this module's root. The template is read
		// from the neighbouring 033_internal module.
		MasterModel context = QmlTestSupport.context(Files.readString(Path.of("../033_internal/src/main/resources/templates/listview/main.qml")));
		ImportResolver.IImportDesc quick = context.readAccess(() -> ImportResolver.fromASTQMLImport(context.getCompilationUnit().getImports().getFirst()));
		GlobalModelInfo model = new GlobalModelInfo(StaticModelInfoLoader.createModelInfoFromFile("src/test/resources/cascades-model.xml"));
		assertNotNull(quick.resolveComponentInfo(model, null, "ListView"));
		IComponentInfo text = quick.resolveComponentInfo(model, null, "Text");
		// "font" is a grouped property, and its sub-properties such as pixelSize belong to the
		// first base component of its value type.
		assertTrue(text.getPropertyInfoOrNullFor("font").isGroupedProperty());
		assertNotNull(text.getPropertyInfoOrNullFor("font").getValueType().getFirstBaseComponentInfo().getPropertyInfoOrNullFor("pixelSize"));
		assertTrue(model.getContextPropertyInfoList(null).stream().anyMatch(p -> "modelData".equals(p.getQMLName())));
	}

	@Test
	void arraysOfBuiltInTypesAreKnownTypes() {
		TypeInfoRegistry types = new TypeInfoRegistry(new GlobalModelInfo(
				StaticModelInfoLoader.createModelInfoFromFile("src/test/resources/cascades-model.xml")).createStaticModelInfo());
		ITypeInfo ints = types.getType(ITypeInfo.Domain.QML, "int[]");
		assertFalse(ints.isUnknown());
		assertTrue(ints.isArray());
		// A second lookup of the same array type returns the very same instance.
		assertSame(ints, types.getType(ITypeInfo.Domain.QML, "int[]"));
	}

	@Test
	void syntaxErrorsAreKeptApartFromTheModel() throws Exception {
		MasterModel context = QmlTestSupport.context("import bb.cascades 1.0\nLabel {\n    text: \n}\n");
		// A broken property value lands in the parser's error list, apart from the semantic
		// annotations.
		assertFalse(context.readAccess(() -> context.getParserErrorList()).isEmpty());
	}

	@Test
	void theIndexerTracksQmlAndImagesOnly() {
		assertTrue(FileIndexerUtil.isTrackedFile("assets/main.qml"));
		// The extension test ignores case.
		assertTrue(FileIndexerUtil.isTrackedFile("assets/images/Icon.PNG"));
		// A bare extension with no name before it is not tracked.
		assertFalse(FileIndexerUtil.isTrackedFile(".qml"));
		assertFalse(FileIndexerUtil.isTrackedFile("bar-descriptor.xml"));
	}
}
