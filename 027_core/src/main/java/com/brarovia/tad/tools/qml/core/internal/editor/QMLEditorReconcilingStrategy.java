package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.preferences.PreferenceConstants;
import com.brarovia.tad.tools.qml.core.internal.util.CommentUtils;
import com.brarovia.tad.tools.qml.core.util.SWTUtil;
import com.brarovia.tad.tools.qml.parser.TextRange;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTFunction;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLFunction;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.jface.text.reconciler.IReconcilingStrategyExtension;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.projection.ProjectionAnnotation;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Brings the editor in line with its model after each model change: reports the parser errors and
 * semantic annotations as problems, folds objects, functions and block comments (collapsing, on the
 * initial reconcile, the kinds the folding preferences name) and recolours the text.
 */
public class QMLEditorReconcilingStrategy implements IReconcilingStrategy, IReconcilingStrategyExtension {

	/**
	 * A kind with no collapse preference, the root object, is never collapsed on the initial
	 * reconcile.
	 */
	private enum Kind {
		HEADER_COMMENT(PreferenceConstants.PREF_INITIAL_FOLD_HEADER_COMMENT),
		COMMENT(PreferenceConstants.PREF_INITIAL_FOLD_COMMENT),
		OBJECT(PreferenceConstants.PREF_INITIAL_FOLD_OBJECT),
		ROOT_OBJECT(null),
		FUNCTION(PreferenceConstants.PREF_INITIAL_FOLD_FUNCTION);

		final String collapsePreference;

		Kind(String collapsePreference) {
			this.collapsePreference = collapsePreference;
		}
	}

	private QMLEditor editor;
	private IDocument document;

	public void setEditor(QMLEditor editor) {
		this.editor = editor;
	}

	public void setDocument(IDocument document) {
		this.document = document;
	}

	public IDocument getDocument() {
		return document;
	}

	public void setProgressMonitor(IProgressMonitor monitor) {
		// reconciling is short: nothing to report
	}

	public void initialReconcile() {
		update(true);
	}

	public void reconcile(IRegion partition) {
		update(false);
	}

	public void reconcile(DirtyRegion dirtyRegion, IRegion subRegion) {
		update(false);
	}

	/**
	 * The model is read under read access on the calling thread, and the folds are applied later
	 * on the UI thread. The map is filled completely before it is handed over and is not touched
	 * afterwards.
	 */
	private void update(final boolean initial) {
		final IQMLModelContext context = editor.getContext();
		if (context == null) {
			return;
		}
		final Map<Position, Kind> regions = new HashMap<Position, Kind>();
		context.readAccess(new Runnable() {
			public void run() {
				new QMLErrorResolver(editor).resolve();
				collectFolds(context.getText(), context.getCompilationUnit(), regions);
			}
		});
		SWTUtil.getDisplay().asyncExec(new Runnable() {
			public void run() {
				ISourceViewer viewer = editor.getTextViewer();
				// The editor may have closed before this runs.
				if (viewer == null || viewer.getTextWidget() == null || viewer.getTextWidget().isDisposed()) {
					return;
				}
				if (viewer instanceof ProjectionViewer) {
					ProjectionAnnotationModel model = ((ProjectionViewer) viewer).getProjectionAnnotationModel();
					if (model != null) {
						updateFolds(model, regions, initial);
					}
				}
				// Every reconcile recolours, since the model the colouring reads may have changed.
				viewer.invalidateTextPresentation();
			}
		});
	}

