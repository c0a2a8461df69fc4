/*
 * Static helpers for SWT and JFace code. They build zero-margin layouts, a darkened background
 * color with a labelled separator, table height hints and error dialogs posted to the UI thread,
 * and they check for or dispatch to the display thread. They also select a model text range in the
 * QML editor. No state is kept between calls. To select a range, the code goes from the model
 * context to its editor, opening one if asked, and expands folded regions before it selects and
 * reveals the range.
 */
package com.brarovia.tad.tools.qml.core.util;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLEditor;
import com.brarovia.tad.tools.qml.core.internal.model.DefaultMasterModelController;
import com.brarovia.tad.tools.qml.core.model.SemanticModelUtils;
import com.brarovia.tad.tools.qml.parser.TextRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.projection.ProjectionAnnotation;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class SWTUtil {
	public static IWorkbenchPage getActivePage(IWorkbench wb) {
		IWorkbenchWindow activeWorkbenchWindow = wb.getActiveWorkbenchWindow();
		return activeWorkbenchWindow.getActivePage();
	}

	public static GridLayout createGridLayoutNoMargin(int numColumn,
			boolean makeColumnsEqualWidth) {
		GridLayout gl = new GridLayout(numColumn, makeColumnsEqualWidth);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		return gl;
	}

	public static GridLayout createGridLayoutNoMarginNoSpacing(int numColumn,
			boolean makeColumnsEqualWidth) {
		GridLayout gl = createGridLayoutNoMargin(numColumn,
				makeColumnsEqualWidth);
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		return gl;
	}

	public static RowLayout createRowLayoutNoMargin() {
		RowLayout rl = new RowLayout();
		rl.marginBottom = 0;
		rl.marginLeft = 0;
		rl.marginRight = 0;
		rl.marginTop = 0;
		return rl;
	}

	/**
	 * Returns a system color owned by the display, so callers must not dispose it.
	 */
	public static Color getFadedTextColor(Control ctrl) {
		return ctrl.getDisplay().getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW);
	}

	/**
	 * Can be called from any thread. The display comes from the active workbench window's shell,
	 * then from the calling thread, then from the default display, and the dialog opens later on
	 * that display's thread.
	 */
	public static void showAsyncErrorMessage(final String errorMessage) {
		Display display = null;
		IWorkbenchWindow activeWorkbenchWindow = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		if (activeWorkbenchWindow != null) {
			Shell shell = activeWorkbenchWindow.getShell();
			if (shell != null) {
				display = shell.getDisplay();
			}
		}
		if (display == null) {
			display = Display.getCurrent();
		}
		if (display == null) {
			display = Display.getDefault();
		}
		final Display finalDisplay = display;
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				MessageDialog.openError(finalDisplay.getActiveShell(), "Error",
						errorMessage);
			}
		});
	}

	/**
	 * Replaces the parent's layout and layout data; the GridData spans two columns and assumes the
	 * parent's own parent uses a GridLayout.
	 */
	public static Control createLabelSeparator(Composite parent, int colSpan,
			String labelText) {
		GridLayout gl = new GridLayout(2, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginHeight = 3;
		gl.marginWidth = 3;
		parent.setLayout(gl);
		parent.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 2,
				1));

		Label label = new Label(parent, SWT.NONE);
		label.setText(labelText);

		// The color and font made here belong to this separator and are released by the dispose
		// listener on the parent.
		final Color bg = createDarkenedWidgetBgColor();
		label.setBackground(bg);
		FontData fd = label.getFont().getFontData()[0];
		fd.setHeight(10);
		final Font labelFont = new Font(parent.getDisplay(), fd);
		label.setFont(labelFont);

		parent.setBackground(bg);
		parent.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				if (!bg.isDisposed()) {
					bg.dispose();
				}
				if (!labelFont.isDisposed()) {
					labelFont.dispose();
				}
			}
		});

		return label;
	}

	/**
	 * Computes the height for visibleItemCount rows plus the header. For example, item height 18,
	 * 5 rows, header 20 and 1-pixel grid lines give 18*5 + 20 + 1*4 = 114. The font swap comes
	 * first because item height depends on the font.
	 */
	public static int getTableHeightHint(Table table, int visibleItemCount) {
		if (table.getFont().equals(JFaceResources.getDefaultFont()))
			table.setFont(JFaceResources.getDialogFont());
		int result = table.getItemHeight() * visibleItemCount
				+ table.getHeaderHeight();
		if (table.getLinesVisible())
			result += table.getGridLineWidth() * (visibleItemCount - 1);
		return result;
	}

	public static void assertDisplayThread() {
		// Checks against the default display's thread, not a given control's, and throws
		// IllegalStateException on any other thread.
		Display display = Display.getDefault();
		Thread displayThread = display.getThread();
		Thread currentThread = Thread.currentThread();
		if (!currentThread.equals(displayThread)) {
			throw new IllegalStateException(
					"Invalid thread for write-access. Is: " + currentThread
							+ ", Should be: " + displayThread);
		}
	}

	/**
	 * Run the given runnable in the display thread of the control. If the
	 * current thread is already the display thread of the control, the
	 * runnable is run immediately; otherwise it is run asynchronously.
	 */
	public static void runOnDisplayThreadOf(Control ctrl, Runnable action) {
		// Without a control or display the action is silently dropped.
		if (ctrl == null) {
			return;
		}
		Display ctrlDisplay = ctrl.getDisplay();
		if (ctrlDisplay == null) {
			return;
		}

		Display currentDisplay = Display.getCurrent();
		// Display.getCurrent() is null on threads owning no display, so those calls go through
		// asyncExec; a synchronous run has finished before this returns.
		if (currentDisplay != null
				&& ctrlDisplay.getThread().equals(currentDisplay.getThread())) {
			action.run();
		} else {
			ctrlDisplay.asyncExec(action);
		}
	}

	public static TextRange getActualTextSelectionRange(
			DefaultMasterModelController.IQMLEditor xmlEditor) {
		assertDisplayThread();

		ISourceViewer textViewer = xmlEditor.getTextViewer();
		// The widget's selection is offset x and length y in widget coordinates, which skip folded
		// text; only the offset is mapped back to the document. So x=40, y=5 gives length 5 at the
		// unfolded offset of 40, and y=0 gives null.
		Point selectionRange = textViewer != null ? textViewer.getTextWidget().getSelectionRange()
				: null;
		return selectionRange == null || selectionRange.y == 0	? null
						: TextRange.forOffsetLength(SemanticModelUtils
								.getUnfoldedOffset(textViewer, selectionRange.x),
								selectionRange.y);
	}

	public static Display getDisplay() {
		Display current = Display.getCurrent();
		if (current == null) {
			return Display.getDefault();
		}
		return current;
	}

	public static void selectInTextViewer(
			IQMLModelContext modelContext,
			TextRange textRangeInModel, boolean focusOnEditor) {
		DefaultMasterModelController.IQMLEditor qmlEditor = QMLEditor.getEditorFor(modelContext);
		if (qmlEditor == null) {
			// Without an open editor nothing happens unless focus was asked for; in that case the
			// input's workspace file is opened with the QML editor and activated.
			if (!focusOnEditor) {
				return;
			}
			IWorkbench wb = null;
			IWorkbenchPage activePage = null;
			IEditorPart part = null;
			try {
				// PlatformUI.getWorkbench() throws IllegalStateException when the workbench is not
				// running; that error and a failed open both end the call without selecting.
				wb = PlatformUI.getWorkbench();
				activePage = wb.getActiveWorkbenchWindow().getActivePage();
				part = IDE.openEditor(
						activePage,
						modelContext.getInputFile().getWorkspaceFile(),
						"com.brarovia.tad.tools.qml.core.internal.editor.QMLEditor",
						true);
				if (part instanceof DefaultMasterModelController.IQMLEditor) {
					qmlEditor = (DefaultMasterModelController.IQMLEditor) part;
				} else {
					return;
				}
			} catch (IllegalStateException ex) {
				return;
			} catch (PartInitException e) {
				return;
			}
		}

		selectInTextViewer(qmlEditor, textRangeInModel);
	}

	public static void selectInTextViewer(
			DefaultMasterModelController.IQMLEditor xmlEditor,
			TextRange textRangeInModel) {
		if (textRangeInModel != null) {
			ISourceViewer textViewer = xmlEditor.getTextViewer();
			if (textViewer != null) {
				int offset = textRangeInModel.getOffset();
				int length = textRangeInModel.getLength();

				// Folds over the range are expanded first so the selection and reveal land on
				// visible text.
				expandAnnotations(textViewer, offset, length);

				// A negative length anchors the selection at its end with the caret at its start:
				// offset 10, length 4 gives (14, -4), selecting 10 to 14 with the caret at 10.
				textViewer.setSelectedRange(offset + length, -length);
				textViewer.revealRange(offset, length);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void expandAnnotations(ISourceViewer sourceViewer,
			int offset, int length) {
		ProjectionViewer pv = (ProjectionViewer) sourceViewer;
		if (pv == null || !pv.isProjectionMode()) {
			return;
		}

		List<ProjectionAnnotation> modifiedAnnotations = new ArrayList<ProjectionAnnotation>();
		ProjectionAnnotationModel projectionAnnotationModel = pv
				.getProjectionAnnotationModel();
		// Both true flags include annotations starting before or ending after the range, so any
		// fold overlapping it is found.
		Iterator<ProjectionAnnotation> annotationIterator = (Iterator) projectionAnnotationModel
				.getAnnotationIterator(offset, length, true, true);
		while (annotationIterator.hasNext()) {
			ProjectionAnnotation pa = annotationIterator.next();
			pa.markExpanded();
			modifiedAnnotations.add(pa);
		}

		// Nothing is deleted or added; the expanded annotations are reported as modified so the
		// viewer unfolds them.
		projectionAnnotationModel.modifyAnnotations(
				new ProjectionAnnotation[0],
				Collections.EMPTY_MAP,
				modifiedAnnotations.toArray(new ProjectionAnnotation[0]));
	}

	public static Color createDarkenedWidgetBgColor() {
		Display display = getDisplay();
		RGB widgetBgNormal = display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND)
				.getRGB();
		// Brightness drops by 10 percent with hue and saturation kept, so 0.8 becomes 0.72. The
		// returned Color is new and the caller must dispose it.
		float[] hsb = widgetBgNormal.getHSB();
		RGB widgetBgDarker = new RGB(hsb[0], hsb[1], hsb[2] * 0.9f);
		return new Color(display, widgetBgDarker);
	}

	public static void disposeAllChildren(Composite composite) {
		// A null or disposed composite is ignored, and the composite itself is kept.
		if (composite != null && !composite.isDisposed()) {
			Control[] children = composite.getChildren();
			if (children != null) {
				for (Control child : children) {
					child.dispose();
				}
			}
		}
	}
}
