package com.brarovia.tad.tools.qml.core.internal.model;

import com.brarovia.tad.tools.qml.core.IInputFile;
import com.brarovia.tad.tools.qml.core.IQMLDocumentProvider;
import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.editor.TextSnapshot;
import com.brarovia.tad.tools.qml.core.internal.editor.marker.IProblemRequestor;
import com.brarovia.tad.tools.qml.core.internal.editor.marker.IQMLAnnotation;
import com.brarovia.tad.tools.qml.core.internal.editor.marker.IQMLProblem;
import com.brarovia.tad.tools.qml.core.internal.editor.marker.QMLMarkerAnnotation;
import com.brarovia.tad.tools.qml.parser.TextRange;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.DefaultLineTracker;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ILineTracker;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationModelEvent;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelListener;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.MarkerAnnotation;
import org.eclipse.ui.texteditor.ResourceMarkerAnnotationModel;

/**
 * The document provider of the QML editors and the shared {@link IQMLDocumentProvider}. Documents
 * come from file buffers; an element may be an editor input, a workspace file, a local file or an
 * {@link IInputFile}, and all of them that stand for the same file share one document and one model
 * context. A model context lives while its element is connected and is disposed with the last
 * disconnect. Workspace files get an annotation model that takes the editor's reconciled problems
 * as {@link ProblemAnnotation}s, hiding the builder's markers at the same place.
 */
public class QMLDocumentProvider extends TextFileDocumentProvider implements IQMLDocumentProvider {

	/**
	 * Created on first call to getInstance, under the class lock.
	 */
	private static QMLDocumentProvider instance;

	/** Model contexts and connection counts, by canonical element. */
	private final Map<Object, MasterModel> contexts = new HashMap<Object, MasterModel>();
	/**
	 * Number of open connects per canonical input. An entry exists only while its count is at
	 * least 1.
	 */
	private final Map<Object, Integer> connections = new HashMap<Object, Integer>();

	private final ListenerList<IAnnotationModelListener> globalListeners = new ListenerList<IAnnotationModelListener>();
	/**
	 * The one listener every annotation model of this provider gets. It resends each change to all
	 * global listeners.
	 */
	private final IAnnotationModelListener globalForwarder = new IAnnotationModelListener() {
		public void modelChanged(IAnnotationModel model) {
			for (IAnnotationModelListener listener : globalListeners) {
				listener.modelChanged(model);
			}
		}
	};

	public static synchronized QMLDocumentProvider getInstance() {
		if (instance == null) {
			instance = new QMLDocumentProvider();
		}
		return instance;
	}

	/**
	 * The editor input that stands for an element: file inputs for workspace files, file store
	 * inputs for other local files; other elements stand for themselves.
	 */
	private static Object toInput(Object element) {
		if (element instanceof IInputFile) {
			IEditorInput input = ((IInputFile) element).getEditorInput();
			// An input file without an editor input stands for itself.
			return input != null ? input : element;
		}
		if (element instanceof IFile) {
			return new FileEditorInput((IFile) element);
		}
		if (element instanceof File) {
			Path path = new Path(((File) element).getAbsolutePath());
			// A local file inside the workspace becomes a workspace file input, so it gets the
			// same key, document and context as the IFile for that file.
			IFile file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(path);
			return file != null ? new FileEditorInput(file) : new FileStoreEditorInput(EFS.getLocalFileSystem().getStore(path));
		}
		return element;
	}

	@Override
	public void connect(Object element) throws CoreException {
		Object input = toInput(element);
		// The file buffer is connected first. If that throws, the count is not raised.
		super.connect(input);
		synchronized (contexts) {
			Integer count = connections.get(input);
			connections.put(input, count == null ? 1 : count + 1);
		}
	}

	@Override
	public void disconnect(Object element) {
		Object input = toInput(element);
		MasterModel disposed = null;
		synchronized (contexts) {
			Integer count = connections.get(input);
			// The last disconnect removes the context, and so does a disconnect with no matching
			// connect.
			if (count != null && count > 1) {
				connections.put(input, count - 1);
			} else {
				connections.remove(input);
				disposed = contexts.remove(input);
			}
		}
		// Disposed outside the lock, so disposing never runs while other threads wait on the maps.
		if (disposed != null) {
			disposed.dispose();
		}
		super.disconnect(input);
	}

	@Override
	public IDocument getDocument(Object element) {
		Object input = toInput(element);
		IDocument document = super.getDocument(input);
		if (document == null && input instanceof DocumentInputFile) {
			// a document that belongs to no file, such as the colouring preview
			document = (IDocument) ((DocumentInputFile) input).getAdapter(IDocument.class);
		}
		return document;
	}

