/*
 * Shows a popup menu over a composite with entries for Add, Move up, Move down, Remove and a UI
 * adaptability diagnostic. A MenuDetect listener records the click point and opens the menu. Each
 * time the menu is shown, the fixed items are built if missing, the model selection is copied
 * under read access, and ContextMenuUtil fills the Add submenu and switches the items through this
 * object's can* callbacks. Selections run the edits under write access on that copy.
 * postProcessInsertionResult places a newly added control at the click point. The shouldDestroy
 * flag makes the Add submenu entries get disposed on the next showing, or after a selection once
 * the menu has been hidden.
 */
package com.brarovia.tad.tools.qml.sim.internal;

import com.brarovia.tad.tools.qml.core.IInputFile;
import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.model.IAtom;
import com.brarovia.tad.tools.qml.core.model.IComponent;
import com.brarovia.tad.tools.qml.core.model.IModel;
import com.brarovia.tad.tools.qml.core.model.SemanticModelUtils;
import com.brarovia.tad.tools.qml.core.util.ContextMenuSemanticDelegate;
import com.brarovia.tad.tools.qml.core.util.ContextMenuUtil;
import com.brarovia.tad.tools.qml.core.uia.AssetResolver;
import com.brarovia.tad.tools.qml.core.uia.Selector;
import com.brarovia.tad.tools.qml.core.uia.UIAdaptability;
import com.brarovia.tad.tools.qml.sim.control.Bounds;
import com.brarovia.tad.tools.qml.sim.geom.Point;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class ContextMenu implements Listener, SelectionListener, ContextMenuSemanticDelegate {
	private final Composite owner;
	private final IQMLModelContext context;
	
	private Menu rootMenu;
	/**
	 * Copy of the model's selected components, taken each time the menu is shown; every action
	 * works on this copy, not on the live selection.
	 */
	private List<?> selection;
	private MenuItem addMenuItem;
	private MenuItem moveUp;
	private MenuItem moveDown;
	private MenuItem delete;
	private Menu addMenu;
	// Set once the menu was hidden; the add menu items are then disposed on the next use
	private boolean shouldDestroy = false;
	/**
	 * Display coordinates of the click that opened the menu; used by postProcessInsertionResult
	 * and then cleared.
	 */
	private Point menuInvocationPoint;

	private ContextMenu(Composite root, IQMLModelContext context) {
		this.owner = root;
		this.context = context;
		this.rootMenu = new Menu(owner);
		
		owner.addListener(SWT.MenuDetect, new Listener() {
			@Override
			public void handleEvent(Event event) {
				menuInvocationPoint = new Point(event.x, event.y);
				rootMenu.setLocation(event.x, event.y);
				rootMenu.setVisible(true);
				// Clearing doit stops SWT from handling the menu request further, since the menu
				// has already been positioned and shown here.
				event.doit = false;
			}			
		});

		rootMenu.addMenuListener(new MenuListener() {
			@Override
			public void menuShown(MenuEvent e) {		
				/**
				 * The add menu items left over from the previous showing are
				 * disposed here, once the menu had been hidden.
				 */
				if (shouldDestroy) {
					destroyAddMenu();
				}
				shouldDestroy = false;
				
				// addMenu stays non-null after the first showing, so lazyInit runs once per
				// instance; destroyAddMenu clears only its items.
				if (addMenu == null) {
					lazyInit();
				}
				
				context.readAccess(new Runnable() {
					@Override
					public void run() {
						// Copying into a new list keeps the snapshot stable for the actions that
						// run later.
						selection = new LinkedList<Object>(context.getModel().getSelectedComponentList());
						// With unrecoverable model errors the Add submenu is not refilled, but the
						// item checks below still run.
						if (!context.hasAnyUnrecoverableError()) {
							ContextMenuUtil.createAddMenu(
									(IAtom) getLeadElement(),
									addMenuItem,
									context,
									addMenu,
									ContextMenu.this);
						}
						ContextMenuUtil.checkMenuItems(selection.iterator(), ContextMenu.this);
					}
				});
			}

			@Override
			public void menuHidden(MenuEvent e) {
				// Items are not disposed here; the flag makes the next menuShown or widgetSelected
				// dispose them.
				shouldDestroy = true;
			}
		});
	}

	/**
	 * Disposes each Add submenu entry and any cascade submenu under it, while keeping addMenu
	 * itself so later showings can refill it.
	 */
	private void destroyAddMenu() {
		for (MenuItem i : addMenu.getItems()) {
			Menu menu = i.getMenu();
			if (menu != null) {
				menu.dispose();
			}
			i.dispose();			
		}
	}

	/**
	 * Returns null when the input file is not a resource, so callers get no menu for such files.
	 */
	public static ContextMenu create(Composite root, IQMLModelContext context) {
		if (context.getInputFile().isResource()) {
			return new ContextMenu(root, context);
		}
		return null;
	}

	/**
	 * The creation order sets the menu layout. The three edit items route to this object's
	 * widgetSelected, and the diagnostic item has its own listener.
	 */
	private void lazyInit() {
		addMenu = new Menu(rootMenu);
		
		addMenuItem = new MenuItem(rootMenu, SWT.CASCADE);
		addMenuItem.setMenu(addMenu);
		addMenuItem.setText("Add"); //$NON-NLS-1$

		new MenuItem(rootMenu, SWT.SEPARATOR);

		moveUp = new MenuItem(rootMenu, SWT.PUSH);
		moveUp.setText("Move up");//$NON-NLS-1$
		moveUp.addSelectionListener(this);

		moveDown = new MenuItem(rootMenu, SWT.PUSH);
		moveDown.setText("Move down");//$NON-NLS-1$
		moveDown.addSelectionListener(this);

		new MenuItem(rootMenu, SWT.SEPARATOR);

		delete = new MenuItem(rootMenu, SWT.PUSH);
		delete.setText("Remove");//$NON-NLS-1$
		delete.setAccelerator(SWT.CONTROL | SWT.DEL);
		delete.addSelectionListener(this);
		
		MenuItem uiaItem = new MenuItem(rootMenu, SWT.PUSH);
		uiaItem.setText("Test UIA on file.");
		uiaItem.addSelectionListener(new SelectionListener() {
			Action action = new UIAdaptabilityAction();
			@Override
			public void widgetSelected(SelectionEvent e) {
				action.run();
			}			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) { }
		});

	}

	@Override
	public void canRemove(boolean value) {
		delete.setEnabled(value);
	}

	/**
	 * Reordering is granted or refused in both directions together.
	 */
	@Override
	public void canReorder(boolean value) {
		canMoveDown(value);
		canMoveUp(value);
	}

	@Override
	public void canMoveDown(boolean value) {
		moveDown.setEnabled(value);
	}

	@Override
	public void canMoveUp(boolean value) {
		moveUp.setEnabled(value);
	}

	@Override
	public void canAdd(boolean value) {
		addMenuItem.setEnabled(value);
	}

	/**
	 * Non-atom objects map to null, so callers must check for null.
	 */
	@Override
	public IAtom getRelatedObject(Object object) {
		if (object instanceof IAtom) {
			return (IAtom) object;
		}
		return null;
	}

	@Override
	public int getSelectionSize() {
		// Zero until the menu has been shown once.
		return (this.selection != null) ? this.selection.size() : 0;
	}

	@Override
	public Object getLeadElement() {
		// The lead element is the first entry of the snapshot, or null when nothing is selected.
		return (this.selection != null && this.selection.size() > 0) ? this.selection.get(0) : null;
	}

	@Override
	public void postProcessInsertionResult(Object lead, SemanticModelUtils.InsertionResult insertionResult) {
		IAtom parent = getRelatedObject(getLeadElement());
		IComponent newChild = insertionResult.getCreatedComponent();
		// Positioning only applies when the selection lead is a component and the inserted
		// component is a Control.
		if (parent instanceof IComponent && DesignUtil.isControl(newChild)) {
			CanvasAccessor ca = DesignUtil.getCanvas();
			// The display point becomes a canvas point, then a scene point through the logical
			// zero and the inverse zoom. It is then made relative to the parent's scene bounds: a
			// scene point (130, 90) under a parent at (100, 40) gives (30, 50).
			Point pt = ca.toControl(this.menuInvocationPoint);
			IComponent component = (IComponent) parent;
			/*
			 * Only the position is set here; the parent's layout is not taken into account.
			 */
			Point zero = ca.getLogicalZero();
			float zoom = ca.getZoomFactor();
			pt = MathUtil.translate( pt, zero, 1/zoom);
			ToolClient client = DesignUtil.getToolClient();
			SceneBoundsCache service = client.getService(SceneBoundsCache.class);
			Bounds bounds = service.getBounds(parent);
			pt.translate(-bounds.x, -bounds.y);
			LayoutManipulator manipulator = LayoutManipulator.get(component);
			manipulator.setPosition(context.getModel(), newChild, pt);
		}
		// Cleared in every case, so a later insertion never reuses an old click point.
		this.menuInvocationPoint = null;
	}

	@Override
	public void handleEvent(Event event) {
		
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// The fixed items are matched by identity first; any other MenuItem reaching this listener
		// is treated as an Add submenu entry.
		if (moveUp.equals(e.widget)) {
			this.context.writeAccess("Move selected up", new Runnable() {
				@Override
				public void run() {
					ContextMenuUtil.moveObjectsUp(selection.iterator(), ContextMenu.this);
				}
			});
		} else if ( moveDown.equals(e.widget)) {
			this.context.writeAccess("Move selected down", new Runnable() {
				@Override
				public void run() {
					ContextMenuUtil.moveObjectsDown(selection, ContextMenu.this);
				}
			});
		} else if (delete.equals(e.widget)) {
			this.context.writeAccess("Remove selected", new Runnable() {
				@Override
				public void run() {
					ContextMenuUtil.removeObjects(selection.iterator(), ContextMenu.this);
				}
			});
		} else if (e.widget instanceof MenuItem) {
			MenuItem menuItem = (MenuItem)e.widget;
			ContextMenuUtil.addToModel(e, menuItem, context, this);
		}
		
		// Dispose the add menu items if the menu has already been hidden
		if (shouldDestroy) {
			destroyAddMenu();
		}
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		System.out.println("default selected");
	}
	
	/**
	 * Prints to standard output the UI adaptability lookups for the active editor's file: its
	 * selectors, asset URI, the matching file and all files for the asset. Non-resource files are
	 * skipped, and lookup exceptions are printed and swallowed.
	 */
	static class UIAdaptabilityAction extends Action {
		UIAdaptabilityAction() {
			super( "UIA Test");
		}
		@Override
		public void run() {			
			ToolClient toolClient = DesignUtil.getToolClient();
			toolClient.readModel(new ToolClient.ModelReader<Void>() {
			
				@Override
				public Void read(IModel model) {
					IInputFile inputFile = model.getContext().getInputFile();
					if (!inputFile.isResource()) {
						return null;
					}
					try {
						AssetResolver adaptability = UIAdaptability.get(inputFile.getProject());
						List<Selector> selectors;
						selectors = adaptability.findSelectors(inputFile.getWorkspaceFile());
						System.out.println("UI Adaptability: Working with: " + inputFile.toString());
						System.out.println("findSelectors: " + selectors.toString());
						URI assetURI = inputFile.getAssetURI();
						System.out.println("assetURI: "+ assetURI);
						System.out.println("findFile: " + adaptability.getFile(assetURI, selectors.toArray(new Selector[]{})) );
						System.out.println("getAllFiles: " + adaptability.getFilesForAsset(assetURI));
						System.out.println("getFileByContext: "+
								adaptability.getFile(inputFile.getWorkspaceFile(), new URI("boss.qml")));
						System.out.println(" --- ");
					} catch (CoreException e) {
						e.printStackTrace();
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
					return null;
				}
			});
		}
	}
}
