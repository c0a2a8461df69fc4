package com.brarovia.tad.tools.qml.core.internal.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarovia.tad.tools.qml.core.internal.editor.marker.QMLProblem;
import com.brarovia.tad.tools.qml.core.internal.model.MasterModel;
import com.brarovia.tad.tools.qml.core.internal.model.QMLDocumentProvider;
import com.brarovia.tad.tools.qml.core.internal.model.QmlTestSupport;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.validation.SemanticAnnotation;
import com.brarovia.tad.tools.qml.core.internal.outline.syntax.SyntaxLabelProvider;
import com.brarovia.tad.tools.qml.core.internal.util.CommentUtils;
import com.brarovia.tad.tools.qml.core.ISemanticAnnotation;
import com.brarovia.tad.tools.qml.core.util.SearchForPanel;
import com.brarovia.tad.tools.qml.parser.TextRange;

import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/** The editor's jobs on a model: format, comment, outline labels, quick fix, folding. */
class QmlEditorJobsTest {

	static final String PAGE = "import bb.cascades 1.0\n\nContainer {\n    id: root\n    Label {\n        text: \"hello\"\n    }\n}\n";

	@Test
	void formatReindents() throws Exception {
		MasterModel context = QmlTestSupport.context("import bb.cascades 1.0\nContainer {\nid:    root\n        Label {\n  text: \"a\"\n}\n}\n");
		context.writeAccess("Format", () -> context.formatTextRange(null));
		assertEquals("import bb.cascades 1.0\nContainer {\n    id: root\n    Label {\n        text: \"a\"\n    }\n}\n",
				context.getActualTextSnapshotText());
	}

	@Test
	void toggleCommentCommentsThenUncommentsTheLines() throws Exception {
		MasterModel context = QmlTestSupport.context(PAGE);
		int label = PAGE.indexOf("    Label");
		TextRange lines = TextRange.forOffsetLength(label, PAGE.indexOf("    }") - label);
		context.writeAccess("ToggleComment", () -> CommentUtils.toggleComment(context, lines));
		assertTrue(context.getActualTextSnapshotText().contains("//    Label {\n//        text: \"hello\"\n    }"));
		context.writeAccess("ToggleComment", () -> CommentUtils.toggleComment(context, lines));
		assertEquals(PAGE, context.getActualTextSnapshotText());
	}

	@Test
	void toggleCommentWithoutSelectionCommentsTheCaretLine() throws Exception {
		MasterModel context = QmlTestSupport.context(PAGE);
		TextRange caret = TextRange.forOffsetLength(PAGE.indexOf("    Label"), 0);
		context.writeAccess("ToggleComment", () -> CommentUtils.toggleComment(context, caret));
		assertEquals(PAGE.replace("    Label {", "//    Label {"), context.getActualTextSnapshotText());
	}

	@Test
	void removeBlockCommentWithAnEmptyLineRemovesEachMarkerOnce() throws Exception {
		String text = "/*\n * a\n\n * b\n */\n" + PAGE;
		MasterModel context = QmlTestSupport.context(text);
		context.writeAccess("RemoveBlockComment", () -> CommentUtils.removeBlockComment(context, TextRange.forOffsetLength(3, 2)));
		assertEquals("\n a\n\n b\n \n" + PAGE, context.getActualTextSnapshotText());
	}

	@Test
	void outlineLabelsObjectsByTypeAndId() throws Exception {
		MasterModel context = QmlTestSupport.context(PAGE);
		Object root = context.readAccess(() -> context.getModel().getContext().getCompilationUnit().getRootObject());
		assertEquals("Container - root", new SyntaxLabelProvider(context, false).getText(root));
	}

	@Test
	void outlineFilterReleasesItsFontWhenItsWindowCloses() {
		Shell shell = new Shell(Display.getDefault());
		SearchForPanel filter = new SearchForPanel(shell, new SearchForPanel.ISearchForListener() {
			public void notifySearchForModified(String newText) {
			}

			public void notifySearchForConfirmed() {
			}
		});
		Font faded = filter.getChildren()[0].getFont();
		shell.dispose();
		assertTrue(faded.isDisposed());
	}

	@Test
	void onlyUnknownNamesCanBeWhitelisted() throws Exception {
		for (int id : new int[] { 3, 4 }) {
			ISemanticAnnotation unknown = new SemanticAnnotation(ISemanticAnnotation.Kind.INFO, 1, 1, 0, 3, "Unknown symbol 'foo'", "foo", id);
			QMLDocumentProvider.ProblemAnnotation annotation = new QMLDocumentProvider.ProblemAnnotation(new QMLProblem(unknown), null);
			ICompletionProposal[] fixes = new QMLWhitelistProcessor().getCorrections(null,
					new ProblemLocation[] { new ProblemLocation(annotation) });
			assertEquals(id == 3 ? 1 : 0, fixes.length);
			assertEquals("foo", annotation.getSource());
		}
		assertNull(new QMLWhitelistProcessor().getCorrections(null, new ProblemLocation[0]));
	}

	@Test
	void objectsFunctionsAndCommentsOfSeveralLinesFold() throws Exception {
		String text = "/* header\n */\nimport bb.cascades 1.0\nContainer {\n    function f() {\n        return 1;\n    }\n    Label { text: \"x\" }\n}\n";
		MasterModel context = QmlTestSupport.context(text);
		Map<Position, Object> folds = new TreeMap<>((a, b) -> a.getOffset() - b.getOffset());
		context.readAccess(() -> QMLEditorReconcilingStrategy.collectFolds(text, context.getCompilationUnit(),
				(Map) folds));
		assertEquals("[HEADER_COMMENT, ROOT_OBJECT, FUNCTION]", folds.values().toString());
		assertEquals(text.indexOf("    function"), folds.keySet().toArray(new Position[0])[2].getOffset());
	}
}
