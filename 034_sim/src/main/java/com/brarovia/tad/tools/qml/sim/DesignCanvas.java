/*
 * Runs the design-mode canvas. It builds a CsCanvas, gets a view manager from the extension
 * registry, renders the model as a native scene, and paints HUD figures such as snapping guides
 * and selection handles over it. Interactive tools can take over the canvas events. Model changes
 * reach CanvasModelListener, which turns the model into a view and sets it as the scene; bounds
 * changes from SceneBoundsCache cause asynchronous redraws and tool reloads. Work on the view
 * manager runs on the canvas thread through canvas.execute with a FutureTask, and the caller
 * blocks on get. Teardown runs in finish, when the canvas widget is disposed.
 */
package com.brarovia.tad.tools.qml.sim;

import com.alrarix.tools.bbt.core.device.IDeviceDescriptor;
import com.brarovia.tad.tools.qml.core.DeviceListAccessor;
import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.IVisualEditorDisplay;
import com.brarovia.tad.tools.qml.core.model.IAtom;
import com.brarovia.tad.tools.qml.core.model.IFlag;
import com.brarovia.tad.tools.qml.core.model.IModel;
import com.brarovia.tad.tools.qml.core.model.IModelChangeEvent;
import com.brarovia.tad.tools.qml.core.model.IModelListener;
import com.brarovia.tad.tools.qml.core.model.ModelNotifier;
import com.brarovia.tad.tools.qml.core.util.PaletteItemInfoTransfer;
import com.brarovia.tad.tools.qml.sim.control.NativeObject;
import com.brarovia.tad.tools.qml.sim.geom.Point;
import com.brarovia.tad.tools.qml.sim.geom.Rectangle;
import com.brarovia.tad.tools.qml.sim.internal.BoundsCollectorTask;
import com.brarovia.tad.tools.qml.sim.internal.CanvasAccessor;
import com.brarovia.tad.tools.qml.sim.internal.CanvasListener;
import com.brarovia.tad.tools.qml.sim.internal.ContextMenu;
import com.brarovia.tad.tools.qml.sim.internal.HUDPainter;
import com.brarovia.tad.tools.qml.sim.internal.InteractiveTool;
import com.brarovia.tad.tools.qml.sim.internal.ModelWriter;
import com.brarovia.tad.tools.qml.sim.internal.SceneBoundsCache;
import com.brarovia.tad.tools.qml.sim.internal.SelectionTool;
import com.brarovia.tad.tools.qml.sim.internal.SimpleToolContext;
import com.brarovia.tad.tools.qml.sim.internal.ToolClient;
import com.brarovia.tad.tools.qml.sim.internal.ToolClientObserver;
import com.brarovia.tad.tools.qml.sim.internal.bridge.DeferredBridgeNotifier;
import com.brarovia.tad.tools.qml.sim.internal.bridge.IViewManager;
import com.brarovia.tad.tools.qml.sim.internal.command.ToolbarCreator;
import com.brarovia.tad.tools.qml.sim.internal.paint.SelectionFigurePainter;
import com.brarovia.tad.tools.qml.sim.internal.snap.SnappingPainter;
import com.brarovia.tad.tools.qml.sim.internal.snap.SnappingSupport;
import com.brarovia.tad.tools.qml.sim.internal.snap.SnappingSupportImpl;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Acts as the tool client. At most one InteractiveTool is active at a time, and a switch can be
 * vetoed by any registered ToolClientObserver.
 */
class DesignCanvas extends AbstractVisualEditor {
	private static final String EXTENSION_ID = "com.brarovia.tad.tools.qml.sim.design";
	/**
	 * Copy-on-write, so observers can be added or removed while a fire loop is iterating, without
	 * a ConcurrentModificationException.
	 */
	protected final List<ToolClientObserver> observers = new CopyOnWriteArrayList<ToolClientObserver>();

	private Color color;
	private CanvasAccessor canvasAccessor;
	/**
	 * Null until a tool is enabled, and again after a failed activation; getActiveTool falls back
	 * to the selection tool when it is null.
	 */
	private InteractiveTool currentTool;
	private final SimpleToolContext toolContext;

	/**
	 * Assigned inside the view-manager callable, on the canvas thread, before the manager is
	 * returned, so it is set whenever manager is.
	 */
	private DeferredBridgeNotifier notifier;

