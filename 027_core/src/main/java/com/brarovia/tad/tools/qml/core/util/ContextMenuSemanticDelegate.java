/*
 * Callback through which context-menu code reports which actions (remove, reorder, move up or
 * down, add) are allowed. It also obtains the selection, the model atom of a selected element, and
 * a hook for insertion results.
 */
package com.brarovia.tad.tools.qml.core.util;

import com.brarovia.tad.tools.qml.core.model.IAtom;
import com.brarovia.tad.tools.qml.core.model.SemanticModelUtils;

public interface ContextMenuSemanticDelegate {

	public void canRemove(boolean b);

	public void canReorder(boolean b);

	public void canMoveDown(boolean b);

	public void canMoveUp(boolean b);
	
	public void canAdd(boolean b);

	public IAtom getRelatedObject(Object selected);

	public int getSelectionSize();

	public Object getLeadElement();
	
	public void postProcessInsertionResult(Object element,
			SemanticModelUtils.InsertionResult result);

}
