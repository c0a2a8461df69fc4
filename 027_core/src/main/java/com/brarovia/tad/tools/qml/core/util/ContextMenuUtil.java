/*
 * Static facade over OutlineMenu's context-menu operations: adding to the model, enabling items,
 * building the add submenu, and removing and moving objects. Each call passes its arguments,
 * including the ContextMenuSemanticDelegate, through unchanged.
 */
package com.brarovia.tad.tools.qml.core.util;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.outline.OutlineMenu;
import com.brarovia.tad.tools.qml.core.model.IAtom;

import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class ContextMenuUtil {

	public static void addToModel(Object selected, MenuItem menuItem,
			IQMLModelContext modelContext,
			ContextMenuSemanticDelegate semanticDelegate) {
		OutlineMenu.addToModel(selected, menuItem, modelContext,
				semanticDelegate);
	}

	/**
	 * The name differs from the target: this forwards to OutlineMenu.disableMenuItems.
	 */
	public static void checkMenuItems(Iterator<?> iterator,
			ContextMenuSemanticDelegate semanticDelegate) {
		OutlineMenu.disableMenuItems(iterator, semanticDelegate);
	}

	/**
	 * The boolean result is whatever OutlineMenu.createAddMenu returns; this method adds no logic
	 * of its own.
	 */
	public static boolean createAddMenu(IAtom relatedObject,
			MenuItem addMenuItem, IQMLModelContext modelContext, Menu addMenu,
			SelectionListener selectionListener) {
		return OutlineMenu.createAddMenu(relatedObject, addMenuItem,
				modelContext, addMenu, selectionListener);
	}

	public static void removeObjects(Iterator<?> iterator,
			ContextMenuSemanticDelegate semanticDelegate) {
		OutlineMenu.deleteObjects(iterator, semanticDelegate);
	}

	/**
	 * Takes a List, while moveObjectsUp takes an Iterator; each matches the OutlineMenu method it
	 * calls.
	 */
	public static void moveObjectsDown(List<?> selected,
			ContextMenuSemanticDelegate semanticDelegate) {
		OutlineMenu.moveObjectsDown(selected, semanticDelegate);
	}

	public static void moveObjectsUp(Iterator<?> iterator,
			ContextMenuSemanticDelegate semanticDelegate) {
		OutlineMenu.moveObjectsUp(iterator, semanticDelegate);
	}
}