	/**
	 * Returned as-is by getPostRenderTasks, so callers share and may change this live list.
	 */
	private List<ToolSupportTask> postRenderTasks = new CopyOnWriteArrayList<ToolSupportTask>();

	private SceneBoundsCache sceneBoundsCache;

	private HUDPainter hudPainter;

	private SnappingSupport snappingSupport;

	/**
	 * Order matters: createDisplay assigns manager and canvas, which the bounds cache, the paint
	 * listener and the selection painter below all need.
	 */
	DesignCanvas(Composite parent, IQMLModelContext context) throws Exception {
		super(parent, context);
		this.toolContext = new SimpleToolContext(this);
		this.hudPainter = new HUDPainter(toolContext);

		IDeviceDescriptor targetDevice = DeviceListAccessor.get().getTargetDevice(context.getInputFile().getProject());
		// The device's own orientation is used at first, so the initial rotation angle in
		// updateCanvasDevice is 0.
		setDevice(targetDevice, targetDevice.getOrientation());

		createDisplay(parent);

		// bind snapping
		SnappingPainter painter = new SnappingPainter();
		hudPainter.addFigure(painter);
		// Must exist before the SceneBoundsCache, which receives it.
		snappingSupport = SnappingSupportImpl.create(painter);

		// configure bounds monitoring
		sceneBoundsCache = new SceneBoundsCache(manager, snappingSupport);
		// Registered as a post-render task that feeds the bounds cache; getPostRenderTasks exposes
		// it.
		postRenderTasks.add(new BoundsCollectorTask(sceneBoundsCache, this));
		canvas.addPaintListener(hudPainter);

		// set selection handles
		SelectionFigurePainter selectionMonitor = new SelectionFigurePainter(ModelNotifier.createFor(parent), context, sceneBoundsCache);
		hudPainter.addFigure(selectionMonitor);
		// The selection painter is only notified for changes to the selection flag.
		context.setListener(selectionMonitor, new IFlag[] { context.getModel().getSelectionFlag() });

		// setup canvas + bounds cache binding
		sceneBoundsCache.addListener(new SceneBoundsCache.Listener() {
			@Override
			public void entriesChanged() {
				// asyncExec moves the redraw and the tool reload onto the display's UI thread, so
				// the cache may signal from any thread; the reload lets the active tool pick up
				// the new bounds.
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						canvas.redraw();
						if (currentTool != null) {
							currentTool.reload();
						}
					}
				});
			}
		});

		ContextMenu.create(canvas, context);
	}


	@Override
	public void dispose() {
	}

	@SuppressWarnings("unchecked")
	public void createDisplay(Composite parent) throws Exception {
		this.color = new Color(display, 200, 200, 200);
		parent.setLayout(new FillLayout());

		try {
			// The canvas receives the project's assets directory, ending in a slash.
			canvas = CsCanvas.create(parent, contextToAssetsPath(context), this);

			// Existing dispose listeners are detached and called again after finish, so finish
			// runs before any handler that was registered earlier.
			final Listener[] oldDisposeListeners = canvas.getListeners(SWT.Dispose);
			for (final Listener listener : oldDisposeListeners) {
				canvas.removeListener(SWT.Dispose, listener);
			}
			canvas.addListener(SWT.Dispose, new Listener() {
				private final Listener[] listeners = oldDisposeListeners;

				public void handleEvent(Event e) {
					if (e.type == SWT.Dispose) {
						finish();
						for (Listener listener : listeners) {
							listener.handleEvent(e);
						}
					}
				};
			});

			// Runs on the canvas thread through canvas.execute. get blocks until the task is done
			// and rethrows a failure as an ExecutionException, which the catch below handles.
			FutureTask<IViewManager<IAtom, NativeObject>> managerFuture = new FutureTask<IViewManager<IAtom, NativeObject>>(
					new Callable<IViewManager<IAtom, NativeObject>>() {
						@Override
						public IViewManager<IAtom, NativeObject> call() throws Exception {
							IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_ID);
							// The first viewManager element whose class implements IViewManager
							// wins. If there is none, or no elements at all, a CoreException is
							// thrown.
							for (IConfigurationElement element : elements) {
								if ("viewManager".equals(element.getName())) {
									Object executableExtension = element.createExecutableExtension("class");
									if (executableExtension instanceof IViewManager) {
										IViewManager viewManager = (IViewManager) executableExtension;
										notifier = new DeferredBridgeNotifier(DesignCanvas.this);
										viewManager.setModelNotifier(notifier);
										return viewManager;
									}
								}
							}
							throw new CoreException(new Status(IStatus.ERROR, "com.brarovia.tad.tools.qml.simulator", "Cannot initialize view manager. Cannot synchronize."));
						}
					});
			canvas.execute(managerFuture);
			manager = managerFuture.get();

			// Must be created before updateCanvasDevice, which reads its zoom factor (1.0 at
			// first).
			canvasAccessor = new CanvasAccessorDelegate(canvas, this);
			addListener((IVisualEditorDisplay.StatusListener) canvasAccessor);

			updateCanvasDevice();
			// Needs the manager, because the model listener it registers calls modelToView.
			initBasicStructure();

			// Deferred to the UI thread. It marks the selection item as chosen in the toolbox
			// command's radio state and installs the drop target.
			display.asyncExec(new Runnable() {
				@Override
				public void run() {
					IWorkbenchWindow iww = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
					ICommandService service = (ICommandService) iww.getService(ICommandService.class);
					Command command = service.getCommand("com.brarovia.tad.tools.qml.sim.commands.tool.toolbox");
					try {
						HandlerUtil.updateRadioState(command, "selection");
					} catch (ExecutionException e) {
						Activator.logger.log(Level.WARNING, "Selection tool cannot be activated on current canvas.", e);
					}

					// set drag&drop listener
					DropTarget target = new DropTarget(parent, DND.DROP_COPY | DND.DROP_LINK | DND.DROP_DEFAULT);
					target.addDropListener(new CanvasDropListener(DesignCanvas.this));
					target.setTransfer(new Transfer[] { PaletteItemInfoTransfer.getInstance() });
				}
			});

		} catch (Throwable e) {
			// Any failure is first reported through onException, then wrapped in a
			// RuntimeEngineException for the caller.
			onException(e);
			dispose();
			throw new RuntimeEngineException("Initialization of Design Canvas failed.", e);
		}
	}

	/**
	 * On the canvas thread and under read access, registers a CanvasModelListener for the direct
	 * and selection flags, then fires a synthetic event so the current model is rendered once.
	 * Blocks the caller until this is done.
	 */
	private void initBasicStructure() throws InterruptedException, java.util.concurrent.ExecutionException {
		// once create basic view (render empty scene) from model
		FutureTask<Void> createBasicStructureTask = new FutureTask<Void>(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				context.readAccess(new Runnable() {
					@Override
					public void run() {
						// let's see in which state is the data
						CanvasModelListener listener = new CanvasModelListener();
						IModel model = context.getModel();
						context.setListener(listener, new IFlag[] { model.getDirectFlag(), model.getSelectionFlag() });
						listener.modelChanged(new InternalModelChangeEvent(context));
					}
				});

				return null;
			}
		});
		canvas.execute(createBasicStructureTask);
		createBasicStructureTask.get();
	}

	/**
	 * For example, a project at /work/app gives /work/app/assets/. A slash is appended only when
	 * the absolute path does not already end with one.
	 */
	private String contextToAssetsPath(IQMLModelContext context) {
		IProject project = context.getInputFile().getProject();
		File projectRoot = project.getLocation().toFile();
		File assetsRoot = new File(projectRoot, "assets");
		String assetsPath = assetsRoot.getAbsolutePath();
		if (!assetsPath.endsWith("/")) {
			assetsPath += "/";
		}
		return assetsPath;
	}

	/**
	 * Makes finish run its cleanup at most once; later calls return early.
	 */
	private boolean disposed = false;

	@Override
	public void writeToModel(final String writerDescription, final ModelWriter writer) {
		getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				context.writeAccess(writerDescription, new Runnable() {
					@Override
					public void run() {
						writer.write(context);
					}
				});
			}
		});
	}

	@SuppressWarnings("unchecked")
	@Override
	public <V> V readModel(final ToolClient.ModelReader<V> reader) {
		final Object[] result = new Object[1];
		context.readAccess(new Runnable() {
			@Override
			public void run() {
				result[0] = reader.read(context.getModel());
			}
		});

		return (V) result[0];
	}

	@Override
	public List<ToolSupportTask> getPostRenderTasks() {
		return this.postRenderTasks;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getService(Class<T> service) {
		if (service.isAssignableFrom(manager.getClass())) {
			return (T) manager;
		}
		if (service.isAssignableFrom(SceneBoundsCache.class)) {
			return (T) sceneBoundsCache;
		}
		if (service.isAssignableFrom(HUDPainter.class)) {
			return (T) hudPainter;
		}
		if (service.isAssignableFrom(SnappingSupport.class)) {
			return (T) snappingSupport;
		}
		return null;
	}

	/**
	 * Removes and disposes the view manager on the canvas thread and waits for that. Errors are
	 * printed and manager is cleared either way. It then marks the editor invalid, disposes the
	 * color and drops the listeners.
	 */
	private void finish() {
		checkEDT();
		if (disposed) {
			return;
		}

		if (context != null && isValid()) {

			final IModel model = context.getModel();
			// Kept in locals so the task works on this model and manager even though the field is
			// cleared in the finally block.
			final IViewManager m = manager;
			FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					m.remove(model);
					m.dispose();
					return null;
				}
			}) {
				@Override
				public String toString() {
					return "Removing model. " + super.toString();
				}

			};
			canvas.execute(task);
			try {
				task.get();
			} catch (Exception e) {
				e.printStackTrace(System.err);
			} finally {
				manager = null;
			}
		}
		invalid = true;
		if (this.color != null) {
			this.color.dispose();
			this.color = null;
		}

		if (listeners != null) {
			listeners.clear();
			listeners = null;
		}
		disposed = true;
	}

	public void populateToolbar(ToolBarManager tbMan, String location) {
		ToolbarCreator.populateToolbar(this, tbMan, location);
	}

	@Override
	public CanvasAccessor getCanvasAccessor() {
		return this.canvasAccessor;
	}

	@Override
	public void enableTool(final InteractiveTool tool) {
		// check if switch is allowed
		try {
			fireToolChangeRequested();
		} catch (VetoToolException veto) {
			veto.printStackTrace();
			return;
		}

		InteractiveTool oldTool = currentTool;
		if (currentTool != null) {
			if (currentTool.equals(tool)) {
				return;
			}
			if (currentTool instanceof Listener) {
				Listener activeTool = (Listener) currentTool;
				for (int eventType : currentTool.getEventTypes()) {
					canvas.removeListener(eventType, activeTool);
				}
			}
			// The old tool is deactivated and cleared before the new one is activated. If
			// activation throws, no tool is active and the finally block reports null as the new
			// tool.
			currentTool.deactivateTool();
			currentTool = null;
		}

		try {
			tool.activateTool(toolContext);
			if (tool instanceof Listener) {
				Listener listener = (Listener) tool;

				for (int type : tool.getEventTypes()) {
					canvas.addListener(type, listener);
				}
			}

			currentTool = tool;

			setFocus();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			fireToolChanged(oldTool);
		}
	}

	@Override
	public InteractiveTool getActiveTool() {
		if (currentTool == null) {
			enableTool(SelectionTool.SELECTION);
		}
		return currentTool;
	}

	private void fireToolChanged(InteractiveTool oldTool) {
		for (final ToolClientObserver observer : observers) {
			observer.toolChanged(this, oldTool, this.currentTool);
		}

	}

	/**
	 * The first observer that throws VetoToolException stops the loop; later observers are not
	 * asked.
	 */
	private void fireToolChangeRequested() throws VetoToolException {
		for (final ToolClientObserver observer : observers) {
			observer.canDeactivateTool(this, this.currentTool);
		}
	}

	@Override
	public void addObserver(ToolClientObserver observer) {
		this.observers.add(observer);
	}

	@Override
	public void removeObserver(ToolClientObserver observer) {
		this.observers.remove(observer);
	}

	/**
	 * Gives tools access to the canvas. As a status listener, it also records the outcome of each
	 * render and passes it on to the canvas listeners.
	 */
	static class CanvasAccessorDelegate implements CanvasAccessor, IVisualEditorDisplay.StatusListener {
		private final CsCanvas canvas;
		private final DesignCanvas preview;
		private Exception lastOne;
		private List<CanvasListener> listeners = new CopyOnWriteArrayList<CanvasListener>();
		private float zoom = 1.0f;

		CanvasAccessorDelegate(CsCanvas canvas, DesignCanvas preview) {
			this.canvas = canvas;
			this.preview = preview;
		}

		@Override
		public void setZoomFactor(final float zoom) {
			preview.checkEDT();
			float oldZoom = getZoomFactor();
			this.zoom = zoom;
			preview.updateCanvasDevice();
			preview.propertyChangeSupport.firePropertyChange("canvas.zoom", oldZoom, getZoomFactor());
		}

		@Override
		public float getZoomFactor() {
			return zoom;
		}

		@Override
		public void setDevice(IDeviceDescriptor dd, IDeviceDescriptor.Orientation orientation) {
			preview.setDevice(dd, orientation);
			preview.updateCanvasDevice();
		}

		@Override
		public void setOrientation(IDeviceDescriptor.Orientation orientation) {
			preview.setOrientation(orientation);
			preview.updateCanvasDevice();
		}

		@Override
		public void addCanvasListener(CanvasListener listener) {
			this.listeners.add(listener);
		}

		@Override
		public void removeCanvasListener(CanvasListener listener) {
			this.listeners.remove(listener);
		}

		@Override
		public Exception getLastError() {
			return lastOne;
		}

		@Override
		public IDeviceDescriptor.Orientation getDeviceOrientation() {
			return this.preview.orientation;
		}

		@Override
		public Point getLogicalZero() {
			preview.checkEDT();
			return Point.from(canvas.getLogicalZero());
		}

		@Override
		public Point toControl(Point cl) {
			return Point.from(canvas.toControl(cl.toSWTPoint()));
		}

		@Override
		public void update() {
			// redraw only marks the canvas as dirty; update then paints it at once.
			canvas.redraw();
			canvas.update();
		}

		@Override
		public void update(Rectangle drx) {
			org.eclipse.swt.graphics.Rectangle dr = drx.toSWTRectangle();
			// The final true also redraws child widgets inside the rectangle.
			canvas.redraw(dr.x, dr.y, dr.width, dr.height, true);
			canvas.update();
		}

		@Override
		public void setTheme(Theme theme) {
			canvas.setTheme(theme);
		}

		@Override
		public IDeviceDescriptor getDevice() {
			preview.checkEDT();
			return preview.device;
		}

		@Override
		public Rectangle getBounds() {
			preview.checkEDT();
			IDeviceDescriptor device = preview.device;
			IDeviceDescriptor.Orientation orientation = getDeviceOrientation();
			// The device size in logical units at the origin, not scaled by zoom; width and height
			// follow the current orientation.
			return new Rectangle(0, 0, preview.getWidth(device, orientation), preview.getHeight(device, orientation));
		}

		@Override
		public Point getSize() {
			if (canvas != null) {
				return Point.from(canvas.getSize());
			}
			return null;
		}

		@Override
		public void renderingFinished(final int statusCode) {
			if (statusCode == 0) {
				lastOne = null;
			} else {
				lastOne = new Exception(preview.errorMessage);
			}

			for (CanvasListener listener : listeners) {
				listener.frameFinished(lastOne);
			}
		}

	}

	/**
	 * The angle is 0 when the current orientation equals the device's default and 90 otherwise.
	 * For example, a device that defaults to portrait, shown in landscape, gets 90. The zoom
	 * factor is passed through.
	 */
	private void updateCanvasDevice() {
		if (canvas != null) {
			int angle = (device.getOrientation() == orientation) ? 0 : 90;
			canvas.setDeviceSize(getWidth(device, orientation), getHeight(device, orientation), canvasAccessor.getZoomFactor(), angle, null);
		}
	}

	/**
	 * Only a dirty direct flag changes the scene. A connected model is converted into a native
	 * view and set as the scene; a disconnected one clears the scene first and is then removed
	 * from the manager. A redraw follows every event.
	 */
	private class CanvasModelListener implements IModelListener {
		public ModelNotifier getModelNotifier() {
			return notifier;
		}

		@Override
		public void modelChanged(final IModelChangeEvent event) {
			IModel model = context.getModel();

			if (event.isDirty(model.getDirectFlag())) {
				if (model.isConnectedToModel()) {
					NativeObject view = manager.modelToView(model, true, event);
					canvas.setScene(view);
				} else {
					canvas.setScene(null);
					manager.remove(model);
				}
			}

			// Always async update, because listeners may be notified
			// from a non-UI thread
			display.asyncExec(new Runnable() {
				@Override
				public void run() {
					canvas.redraw();
				}
			});
		}
	}
}