	private void updateFolds(ProjectionAnnotationModel model, Map<Position, Kind> regions, boolean initial) {
		if (initial) {
			// On the initial reconcile every fold is rebuilt, so each one gets the collapsed state
			// its preference asks for.
			model.removeAllAnnotations();
		}
		// folds that still stand where a region is are kept, with their collapsed state
		Map<Position, Kind> missing = new HashMap<Position, Kind>(regions);
		List<Annotation> removed = new ArrayList<Annotation>();
		for (Iterator<Annotation> it = model.getAnnotationIterator(); it.hasNext();) {
			Annotation annotation = it.next();
			Position position = model.getPosition(annotation);
			// The lookup uses a fresh Position with the same offset and length, so nothing but
			// those two decides a match. A matched region leaves missing, and its fold is kept as
			// it is. Folds that match no region are removed.
			if (position == null || missing.remove(new Position(position.getOffset(), position.getLength())) == null) {
				removed.add(annotation);
			}
		}
		Map<ProjectionAnnotation, Position> added = new HashMap<ProjectionAnnotation, Position>();
		IPreferenceStore store = QMLCorePlugin.getDefault().getPreferenceStore();
		for (Map.Entry<Position, Kind> entry : missing.entrySet()) {
			String collapse = entry.getValue().collapsePreference;
			// Only the initial reconcile collapses anything; folds added by later reconciles
			// always start expanded.
			added.put(new ProjectionAnnotation(initial && collapse != null && store.getBoolean(collapse)), entry.getKey());
		}
		// Removals and additions go to the model in a single call.
		model.modifyAnnotations(removed.toArray(new Annotation[removed.size()]), added, null);
	}

	/**
	 * The regions that fold: whole lines from the line of an element's start to the line of its end,
	 * for elements spanning more than one line.
	 */
	static void collectFolds(final String text, ASTQML qml, final Map<Position, Kind> regions) {
		if (text == null) {
			return;
		}
		List<TextRange> comments = CommentUtils.findAllBlockComments(text);
		for (int i = 0; i < comments.size(); i++) {
			TextRange comment = comments.get(i);
			boolean header = i == 0 && text.substring(0, comment.getOffset()).trim().isEmpty();
			addFold(text, comment.getOffset(), comment.getOffset() + comment.getLength(),
					header ? Kind.HEADER_COMMENT : Kind.COMMENT, regions);
		}
		if (qml == null) {
			return;
		}
		qml.accept(new ASTVisitor.Adapter() {
			@Override
			public State visit(ASTQMLObject node) {
				addFold(text, node, ASTElement.isRootObject(node) ? Kind.ROOT_OBJECT : Kind.OBJECT);
				return State.CONTINUE;
			}

			@Override
			public State visit(ASTQMLFunction node) {
				addFold(text, node, Kind.FUNCTION);
				return State.CONTINUE;
			}

			@Override
			public State visit(ASTFunction node) {
				addFold(text, node, Kind.FUNCTION);
				return State.CONTINUE;
			}

			private void addFold(String text, ASTElement node, Kind kind) {
				// The stop index is inclusive, so one is added to get an exclusive end.
				QMLEditorReconcilingStrategy.addFold(text, node.getStartCharIndex(), node.getStopCharIndex() + 1, kind, regions);
			}
		});
	}

	private static void addFold(String text, int start, int end, Kind kind, Map<Position, Kind> regions) {
		// Ranges that are empty or reach outside the text are dropped.
		if (start < 0 || end > text.length() || start >= end) {
			return;
		}
		// Trailing whitespace is trimmed, but at least one character is always kept.
		while (end > start + 1 && Character.isWhitespace(text.charAt(end - 1))) {
			end--; // an element may end with the line break after it
		}
		// For example, in "a {\n}\n" the element "{\n}" has start 2 and end 5; the break at 3 lies
		// inside it, so it folds.
		int lastBreak = text.lastIndexOf('\n', end - 1);
		if (lastBreak < start) {
			return; // a single line
		}
		int from = CommentUtils.findBeginningOfLine(text, start);
		int next = text.indexOf('\n', end - 1);
		// Without a break after the end, the fold runs to the end of the text. In the example,
		// next is 5 and to is 6, just past the final break.
		int to = next < 0 ? text.length() : next + 1;
		Position position = new Position(from, to - from);
		// The first kind recorded for a position wins. Block comments are collected before
		// elements, so a comment and an element covering the same lines keep the comment kind.
		if (!regions.containsKey(position)) {
			regions.put(position, kind);
		}
	}
}