	public IQMLModelContext getQMLModelContext(IEditorInput editorInput) {
		if (editorInput == null) {
			return null;
		}
		if (editorInput instanceof IInputFile) {
			return getQMLModelContext((IInputFile) editorInput);
		}
		if (editorInput instanceof IFileEditorInput) {
			return getQMLModelContext(new ResourceInputFile(((IFileEditorInput) editorInput).getFile()));
		}
		return getQMLModelContext(new EditorInputFile(editorInput));
	}

	public IQMLModelContext getQMLModelContext(IFile file) {
		return file != null ? getQMLModelContext(new ResourceInputFile(file)) : null;
	}

	public IQMLModelContext getQMLModelContext(File file) {
		if (file == null) {
			return null;
		}
		Object input = toInput(file);
		return getQMLModelContext(input instanceof IFileEditorInput
				? new ResourceInputFile(((IFileEditorInput) input).getFile()) : new FileStoreInputFile(file));
	}

	/**
	 * The context of the file, created on first request with the text of its document.
	 */
	public IQMLModelContext getQMLModelContext(IInputFile inputFile) {
		if (inputFile == null) {
			return null;
		}
		// Keyed by the canonical input, so an IFile, a File and an editor input for one file find
		// the same context.
		Object input = toInput(inputFile);
		synchronized (contexts) {
			MasterModel context = contexts.get(input);
			if (context != null) {
				return context;
			}
		}

		// Built outside the lock because reading the document can take time. Two threads may build
		// one each; only the first one stored is kept.
		DefaultMasterModelController controller = new DefaultMasterModelController(inputFile);
		String text = null;
		try {
			// The buffer is held only long enough to read the text. The connection count is not
			// raised, so a context made without connect lives until the next disconnect of its
			// element or shutdown.
			super.connect(input);
			try {
				IDocument document = getDocument(input);
				text = document != null ? document.get() : null;
			} finally {
				super.disconnect(input);
			}
		} catch (CoreException e) {
			// no readable document: the model starts empty
		}
		// The text is null when there is no document or the connect failed.
		controller.setLastTextSnapshot(new TextSnapshot(text, TextRange.EMPTY));
		MasterModel created = new MasterModel(controller);

		synchronized (contexts) {
			MasterModel context = contexts.get(input);
			if (context == null) {
				contexts.put(input, created);
				return created;
			}
		}
		// another thread created it meanwhile
		created.dispose();
		// The stored context is found on the retry.
		return getQMLModelContext(inputFile);
	}

	/**
	 * Disposes every model context.
	 */
	public void shutdown() {
		List<MasterModel> all;
		synchronized (contexts) {
			// Copied and cleared under the lock, disposed outside it. Connection counts are left
			// as they are.
			all = new ArrayList<MasterModel>(contexts.values());
			contexts.clear();
		}
		for (MasterModel context : all) {
			context.dispose();
		}
	}

	public void saveDocumentContent(IProgressMonitor monitor, Object element, IDocument document, boolean overwrite)
			throws CoreException {
		// Saved under the canonical input, the same key connect used.
		saveDocument(monitor, toInput(element), document, overwrite);
	}

	public ILineTracker createLineTracker(Object element) {
		return new DefaultLineTracker();
	}

	public void addGlobalAnnotationModelListener(IAnnotationModelListener listener) {
		globalListeners.add(listener);
	}

	public void removeGlobalAnnotationModelListener(IAnnotationModelListener listener) {
		globalListeners.remove(listener);
	}

	@Override
	protected IAnnotationModel createAnnotationModel(IFile file) {
		QMLAnnotationModel model = new QMLAnnotationModel(file);
		model.addAnnotationModelListener(globalForwarder);
		return model;
	}

	/**
	 * The annotation of a problem found while reconciling an editor.
	 */
	public static class ProblemAnnotation extends Annotation implements IQMLAnnotation {

		private final IQMLProblem problem;
		private final Object documentInput;
		private final List<IQMLAnnotation> overlaid = new ArrayList<IQMLAnnotation>();

		public ProblemAnnotation(IQMLProblem problem, Object documentInput) {
			// The type comes from the problem: error first, then warning, otherwise info. The
			// annotation is not persistent.
			super(problem.isError() ? ERROR_ANNOTATION_TYPE
					: problem.isWarning() ? WARNING_ANNOTATION_TYPE : INFO_ANNOTATION_TYPE, false, problem.getMessage());
			this.problem = problem;
			this.documentInput = documentInput;
		}

