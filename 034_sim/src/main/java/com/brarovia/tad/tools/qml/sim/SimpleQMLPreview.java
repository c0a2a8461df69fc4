/*
 * Shows a read-only QML preview by copying the editor's text into a hidden temporary
 * `.preview-…qml~` file under the project's assets folder and pointing a CsCanvas at that file's
 * asset URI. The constructor registers this object for text-model changes and its
 * CanvasAccessorDelegate for workspace resource changes. Each model change writes the file and
 * reloads the canvas, or records the problem in lastError, which updateWarningSign later shows on
 * the UI thread. The canvas exists only while the editor is visible: it is built on show and
 * disposed on hide, and the scroll origin and active tool are saved so they can be restored on the
 * next show. Tool-client operations that would edit or query the model throw, because the view is
 * read-only.
 */
package com.brarovia.tad.tools.qml.sim;

import com.alrarix.tools.bbt.core.device.IDeviceDescriptor;
import com.brarovia.tad.tools.qml.core.DeviceListAccessor;
import com.brarovia.tad.tools.qml.core.IInputFile;
import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.IVisualEditorDisplay;
import com.brarovia.tad.tools.qml.core.QMLNature;
import com.brarovia.tad.tools.qml.core.model.IFlag;
import com.brarovia.tad.tools.qml.core.model.IModelChangeEvent;
import com.brarovia.tad.tools.qml.core.model.IModelListener;
import com.brarovia.tad.tools.qml.core.model.ModelNotifier;
import com.brarovia.tad.tools.qml.core.uia.AssetResolver;
import com.brarovia.tad.tools.qml.core.uia.UIAdaptability;
import com.brarovia.tad.tools.qml.core.util.SDKInfo;
import com.brarovia.tad.tools.qml.sim.geom.Rectangle;
import com.brarovia.tad.tools.qml.sim.internal.CanvasAccessor;
import com.brarovia.tad.tools.qml.sim.internal.CanvasListener;
import com.brarovia.tad.tools.qml.sim.internal.InteractiveTool;
import com.brarovia.tad.tools.qml.sim.internal.ModelWriter;
import com.brarovia.tad.tools.qml.sim.internal.SelectionTool;
import com.brarovia.tad.tools.qml.sim.internal.SimpleToolContext;
import com.brarovia.tad.tools.qml.sim.internal.ToolClient;
import com.brarovia.tad.tools.qml.sim.internal.ToolClientObserver;
import com.brarovia.tad.tools.qml.sim.internal.bridge.IViewManager;
import com.brarovia.tad.tools.qml.sim.internal.command.ToolbarCreator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * Provides displaying surrounding (and with greatly reduced functionality) for the CsCanvas
 * class that is using when displaying QML preview/WYSIWYG window in qml editor.
 * 
 * <p>This class taps into the notification mechanism provided by QMLModelContext to receive
 * entire qml file when it arrives and then writes its content into temporary file in
 * the same directory as current opened file. That file is then used as qmlFile attribute
 * of CsCanvas.</p>
 * 
 * @see CsCanvas
 *
 */
