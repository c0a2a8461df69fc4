/*
 * Offers the editor's comment and indentation actions in two places: a "Source" submenu in the
 * context menu and a quick menu opened by the quick-menu command. Both are filled by
 * fillEditorSubMenu, so they list the same entries. The constructor activates the quick-menu
 * handler through the site's handler service, and dispose deactivates it before clearing the
 * editor reference.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.actions.ActionGroup;
import org.eclipse.ui.actions.QuickMenuCreator;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.eclipse.ui.texteditor.IUpdate;

public class QMLEditorActionGroup extends ActionGroup implements ISelectionChangedListener, IQMLEditorActionConstants {

	private QMLEditor editor;
	private IWorkbenchSite site;


	/** Context menu group the source submenu is appended to */
	private String groupName = ITextEditorActionConstants.GROUP_REORGANIZE;

	private List<ISelectionChangedListener> selectionListeners;
	private IHandlerActivation handlerActivation;
	private IHandlerService handlerService;

	/**
	 * The quick-menu handler is installed at construction, so it is active from then until
	 * dispose.
	 */
	public QMLEditorActionGroup(QMLEditor editor, String groupName) {
		this.site = editor.getSite();
		this.editor = editor;
		this.groupName = groupName;
		installQuickAccessAction();
	}

	/*
	 * @see ActionGroup#fillContextMenu(IMenuManager)
	 */
	@Override
	public void fillContextMenu(IMenuManager menu) {
		// Shift left and right are taken out of the top-level menu because the Source submenu
		// lists them.
		super.fillContextMenu(menu);

		// Adds the source menu.
		menu.remove(ITextEditorActionConstants.SHIFT_LEFT);
		menu.remove(ITextEditorActionConstants.SHIFT_RIGHT);
		MenuManager subMenu = new MenuManager("Source", "org.eclipse.cdt.ui.source.menu"); //$NON-NLS-1$
		// The submenu uses the same command id that installQuickAccessAction activates, so the
		// submenu and the quick menu are tied to one command.
		subMenu.setActionDefinitionId("org.eclipse.cdt.ui.edit.text.c.source.quickMenu"); //$NON-NLS-1$
		fillEditorSubMenu(subMenu);
		// adds the source menu to the configured group
		menu.appendToGroup(groupName, subMenu);
	}

	/*
	 * @see ActionGroup#dispose()
	 */
	@SuppressWarnings("unused")
	@Override
	public void dispose() {
		// remove listeners
		if (selectionListeners != null) {
			ISelectionProvider provider = site.getSelectionProvider();
			for (Iterator<ISelectionChangedListener> iter = selectionListeners.iterator(); iter.hasNext();) {
				ISelectionChangedListener listener = iter.next();
				provider.removeSelectionChangedListener(listener);
			}
		}
		// Only a handler that was actually activated is deactivated; both are null when the site
		// gave no handler service.
		if (handlerActivation != null && handlerService != null) {
			handlerService.deactivateHandler(handlerActivation);
		}
		editor = null;
		super.dispose();
	}

	/*
	 * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
	 */
	@SuppressWarnings("unused")
	public void selectionChanged(SelectionChangedEvent event) {
		// does nothing
	}

	/**
	 * Installs a quick access action
	 */
	private void installQuickAccessAction() {
		// With no handler service no quick menu is installed and handlerActivation stays null.
		handlerService = (IHandlerService) site.getService(IHandlerService.class);
		if (handlerService != null) {
			// The quick menu is filled by the same method as the context submenu, so the two can't
			// drift apart.
			IHandler handler = new QuickMenuCreator() {
				@Override
				protected void fillMenu(IMenuManager menu) {
					fillEditorSubMenu(menu);
				}

				public IHandler createHandler() {
					return new AbstractHandler() {
						@Override
						public Object execute(ExecutionEvent event) throws ExecutionException {
							// Each run of the command builds a fresh menu, so enablement is
							// re-read every time it opens.
							createMenu();
							return null;
						}
					};
				}
			}.createHandler();
			handlerActivation = handlerService.activateHandler("org.eclipse.cdt.ui.edit.text.c.source.quickMenu", handler); //$NON-NLS-1$
		}
	}

	/**
	 * Entries go into two separator groups, comments first and then editing; which ones appear
	 * depends on addEditorAction at the moment of the call.
	 */
	final void fillEditorSubMenu(IMenuManager source) {
		String quickMenuGroup = "commentGroup"; //$NON-NLS-1$
		source.add(new Separator(quickMenuGroup));
		addEditorAction(source, "ToggleComment"); //$NON-NLS-1$
		addEditorAction(source, "AddBlockComment"); //$NON-NLS-1$
		addEditorAction(source, "RemoveBlockComment"); //$NON-NLS-1$

		quickMenuGroup = "editGroup"; //$NON-NLS-1$
		source.add(new Separator(quickMenuGroup));
		addEditorAction(source, ITextEditorActionConstants.SHIFT_RIGHT);
		addEditorAction(source, ITextEditorActionConstants.SHIFT_LEFT);
		addEditorAction(source, "Indent");
		addEditorAction(source, "Format"); //$NON-NLS-1$
	}
	
	private void addEditorAction(IMenuManager menu, String actionID) {
		// Actions the editor does not register are left out rather than shown as empty entries.
		IAction action= editor.getAction(actionID);
		if (action == null) {
			return;
		}

		// Updating first makes isEnabled reflect the current selection and document before
		// deciding whether to show it.
		if (action instanceof IUpdate) {
			((IUpdate) action).update();
		}

		// Disabled actions are omitted, not greyed out, so the menu can be shorter than the full
		// list.
		if (action.isEnabled()) {
			menu.add(action);
		}
	}	
	
}