		public IQMLProblem getProblem() {
			return problem;
		}

		/** @return the text the problem is about, such as the unknown identifier */
		public String getSource() {
			return problem.getElement();
		}

		public Object getDocumentInput() {
			return documentInput;
		}

		public boolean hasOverlay() {
			return false;
		}

		public IQMLAnnotation getOverlay() {
			return null;
		}

		public Iterator<IQMLAnnotation> getOverlaidIterator() {
			// Iterates a copy, so callers may add or remove overlaid annotations while iterating.
			return new ArrayList<IQMLAnnotation>(overlaid).iterator();
		}

		public void addOverlaid(IQMLAnnotation annotation) {
			overlaid.add(annotation);
		}

		public void removeOverlaid(IQMLAnnotation annotation) {
			overlaid.remove(annotation);
		}

		/**
		 * Info problems do not count as problems.
		 */
		public boolean isProblem() {
			return problem.isError() || problem.isWarning();
		}

		public String getMarkerType() {
			return QML_PROBLEM_MARKER;
		}

		public int getId() {
			return problem.getProblemId();
		}
	}

	/**
	 * Marker annotation model of a workspace QML file that also takes reported problems.
	 */
	private static class QMLAnnotationModel extends ResourceMarkerAnnotationModel implements IProblemRequestor {

		private final Object documentInput;
		/**
		 * Null outside a report. Problems accepted then are dropped.
		 */
		private List<IQMLProblem> reported;
		/**
		 * The annotations of the last finished report. The next report replaces them all together.
		 */
		private List<ProblemAnnotation> current = new ArrayList<ProblemAnnotation>();

		QMLAnnotationModel(IFile file) {
			super(file);
			documentInput = new FileEditorInput(file);
		}

		@Override
		protected MarkerAnnotation createMarkerAnnotation(IMarker marker) {
			return QMLMarkerAnnotation.isQMLAnnotation(marker) ? new QMLMarkerAnnotation(marker) : super.createMarkerAnnotation(marker);
		}

		public boolean isActive() {
			return true;
		}

		public synchronized void beginReporting() {
			reported = new ArrayList<IQMLProblem>();
		}

		public synchronized void acceptProblem(IQMLProblem problem) {
			if (reported != null) {
				reported.add(problem);
			}
		}

		/**
		 * Replaces the problems of the last report by the new ones, and hides the QML markers that
		 * stand at the place of a new problem.
		 */
		public void endReporting() {
			List<IQMLProblem> problems;
			// The report is taken under the lock and the rest runs outside it, so a new
			// beginReporting can start meanwhile.
			synchronized (this) {
				problems = reported;
				reported = null;
			}
			// An end without a begin, or a second end, changes nothing.
			if (problems == null) {
				return;
			}
			Map<Annotation, Position> added = new HashMap<Annotation, Position>();
			List<ProblemAnnotation> next = new ArrayList<ProblemAnnotation>();
			for (IQMLProblem problem : problems) {
				// A negative start becomes 0, and an end before the start gives length 0. For
				// example, start -3 and end 5 give offset 0, length 5.
				int start = Math.max(problem.getStartPos(), 0);
				ProblemAnnotation annotation = new ProblemAnnotation(problem, documentInput);
				added.put(annotation, new Position(start, Math.max(problem.getEndPos() - start, 0)));
				next.add(annotation);
			}
			// Markers overlaid by the old problems are shown again. Every overlaid entry must be a
			// QMLMarkerAnnotation, or the cast fails.
			for (ProblemAnnotation old : current) {
				for (Iterator<IQMLAnnotation> it = old.getOverlaidIterator(); it.hasNext();) {
					((QMLMarkerAnnotation) it.next()).setOverlay(null);
				}
			}
			// All old problem annotations are removed and the new ones added in one change.
			replaceAnnotations(current.toArray(new Annotation[current.size()]), added);
			current = next;

			// A QML marker annotation is hidden by a new problem only when both have the same
			// offset and length. When several problems share a place, the first found in map order
			// wins.
			for (Iterator<Annotation> it = getAnnotationIterator(); it.hasNext();) {
				Annotation annotation = it.next();
				if (annotation instanceof QMLMarkerAnnotation) {
					Position position = getPosition(annotation);
					for (Map.Entry<Annotation, Position> entry : added.entrySet()) {
						if (entry.getValue().equals(position)) {
							((QMLMarkerAnnotation) annotation).setOverlay((IQMLAnnotation) entry.getKey());
							break;
						}
					}
				}
			}
			fireModelChanged(new AnnotationModelEvent(this, true));
		}
	}
}