@SuppressWarnings("restriction")
public class SimpleQMLPreview extends AbstractVisualEditor
implements IModelListener, Listener {
	/**
	 * Copy-on-write list, so observers may add or remove themselves while fireToolChanged or
	 * fireToolChangeRequested is iterating over it.
	 */
	protected final List<ToolClientObserver> observers = new CopyOnWriteArrayList<ToolClientObserver>();
	/**
	 * Matches the names that createTemporaryFile produces, which are ".preview-" followed by a
	 * generated part and "qml~". The single shared Matcher keeps state, so it must be given new
	 * input with reset(input) before each match and is not for concurrent use.
	 */
	static final Matcher temporaryFileMatcher = Pattern.compile("^\\.preview-.*qml~$").matcher("");
	/**
	 * Volatile because it is assigned on the UI thread in createDisplay and read by modelChanged
	 * on the model-notification thread. It is null if creation failed and after dispose.
	 */
	private volatile File previewFile;
	/**
	 * Set to true on normal setup, on the too-many-previews path and in onException. It stays
	 * false when setup fails with NotInProjectException or any other error.
	 */
	private final AtomicBoolean available = new AtomicBoolean(false);
	private CanvasAccessor canvasAccessor;
	/**
	 * Kept while the canvas is removed, so that the same tool can be enabled again on the
	 * recreated canvas.
	 */
	private InteractiveTool lastActiveTool;
	private SimpleToolContext toolContext;
	private NonSelectionDeferredNotifier notifier;
	/**
	 * Null means the last render succeeded, and isValid depends only on this. It is shared between
	 * the model thread and UI runnables, hence the atomic reference.
	 */
	private final AtomicReference<Exception> lastError = new AtomicReference<Exception>();
	/**
	 * Created once and reused, so that repeated parse-error events store the same Exception
	 * instance.
	 */
	private Exception localException;
	private WarningLabel warningSign;
	private final Composite parent;
	/**
	 * Canvas origin saved by removeCanvasView and restored through setScrollableOrigin after the
	 * canvas is recreated.
	 */
	private Point lastLZ;
	/**
	 * Asset URI of the temporary file. modelChanged passes it to canvas.setQmlFile on each
	 * successful write.
	 */
	private URI assetURI;
	/**
	 * Decides whether resourceChanged purges the canvas asset cache before reloading (R10 and
	 * later).
	 */
	private SDKInfo.Flavor sdkFlavor;

	/**
	 * Order matters here. The device is set before the tool context is built, and the delegate is
	 * created with no canvas before the notifier that wraps it. createDisplay casts the delegate
	 * to a StatusListener, so it must run after the delegate exists. The initial event is sent
	 * only to this object so that the first render happens without waiting for an edit.
	 */
	public SimpleQMLPreview(Composite parent,IQMLModelContext context) {
		super(parent,context);
		this.parent = parent;
		final IDeviceDescriptor targetDevice = DeviceListAccessor.get().getTargetDevice(context.getInputFile().getProject());
		setDevice(targetDevice, targetDevice.getOrientation());
		toolContext = new SimpleToolContext(this);
		canvasAccessor = new CanvasAccessorDelegate(null,this);
		notifier = new NonSelectionDeferredNotifier((CanvasAccessorDelegate)canvasAccessor);
		createDisplay(parent);
		context.setListener(this,new IFlag[] { context.getTextFlag() });
		// Fires a synthetic change at this listener alone, which sets the initial error state and
		// warning label. modelChanged() returns early while no canvas exists.
		notifier.fireEvent(new InternalModelChangeEvent(context), Collections.<IModelListener>singleton(this));
		// The delegate is unregistered again in dispose.
		Activator.getDefault().addResourceMonitor((ResourceMonitor) canvasAccessor);
	}

	/**
	 * Builds a single zero-margin column: the warning label on top, with the canvas appended below
	 * it later by createCanvasView. The temporary preview file is also created here.
	 */
	private void createDisplay(Composite parent) {
		final GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginHeight =0;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		parent.setLayout(layout);
		try {
			warningSign = new WarningLabel();
			final Composite label = warningSign.createLabel(parent);
			GridData g = new GridData(SWT.FILL,SWT.TOP,true,false);
			label.setLayoutData(g);
			// Any failure here leaves previewFile null and skips the status-listener registration,
			// so renderingFinished is not forwarded to canvas listeners.
			previewFile = createTemporaryFile(context);
			addListener((IVisualEditorDisplay.StatusListener)canvasAccessor);
			available.set(true);
		} catch(final IndexOutOfBoundsException e) {
			available.set(true);
			/* so we had too many opened preview windows. let's complain with popup. */
			reportTooManyPreviews(e);
			warningSign.setStatus(null);
		} catch(final NotInProjectException e) {
			// Shows a blocking warning dialog. available stays false in this case.
			StatusManager.getManager().handle(new Status(Status.WARNING,"com.brarovia.tad.tools.qml.simulator",e.getMessage()),StatusManager.LOG|StatusManager.SHOW|StatusManager.BLOCK);
		} catch (final Throwable e) {
			/* this is rather bad but shouldn't be deal breaker.. */
			reportCanvasViewCreationError(e);
		}
		// Registers the parent as a drop target that allows no drop operations.
		new DropTarget(parent,DND.DROP_NONE);
	}

	/**
	 * @param t
	 */
	@SuppressWarnings("synthetic-access")
	private void reportCanvasViewCreationError(final Throwable t) {
		// failureAlreadyReported limits the dialog to the first failure for as long as the flag
		// stays set. Later failures reach the user only through the warning label.
		if(!failureAlreadyReported) {
			failureAlreadyReported = true;
			StatusManager.getManager().handle(new Status(Status.WARNING,"com.brarovia.tad.tools.qml.simulator","The QML preview is not available.",t),StatusManager.LOG|StatusManager.SHOW|StatusManager.BLOCK);
		}
	}

	/**
	 * Must run on the UI thread. It can throw NotInProjectException from contextToAssetsPath
	 * before any widget is created. On success the delegate receives the new canvas, and the
	 * parent relayouts it.
	 */
	private void createCanvasView(final Composite parent) throws Throwable {
		checkEDT();
		this.canvas = CsCanvas.create(parent,contextToAssetsPath(context),this);
		canvas.setLayoutData(new GridData(GridData.FILL_BOTH));
		((CanvasAccessorDelegate)canvasAccessor).setCanvas(canvas);
		parent.changed(new Control[] { canvas });
		lastError.set(null);
	}

	/**
	 * The canvas field and the delegate's reference are cleared before disposal, so code that
	 * checks for null never reaches a disposed widget. The origin is saved for the next
	 * createCanvasView.
	 */
	private void removeCanvasView() {
		checkEDT();
		if (canvas != null && !canvas.isDisposed()) {
			lastLZ = canvas.getOrigin();
			final CsCanvas csCanvas = canvas;
			canvas = null;
			((CanvasAccessorDelegate)canvasAccessor).setCanvas(null);
			parent.changed(new Control[] { csCanvas });
			CsCanvas.dispose(csCanvas);
		}
	}

	/**
	 * Returns the absolute assets folder of the input file's project, with a trailing slash added
	 * when missing. For example, a project at /ws/app gives "/ws/app/assets/". It throws
	 * NotInProjectException when the file has no project.
	 */
	private String contextToAssetsPath(final IQMLModelContext context) {
		final IProject project = context.getInputFile().getProject();
		if(project == null) {
			throw new NotInProjectException("Opening file does not belong to any opened project in workspace. Disabling QML Preview.");
		}
		final File projectRoot = project.getLocation().toFile();
		final File assetsRoot = new File(projectRoot,"assets");
		String assetsPath = assetsRoot.getAbsolutePath();
		if(!assetsPath.endsWith("/")) {
			assetsPath = assetsPath + "/";
		}
		return assetsPath;
	}

	/**
	 * Maps the edited file to its asset URI, appends that URI's path to the project's assets
	 * folder and drops the file name. For example, a URI path "ui/main.qml" gives
	 * <project>/assets/ui. The directory is created if it is missing.
	 */
	private File createTemporaryDir(final IInputFile inputFile,final AssetResolver resolver) throws CoreException {
		final IFile editedFile = inputFile.getWorkspaceFile();
		final IProject project = inputFile.getProject();
		final URI editedFileURI = resolver.getAssetURI(editedFile);
		final IPath tempDirFullPath = project.getLocation().append("assets").append(editedFileURI.getPath()).removeLastSegments(1);
		final File tempDir = tempDirFullPath.toFile();
		if(!tempDir.exists()) {
			tempDir.mkdirs();
		}
		return tempDir;
	}

	/**
	 * Creates the hidden copy in the assets directory that mirrors the edited file's location, so
	 * the canvas loads it from the same place as the real file. It also computes the copy's asset
	 * URI and the SDK flavor, and replaces the device set in the constructor with the resolver's
	 * best match for the file's selectors.
	 */
	private File createTemporaryFile(final IQMLModelContext context) throws Exception {
		final IInputFile inputFile = context.getInputFile();
		final IProject project = inputFile.getProject();
		final AssetResolver resolver = UIAdaptability.get(project);
		final File tempDir = createTemporaryDir(inputFile,resolver);
		final File tempFile = File.createTempFile(".preview-", "qml~", tempDir);
		// Backup cleanup in case dispose is never reached. dispose deletes the file explicitly.
		tempFile.deleteOnExit();
		// Builds a project-relative path to the copy. For example, /ws/app/assets/ui/main.qml in
		// project /ws/app gives assets/ui/.preview-42qml~, which the resolver turns into assetURI.
		IPath filePath = inputFile.getAbsolutePath();
		filePath = filePath.makeRelativeTo(project.getLocation());
		filePath = filePath.removeLastSegments(1);
		filePath = filePath.append(tempFile.getName());
		device = resolver.findBestDevice(resolver.findSelectors(inputFile.getWorkspaceFile()));
		assetURI = resolver.getAssetURI(project.getFile(filePath));
		sdkFlavor = SDKInfo.get(project).getFlavor();
		return tempFile;
	}

	/*
	 * (non-Javadoc)
	 * @see com.brarovia.tad.tools.qml.sim.AbstractVisualEditor#dispose()
	 */
	@Override
	public void dispose() {
		// Removes the canvas first, while context and notifier still exist. Clearing listeners to
		// null makes later updateWarningSign runnables skip the status callbacks.
		removeCanvasView();
		Activator.getDefault().removeResourceMonitor((ResourceMonitor) canvasAccessor);
		if(notifier != null) {
			notifier.shutdown();
		}
		context.removeListener(this);
		if(previewFile != null) {
			previewFile.delete();
			previewFile = null;
		}
		if(listeners != null) {
			listeners.clear();
			listeners = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.brarovia.tad.tools.qml.sim.AbstractVisualEditor#isValid()
	 */
	@Override
	public boolean isValid() {
		// True exactly when no error is recorded, whether the error came from parsing, writing,
		// the canvas or the preview limit.
		if(lastError.get() == null) {
			return true;
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isAvailable() {
		checkEDT();
		return available.get();
	}

	public void populateToolbar(final ToolBarManager tbMan,final String location) {
		ToolbarCreator.populateToolbar(this, tbMan, location);
	}

	/**
	 * Runs off the UI thread, either from the notifier or inside a canvas-executed task. The text
	 * is read under readAccess and only when the parser reports no errors. Null or empty text
	 * returns without writing, which leaves the previous preview on screen. Otherwise the file is
	 * overwritten as UTF-8 and the canvas reloads it from assetURI.
	 */
	final void modelChanged() throws Exception {
		if(canvas == null) {
			/* this probably wont happen because it should be disposed automatically */
			return;
		}
		final String[] text = new String[1];
		context.readAccess(new Runnable(){
			@Override
			public void run() {
				if(context.getParserErrorList().isEmpty()) {
					text[0] = context.getText();
				}
			}});
		if(text[0] == null || text[0].isEmpty()) {
			/* ignoring the event */
			return;
		}
		// FileOutputStream truncates the file, so each write replaces the whole previous content.
		final Writer writer = new OutputStreamWriter(new FileOutputStream(previewFile),Charset.forName("UTF-8").newEncoder());
		try {
			if (text[0] != null) {
				writer.write(text[0]);
			}
		} finally {
			writer.close();
		}
		canvas.setQmlFile(assetURI);
	}

	@Override
	public void onException(final Throwable t) {
		available.set(true);
		lastError.set(new Exception(t));
		final Display d = getDisplay();
		if(d != null) {
			try {
				d.asyncExec(new Runnable(){
					@Override
					public void run() {
						reportCanvasViewCreationError(t);		
					}});
			}
			catch(final SWTException e)
			{
				e.printStackTrace();
			}
		}
	}

	public ModelNotifier getModelNotifier() {
		return notifier;
	}

	/*
	 * this is executed in a different thread than EDT what means that it cannot update the user interface.
	 * (non-Javadoc)
	 * @see com.brarovia.tad.tools.qml.core.model.IModelListener#modelChanged(com.brarovia.tad.tools.qml.core.model.IModelChangeEvent)
	 */
	@Override
	public void modelChanged(final IModelChangeEvent event) {
		// Parse errors store the shared localException without touching the file. A clean parse
		// rewrites the file and clears the error. Any exception is logged at FINE and stored. The
		// finally block refreshes the label in every case.
		try {
			if(event.getContext().getParserErrorList().isEmpty()) {
				modelChanged();
				lastError.set(null);
			}
			else {
				if(localException == null) {
					localException = new Exception("There are parsing errors in document.");
				}
				lastError.set(localException);
			}
		}
		catch(final Exception e) {
			Activator.logger.log(Level.FINE,e.getMessage(),e);
			lastError.set(e);
		}
		finally {
			updateWarningSign();
		}
	}

	/**
	 * Posts to the UI thread because label widgets and status listeners must be touched there.
	 * Listeners get 0 on success and -1 on error. The snapshot copy keeps iteration intact if a
	 * listener changes the list during its callback.
	 */
	private void updateWarningSign() {
		display.asyncExec(new Runnable(){

			@SuppressWarnings("synthetic-access")
			@Override
			public void run() {
				final Exception exception = lastError.get();
				if(listeners != null) {
					final List<IVisualEditorDisplay.StatusListener> list = new LinkedList<IVisualEditorDisplay.StatusListener>(listeners);
					for(final IVisualEditorDisplay.StatusListener l: list) {
						l.renderingFinished(exception == null?0:-1);	
					}
				}
				warningSign.setStatus(exception);
			}});
	}

	@Override
	public CanvasAccessor getCanvasAccessor() {
		return canvasAccessor;
	}

	@Override
	public void enableTool(InteractiveTool tool) {
		try {
			fireToolChangeRequested();
		} catch (final VetoToolException veto) {
			veto.printStackTrace();
			return;
		}
		InteractiveTool oldTool = lastActiveTool;
		if (lastActiveTool != null) {
			if (lastActiveTool.equals(tool)) {
				fireToolChanged(oldTool);
				return;
			}
			// Listeners are only attached or detached while a canvas exists. Tools enabled while
			// hidden are wired up on the next show, when the tool is re-enabled.
			if (lastActiveTool instanceof Listener && canvas != null) {
				Listener activeTool = (Listener) lastActiveTool;
				//deactivate tool
				int[] eventTypes = lastActiveTool.getEventTypes();
				for (int eventType : eventTypes) {
					canvas.removeListener(eventType, activeTool);
				}
			}
			lastActiveTool.deactivateTool();
			lastActiveTool = null;
		}
		try {
			tool.activateTool(toolContext);
			if (tool instanceof Listener && canvas != null) {
				Listener listener = (Listener) tool;
				for (int type : tool.getEventTypes()) {
					canvas.addListener(type, listener);
				}
			}
			lastActiveTool = tool;
			this.setFocus();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			fireToolChanged(oldTool);
		}
	}

	@Override
	public InteractiveTool getActiveTool() {
		if(this.lastActiveTool == null) {
			this.enableTool(SelectionTool.SELECTION);
		}
		return lastActiveTool;
	}

	private void fireToolChanged(InteractiveTool oldTool) {
		for (ToolClientObserver observer : observers) {
			observer.toolChanged(this, oldTool, this.lastActiveTool);
		}
	}

	private void fireToolChangeRequested() throws VetoToolException {
		// The first veto stops the loop, and the exception propagates to enableTool.
		for (ToolClientObserver observer : observers) {
			observer.canDeactivateTool(this, lastActiveTool);
		}
	}

	@Override
	public void addObserver(ToolClientObserver observer) {
		observers.add(observer);
	}

	@Override
	public void removeObserver(ToolClientObserver observer) {
		observers.remove(observer);
	}

	@Override
	public void execute(ToolSupportTask task) {
		// Rejected because this canvas is read-only. writeToModel, readModel and getViewManager
		// also throw.
		throw new IllegalStateException("Cannot perform interaction on read only canvas.");
	}

	@Override
	public <V, M> IViewManager<V, M> getViewManager() {
		throw new IllegalStateException("Cannot obtain view manager on read only view");
	}

	@Override
	public void writeToModel(String writerDescription, ModelWriter writer) {
		throw new IllegalStateException("Cannot write to model on read only view");
	}

	@Override
	public <V> V readModel(ToolClient.ModelReader<V> reader) {
		throw new IllegalStateException("Cannot read model.");
	}

	@Override
	public List<ToolSupportTask> getPostRenderTasks() {
		return Collections.<ToolSupportTask>emptyList();
	}

	/**
	 * No services are offered, so every lookup gets null.
	 */
	@Override
	public <T> T getService(Class<T> service) {
		return null;
	}

	@Override
	public boolean isInteractive() {
		return false;
	}

	public IFile getResource() {
		return context.getInputFile().getWorkspaceFile();
	}

	@Override
	@SuppressWarnings("synthetic-access")
	public void editorVisibilityChanged(final boolean visible) {
		checkEDT();
		if(visible) {
			if(canvas == null) {
				/* basically creation of QML canvas  */
				try {
					// May throw NotInProjectException, which the Throwable catch reports through
					// reportCanvasViewCreationError.
					createCanvasView(parent);
					updateCanvasDevice();
					final FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
						@SuppressWarnings("synthetic-access")
						@Override
						public Void call() throws Exception{
							try {
								modelChanged();
								lastError.set(null);
							}
							catch(final Exception e) {
								Activator.logger.log(Level.FINE,e.getMessage(),e);
								lastError.set(e);
								return null;
							} finally {
								updateWarningSign();
							}
							return null;
						}});
					canvas.execute(task);
					task.get();
					canvas.setSize(parent.getSize());
					canvas.layout();
					/* reactivate any tool that should be active */
					InteractiveTool tool = lastActiveTool;
					// Cleared first so that enableTool does not treat it as the current tool and
					// return early. Without this, its listeners would never be attached to the new
					// canvas.
					lastActiveTool = null;
					enableTool(tool);
					if(lastLZ != null) {
						/* this method is asynchronous so that make sure
						 * it does not get executed before canvas is set up.
						 */
					        final Point p = new Point(lastLZ.x,lastLZ.y);
						// Deferred so that the origin is applied after pending layout of the new
						// canvas.
						display.asyncExec(new Runnable(){
							@Override
							public void run() {
								setScrollableOrigin(p.x,p.y);
							}});
					}
				}
				catch(final IndexOutOfBoundsException e) {
					/* so we had too many opened preview windows. let's complain with popup. */
					reportTooManyPreviews(e);
				}
				catch (final Throwable t) {
					/* this is rather bad but shouldn't be deal breaker.. */
					reportCanvasViewCreationError(t);
				}
			}
		}
		else {
			removeCanvasView();
		}
	}

	@SuppressWarnings("synthetic-access")
	private void reportTooManyPreviews(final IndexOutOfBoundsException e) {
		StatusManager.getManager().handle(new Status(Status.INFO,"com.brarovia.tad.tools.qml.simulator",
			"We reached safe limit of opened QML preview windows. Please close some of them and try again.",e),StatusManager.LOG|StatusManager.SHOW);
		lastError.set(e);
		updateWarningSign();
	}

	/**
	 * Creates the canvas when the control is shown and removes it when it is hidden.
	 */
	@Override
	public void handleEvent(Event event) {
		switch(event.type) {
		// Builds the canvas the same way as editorVisibilityChanged(true): create it, push the
		// device state, load the text synchronously, size it, re-enable the tool and restore the
		// origin.
		case SWT.Show: {
			if(canvas == null) {
				/* basically creation of QML canvas  */
				try {
					createCanvasView(parent);
					updateCanvasDevice();
					final FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
						@SuppressWarnings("synthetic-access")
						@Override
						public Void call() throws Exception{
							try {
								modelChanged();
								lastError.set(null);
							}
							catch(final Exception e) {
								Activator.logger.log(Level.FINE,e.getMessage(),e);
								lastError.set(e);
								return null;
							} finally {
								updateWarningSign();
							}
							return null;
						}});
					canvas.execute(task);
					task.get();
					canvas.setSize(parent.getSize());
					canvas.layout();
					/* reactivate any tool that should be active */
					InteractiveTool tool = lastActiveTool;
					// Nulling the field makes enableTool re-attach the tool's listeners to the
					// newly created canvas.
					lastActiveTool = null;
					enableTool(tool);
					if(lastLZ != null) {
						/* this method is asynchronous so that make sure
						 * it does not get executed before canvas is set up.
						 */
					        final Point p = new Point(lastLZ.x,lastLZ.y);
						display.asyncExec(new Runnable(){
							@Override
							public void run() {
								setScrollableOrigin(p.x,p.y);
							}});
					}
				}
				catch(final IndexOutOfBoundsException e) {
					/* so we had too many opened preview windows. let's complain with popup. */
					reportTooManyPreviews(e);
				}
				catch (final Throwable t) {
					/* this is rather bad but shouldn't be deal breaker.. */
					reportCanvasViewCreationError(t);
				}
			}
		}
		break;
		// Disposes the canvas while hidden. Its origin is saved for the next show.
		case SWT.Hide: {
			if(canvas != null) {
				removeCanvasView();
			}
		}
		break;
		}
	}

	/**
	 * Gives tools access to zoom, device, geometry and repaint through the preview. It holds its
	 * own canvas reference, which is null while the preview is hidden, and in that state the
	 * geometry methods return ZERO or the input point unchanged, and repaint calls do nothing. It
	 * also acts as the status listener that relays render results and as the resource monitor that
	 * reloads on asset changes.
	 */
	static class CanvasAccessorDelegate implements CanvasAccessor, IVisualEditorDisplay.StatusListener, ResourceMonitor {
		private CsCanvas canvas;
		final SimpleQMLPreview preview;
		private List<CanvasListener> listeners = new CopyOnWriteArrayList<CanvasListener>();
		private float zoom = 1.0f;

		CanvasAccessorDelegate(final CsCanvas canvas,final SimpleQMLPreview preview) {
			this.canvas = canvas;
			this.preview = preview;
		}

		void setCanvas(CsCanvas canvas) {
			this.canvas = canvas;
		}

		@Override
		public void setZoomFactor(float zoom) {
			this.preview.checkEDT();
			float oldZoom = this.getZoomFactor();
			this.zoom = zoom;
			this.preview.updateCanvasDevice();
			this.preview.propertyChangeSupport.firePropertyChange("canvas.zoom", oldZoom, this.getZoomFactor());
		}

		@Override
		public float getZoomFactor() {
			this.preview.checkEDT();
			return zoom;
		}

		@Override
		public void setDevice(IDeviceDescriptor dd, IDeviceDescriptor.Orientation orientation) {
			this.preview.checkEDT();
			if(this.preview.device != dd || this.preview.orientation != orientation) {
				this.preview.setDevice(dd,orientation);
				this.preview.updateCanvasDevice();
			}
		}

		@Override
		public void setOrientation(IDeviceDescriptor.Orientation orientation) {
			this.preview.checkEDT();
			if (this.preview.orientation != orientation) {
				this.preview.setOrientation(orientation);
				this.preview.updateCanvasDevice();
			}
		}

		@Override
		public void addCanvasListener(CanvasListener listener) {
			this.preview.checkEDT();
			this.listeners.add(listener);
		}

		@Override
		public void removeCanvasListener(CanvasListener listener) {
			this.preview.checkEDT();
			this.listeners.remove(listener);
		}

		@Override
		public Exception getLastError() {
			return this.preview.lastError.get();
		}

		@Override
		public IDeviceDescriptor.Orientation getDeviceOrientation() {
			this.preview.checkEDT();
			return this.preview.orientation;
		}

		@Override
		public com.brarovia.tad.tools.qml.sim.geom.Point getLogicalZero() {
			if(this.canvas != null) {
				return com.brarovia.tad.tools.qml.sim.geom.Point.from(this.canvas.getLogicalZero());
			}
			return com.brarovia.tad.tools.qml.sim.geom.Point.ZERO;
		}

		@Override
		public com.brarovia.tad.tools.qml.sim.geom.Point toControl(com.brarovia.tad.tools.qml.sim.geom.Point cl) {
			if(this.canvas != null) {
				return com.brarovia.tad.tools.qml.sim.geom.Point.from(this.canvas.toControl(cl.toSWTPoint()));
			}
			return cl;
		}

		@Override
		public void update() {
			if(this.canvas != null) {
				this.canvas.redraw();
				this.canvas.update();
			}
		}

		@Override
		public void update(Rectangle drx) {
			if(this.canvas != null) {
				org.eclipse.swt.graphics.Rectangle dr = drx.toSWTRectangle();
				this.canvas.redraw(dr.x,dr.y,dr.width,dr.height,true);
				this.canvas.update();
			}
		}

		@Override
		public void setTheme(Theme theme) {
			if(this.canvas != null) {
				this.canvas.setTheme(theme);
				this.preview.updateCanvasDevice();
			}
		}

		@Override
		public IDeviceDescriptor getDevice() {
			this.preview.checkEDT();
			return this.preview.device;
		}

		@Override
		public Rectangle getBounds() {
			this.preview.checkEDT();
			IDeviceDescriptor device = this.preview.device;
			IDeviceDescriptor.Orientation orientation = this.getDeviceOrientation();
			return new Rectangle(0.0f,0.0f,this.preview.getWidth(device, orientation),this.preview.getHeight(device, orientation));
		}

		@Override
		public com.brarovia.tad.tools.qml.sim.geom.Point getSize() {
			if(this.canvas != null) {
				this.preview.checkEDT();
				return com.brarovia.tad.tools.qml.sim.geom.Point.from(this.canvas.getSize());
			}
			return com.brarovia.tad.tools.qml.sim.geom.Point.ZERO;
		}

		@Override
		public void renderingFinished(int statusCode) {
			final Exception problemsEncountered = this.preview.lastError.get();
			for(CanvasListener l: this.listeners) {
				l.frameFinished(problemsEncountered);
			}
		}

		@Override
		public void resourceChanged(final IResourceDelta delta) {
			if(this.canvas == null) {
				/* no canvas yet, so there is nothing to refresh */
				return;
			}
			if(this.preview == null) {
				Activator.getDefault().getLog().log(new Status(Status.ERROR,"com.brarovia.tad.tools.qml.simulator","Preview is null. Resource change is not propagated."));
				return;
			}
			if(this.preview.context == null) {
				Activator.getDefault().getLog().log(new Status(Status.ERROR,"com.brarovia.tad.tools.qml.simulator","Model context is null. Resource change is not propagated."));
				return;
			}
			final IFile file = preview.context.getInputFile().getWorkspaceFile();
			if(file == null) {
				/* there is no associated project. probably not gonna work */
				return;
			}
			final IProject project = file.getProject();
			final boolean[] refresh = new boolean[1];
			// Dumps the whole delta tree only when FINER logging is enabled.
			if(Activator.logger.isLoggable(Level.FINER)) {
				printDelta("",delta);
			}
			try {
				@SuppressWarnings("unchecked")
				final
				QMLNature nature = (QMLNature) project.getNature("com.brarovia.tad.tools.qml.core.qmlNature");
				final List<? extends IResource> assetRoots = nature.getAssetFolders();
				delta.accept(new SimpleQMLPreviewCanvasAccessorDelegateClosure(this, file, project, assetRoots, refresh));
				if(refresh[0]) {
					Activator.logger.finer("Refreshing qml preview based on external change.");
					if(preview.sdkFlavor.compareTo(SDKInfo.Flavor.R10) >= 0) {
						System.err.println("Purging asset cache in libaselector impl.");
						canvas.purgeAssetCache();
					}
					canvas.execute(new SimpleQMLPreviewCanvasAccessorDelegateClosure2(this));
				}
			} catch(final VisitorBreak vb) {
				/* faster abort strategy - no need to log that */
			} catch (final CoreException e) {
				Activator.logger.log(Level.WARNING, e.getMessage(), e);
			}
		}

		/**
		 * True when any asset root's full path is a prefix of the given path. For example,
		 * /app/assets is a prefix of /app/assets/img/a.png. An empty root list gives false.
		 */
		final boolean isAsset(IPath fullPath, List<? extends IResource> assetRoots) {
			for(IResource root: assetRoots) {
				IPath location = root.getFullPath();
				if(location.isPrefixOf(fullPath)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Does nothing without a canvas or without a runnable.
		 */
		void synchronousExec(Runnable runnable) {
			if(canvas != null) {
				if(runnable != null) {
					canvas.synchronousExec(runnable);
				}
			}
		}
	}

	/**
	 * Logs the kind, path and flags of each delta node at FINER, visiting children depth first.
	 */
	private static void printDelta(String prefix, IResourceDelta delta) {
		if(delta != null) {
			Activator.logger.finer(String.format("Change [%d]: %s [%d]",delta.getKind(),delta.getFullPath(),delta.getFlags()));
			IResourceDelta[] children = delta.getAffectedChildren();
			prefix += "   .";
			for(IResourceDelta child: children) {
				printDelta(prefix,child);
			}
		}		
	}

	/**
	 * Passes a no-op callback for callers that do not need to know when the device state has been
	 * applied.
	 */
	private void updateCanvasDevice() {
		updateCanvasDevice(new Runnable(){
			@Override
			public void run() {
			}});
	}

	/**
	 * The rotation is 0 when the requested orientation is the device's own orientation and 90
	 * otherwise. For example, a portrait device shown in landscape gets 90. Without a canvas the
	 * callback runs at once, so callers are never left waiting.
	 */
	private void updateCanvasDevice(final Runnable callback) {
		if(canvas != null) {
			canvas.setDeviceState(device,this.getWidth(device,orientation),this.getHeight(device,orientation),canvasAccessor.getZoomFactor(),device.getOrientation()==orientation?0:90,callback);
		}
		else {
			if(callback != null) {
				callback.run();
			}
		}
	}

	/**
	 * Carries CANCEL_STATUS so that a delta visitor can stop traversal by throwing a
	 * CoreException.
	 */
	static final class VisitorBreak extends CoreException {
		public VisitorBreak() {
			super(Status.CANCEL_STATUS);
		}
	}

	/**
	 * Two-column strip with an icon and a wrapping message, and a separator spanning both columns
	 * underneath. setStatus hides it when there is no error.
	 */
	final static class WarningLabel {
		private Composite root;
		private Label message;

		/**
		 * Must be called before setStatus, which does nothing while message is null.
		 */
		Composite createLabel(Composite parent) {
			root = new Composite(parent,1);
			final GridLayout layout = new GridLayout();
			layout.numColumns = 2;
			layout.marginTop = 5;
			layout.marginBottom = 0;
			layout.marginHeight = 0;
			layout.marginWidth = 0;
			root.setLayout(layout);
			Label icon = new Label(root,SWT.NONE);
			icon.setImage(com.brarovia.tad.tools.qml.sim.Activator.getImageDescriptor("icons/outofsynch.png").createImage());
			GridData g = new GridData();
			g.horizontalIndent = 5;
			icon.setLayoutData(g);
			message = new Label(root,SWT.WRAP);
			message.setText("Loading current QML file...");
			g = new GridData(GridData.FILL_BOTH);
			g.horizontalIndent = 5;
			message.setLayoutData(g);
			Label separator = new Label(root,SWT.HORIZONTAL | SWT.SEPARATOR);
			g = new GridData(GridData.FILL_BOTH);
			g.horizontalSpan = 2;
			separator.setLayoutData(g);
			return root;
		}

		/*
		 * Shows or hides the label and excludes it from the GridLayout while it is hidden.
		 */
		public void setStatus(Exception exception) {
			if(message != null && !message.isDisposed()) {
				if(exception == null) {
					root.setVisible(false);
					message.setText("");
				}
				else {
					root.setVisible(true);
					String text = exception.getMessage();
					if(text == null || text.isEmpty()) {
						text = "Unknown problem.";
					}
					message.setText(String.format("Problem loading qml file: %n%s", text.replaceFirst("(?idmsux)^file:.*qml~:","")));	
				}
				// Excluding the hidden strip from the GridLayout removes its empty row. The parent
				// relayout then gives that space back to the canvas.
				Object ld = root.getLayoutData();
				if(ld instanceof GridData) {
					GridData gd = (GridData) ld;
					gd.exclude = !root.isVisible();
				}
				root.setLayoutData(ld);
				Composite parent = root.getParent();
				parent.layout(true);
			}
		}


	}
}
